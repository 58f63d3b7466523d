// Stand-in for CastCompanionLibrary's VideoCastConsumerImpl: does nothing unless overridden.
package com.google.sample.castcompanionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

public class VideoCastConsumerImpl implements IVideoCastConsumer {
    @Override
    public void onCastDeviceDetected(MediaRouter.RouteInfo info) {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }
}
