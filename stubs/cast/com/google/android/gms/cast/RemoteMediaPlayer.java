// Stand-in for Play services' RemoteMediaPlayer: the player on the connected cast device,
// keeping the media VideoCastManager hands to it.
package com.google.android.gms.cast;

public class RemoteMediaPlayer {
    private MediaInfo mMediaInfo;

    public void load(MediaInfo mediaInfo) {
        // Kept at once, with no device round trip or PendingResult.
        mMediaInfo = mediaInfo;
    }

    public void stop() {
        mMediaInfo = null;
    }

    /** The media on the device, or null when none is loaded. */
    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }
}
