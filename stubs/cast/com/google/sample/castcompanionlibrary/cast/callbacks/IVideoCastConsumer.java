// Stand-in for CastCompanionLibrary's IVideoCastConsumer: the callbacks the app overrides.
package com.google.sample.castcompanionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

/**
 * The library's interface declares many more callbacks than these three.
 */
public interface IVideoCastConsumer {
    void onCastDeviceDetected(MediaRouter.RouteInfo info);

    void onConnected();

    void onDisconnected();
}
