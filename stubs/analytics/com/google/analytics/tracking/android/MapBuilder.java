// Stand-in for Google Analytics v3 MapBuilder: puts an event's fields into the hit map.
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    /** Keys: type ("event"), category, action, label, value; a null label or value is left out. */
    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        // Plain key names here; the real createEvent stores Fields keys such as "&t", "&ec" and
        // "&ea".
        builder.fields.put("type", "event");
        builder.fields.put("category", category);
        builder.fields.put("action", action);
        if (label != null) {
            builder.fields.put("label", label);
        }
        if (value != null) {
            builder.fields.put("value", String.valueOf(value));
        }
        return builder;
    }

    public Map<String, String> build() {
        return new LinkedHashMap<String, String>(fields);
    }
}
