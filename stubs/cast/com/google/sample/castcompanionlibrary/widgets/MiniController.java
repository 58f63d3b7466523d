// Stand-in for CastCompanionLibrary's MiniController: a dark bar, shown only while media is on the
// cast device, whose TextView child shows that media's title.
package com.google.sample.castcompanionlibrary.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;

public class MiniController extends LinearLayout {

    /** Implemented by VideoCastManager, which registers itself in addMiniController. */
    public interface OnMiniControllerChangedListener {
    }

    private final TextView mTitle;
    private OnMiniControllerChangedListener mListener;

    public MiniController(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF263238);
        mTitle = new TextView(context);
        mTitle.setTextColor(0xFFFFFFFF);
        addView(mTitle);
        setMedia(null);
    }

    /** Shows the title of the media on the device; null hides the bar. */
    public void setMedia(MediaInfo media) {
        MediaMetadata metadata = media == null ? null : media.getMetadata();
        mTitle.setText(metadata == null ? null : metadata.getString(MediaMetadata.KEY_TITLE));
        setVisibility(media == null ? GONE : VISIBLE);
    }

    public CharSequence getTitle() {
        return mTitle.getText();
    }

    /**
     * The listener is only stored here and never called, whereas the library's MiniController
     * calls it when its play/pause button is pressed.
     */
    public void setOnMiniControllerChangedListener(OnMiniControllerChangedListener listener) {
        mListener = listener;
    }

    public void removeOnMiniControllerChangedListener(OnMiniControllerChangedListener listener) {
        if (mListener == listener) {
            mListener = null;
        }
    }
}
