// Stand-in for Play services' WebImage: an image address in cast metadata.
package com.google.android.gms.common.images;

import android.net.Uri;

public class WebImage {
    private final Uri mUrl;

    public WebImage(Uri url) {
        // The real constructor rejects a null url.
        mUrl = url;
    }
}
