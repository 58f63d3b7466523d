// Stand-in for CastCompanionLibrary's VideoCastManager: no cast device exists here.
// Test entries (call on the main thread): reportDevice(name) finds a device, connect() connects to
// it, disconnect() ends the session; getRemoteMediaInfo() reads back;
// resetForTest() starts over.
package com.google.sample.castcompanionlibrary.cast;

import android.app.Activity;
import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.sample.castcompanionlibrary.widgets.MiniController;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class VideoCastManager implements MiniController.OnMiniControllerChangedListener {
    private static final String TAG = "VideoCastManager";

    /** Set by the app once a device has been detected. */
    public static boolean showCastButton;

    private static VideoCastManager sInstance;

    private final MediaRouteSelector mSelector;
    private final RemoteMediaPlayer mPlayer = new RemoteMediaPlayer();
    private final Set<IVideoCastConsumer> mConsumers = new LinkedHashSet<IVideoCastConsumer>();
    private final Set<MiniController> mMinis = new LinkedHashSet<MiniController>();
    private Context mContext;
    private int mFeatures;
    private boolean mStopOnDisconnect;
    private MediaRouter.RouteInfo mDevice;
    private boolean mConnected;
    // The stand-in device starts at half volume.
    private double mVolume = 0.5;
    private int mUiCounter;

    private VideoCastManager(Context context, String applicationId) {
        mContext = context;
        mSelector = new MediaRouteSelector("com.google.android.gms.cast.CATEGORY_CAST/" + applicationId);
    }

    /** Creates the manager on the first call; later calls return it unchanged. */
    public static synchronized VideoCastManager initialize(Context context, String applicationId,
            Class<?> targetActivity, String dataNamespace) {
        if (sInstance == null) {
            sInstance = new VideoCastManager(context, applicationId);
        }
        return sInstance;
    }

    /** Nothing to check: the stand-in needs no Play services. */
    public static void checkGooglePlaySevices(Activity activity) {
    }

    public void enableFeatures(int features) {
        // Only stored here; the real manager switches on features such as notification and
        // lock-screen controls from these flags.
        mFeatures = features;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setStopOnDisconnect(boolean stopOnDisconnect) {
        mStopOnDisconnect = stopOnDisconnect;
    }

    public MediaRouteSelector getMediaRouteSelector() {
        return mSelector;
    }

    public RemoteMediaPlayer getRemoteMediaPlayer() {
        return mPlayer;
    }

    /** The session lives in this object, so there is no earlier session to resume. */
    public void reconnectSessionIfPossible(Context context, boolean showDialog) {
        Log.d(TAG, "reconnectSessionIfPossible: connected=" + mConnected);
    }

    public void addVideoCastConsumer(IVideoCastConsumer consumer) {
        mConsumers.add(consumer);
    }

    public void removeVideoCastConsumer(IVideoCastConsumer consumer) {
        mConsumers.remove(consumer);
    }

    /** Registers the mini controller, which at once shows the media on the device, if any. */
    public void addMiniController(MiniController mini) {
        mMinis.add(mini);
        mini.setOnMiniControllerChangedListener(this);
        // Registration pushes the current media at once, so a mini added during a cast shows it
        // without waiting for the next change.
        mini.setMedia(mPlayer.getMediaInfo());
    }

    public void removeMiniController(MiniController mini) {
        mMinis.remove(mini);
    }

    public void incrementUiCounter() {
        // Only counted here; in the real library this count crossing zero starts or stops device
        // discovery.
        mUiCounter++;
    }

    public void decrementUiCounter() {
        mUiCounter--;
    }


    public boolean isConnected() {
        return mConnected;
    }

    /** Changes the device volume by delta, kept within 0..1. */
    public void incrementVolume(double delta) throws NoConnectionException {
        checkConnected();
        mVolume = Math.max(0d, Math.min(1d, mVolume + delta));
    }


    /** Hands the media to the connected device; without a connection it is dropped and logged. */
    public void castMediaInfo(MediaInfo media) {
        if (!mConnected || media == null) {
            Log.w(TAG, "castMediaInfo ignored: connected=" + mConnected + ", media=" + media);
            return;
        }
        mPlayer.load(media);
        updateMinis();
    }

    /** The media on the connected device, or null. */
    public MediaInfo getRemoteMediaInfo() {
        return mPlayer.getMediaInfo();
    }

    /** Ends the media on the device. */
    public void stop() throws CastException, TransientNetworkDisconnectionException,
            NoConnectionException {
        checkConnected();
        mPlayer.stop();
        updateMinis();
    }

    /** Test entry: a cast device named name appears; consumers get onCastDeviceDetected. */
    public MediaRouter.RouteInfo reportDevice(String name) {
        mDevice = new MediaRouter.RouteInfo(name);
        // Callbacks run over a copy, so a consumer may add or remove consumers while it is being
        // notified.
        for (IVideoCastConsumer consumer : new ArrayList<IVideoCastConsumer>(mConsumers)) {
            consumer.onCastDeviceDetected(mDevice);
        }
        return mDevice;
    }

    /** Test entry: connects to the reported device; consumers get onConnected. */
    public void connect() {
        if (mDevice == null) {
            throw new IllegalStateException("no cast device reported");
        }
        mConnected = true;
        for (IVideoCastConsumer consumer : new ArrayList<IVideoCastConsumer>(mConsumers)) {
            consumer.onConnected();
        }
    }

    /** Test entry: the device disconnects, ending its media; consumers get onDisconnected. */
    public void disconnect() {
        mConnected = false;
        // The media is cleared before consumers hear of the disconnect, so inside onDisconnected
        // getRemoteMediaInfo() already returns null.
        mPlayer.stop();
        updateMinis();
        for (IVideoCastConsumer consumer : new ArrayList<IVideoCastConsumer>(mConsumers)) {
            consumer.onDisconnected();
        }
    }

    /** Test entry: forgets the device, the session, its media and all registered consumers and mini controllers. */
    public static void resetForTest() {
        // The context, the enabled features and the stop-on-disconnect flag survive a reset.
        showCastButton = false;
        if (sInstance != null) {
            sInstance.mConsumers.clear();
            sInstance.mMinis.clear();
            sInstance.mDevice = null;
            sInstance.mConnected = false;
            sInstance.mPlayer.stop();
            sInstance.mVolume = 0.5;
            sInstance.mUiCounter = 0;
        }
    }

    private void checkConnected() throws NoConnectionException {
        if (!mConnected) {
            throw new NoConnectionException("not connected to a cast device");
        }
    }

    private void updateMinis() {
        for (MiniController mini : mMinis) {
            mini.setMedia(mPlayer.getMediaInfo());
        }
    }
}
