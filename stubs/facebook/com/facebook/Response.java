// Stand-in for the Facebook SDK 3 Response: the graph object (a JSON object) or the error of a request.
package com.facebook;

import org.json.JSONObject;

public class Response {

    /** The answered object; callers only read its JSON. */
    public static final class GraphObject {
        private final JSONObject json;

        GraphObject(JSONObject json) {
            this.json = json;
        }

        public JSONObject getInnerJSONObject() {
            return json;
        }
    }

    private final GraphObject graphObject;
    private final FacebookRequestError error;

    Response(JSONObject json, FacebookRequestError error) {
        this.graphObject = json == null ? null : new GraphObject(json);
        this.error = error;
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }

    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + (graphObject == null ? null : graphObject.json)
                + ", error: " + error + "}";
    }
}
