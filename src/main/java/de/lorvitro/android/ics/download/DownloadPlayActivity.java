/*
 * Plays a downloaded MP4 by serving the file from an embedded HTTP server on localhost port 8089
 * and pointing a VideoView at that address. The server starts in onCreate before the video URI is
 * set. It is stopped when playback completes or when the activity is destroyed, whichever comes
 * first. Requests with a Range header get 206 responses for the requested bytes, which lets the
 * player seek; all other requests get the whole file. Pausing and resuming keep the playback
 * position in stopedPos.
 */
package de.lorvitro.android.ics.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.example.jce.cipher.CaesarKey;
import com.example.jce.cipher.CaesarProvider;
import com.galdetec.download.utils.StorageUtils;

import de.lorvitro.android.ics.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class DownloadPlayActivity extends Activity implements
        MediaPlayer.OnCompletionListener {
    private static final String TAG = "DownloadPlayActivity";
    /**
     * Static flag that GetTask waits on; that task keeps polling until the flag becomes true.
     */
    public static boolean canResumeFilm = false;
    private String path;
    private VideoView mVideoView;
    private MediaController mMediaController; // Media Controller
    private int stopedPos; // For Pause and Resume
    /**
     * Set to null once stopped, so onCompletion and onDestroy never stop the server twice.
     */
    private FilmHTTPD mServer;

    /**
     * Registers CaesarProvider with JCE on every call and returns a Caesar cipher initialised for
     * decryption with a fixed key.
     */
    public Cipher getCipher() throws GeneralSecurityException {

        // Add the provider to the JCE
        Security.addProvider(new CaesarProvider());

        // Create an instance of a Caesar cipher
        Cipher c = Cipher.getInstance("Caesar");

        // Create a key with the shift value appropriate for this cipher
        SecretKey key = new CaesarKey((byte) 2);

        // Initialize the cipher for decryption
        c.init(Cipher.DECRYPT_MODE, key);

        return c;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String fileName = getIntent().getExtras().getString("FileName");

        // The file name is appended to FILE_ROOT by string concatenation, with no separator added.
        final File file = new File(StorageUtils.FILE_ROOT + fileName);

        path = file.getPath();
        Log.d(TAG, "current: " + path);

        mServer = new FilmHTTPD();
        try {
            // Must run before the VideoView requests the URI below, or the connection to port 8089
            // fails. If start fails, finish is called but onCreate still goes on to set up the
            // view.
            mServer.start();
        } catch (IOException ioe) {
            Log.e("Httpd", "The server could not start.");
            ioe.printStackTrace();
            finish();
        }

        setContentView(R.layout.offline_activity_play); // Playing Video
        Log.v("Offline", "logtest");
        mMediaController = new MediaController(this); // Get the Controller
        mMediaController.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.v("Offline", "omg" + v.toString());
                return false;
            }
        });
        mVideoView = (VideoView) findViewById(R.id.vwVideo); // Get the VideoView
        mVideoView.setOnCompletionListener(this);
        mVideoView.setMediaController(mMediaController); // Set the Controller
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
            }
        });
        // the local HTTP server streams the downloaded file
        Uri uri = Uri.parse("http://localhost:8089");

        // The server ignores the request path and always serves path, so the bare host URI is
        // enough.
        mVideoView.setVideoURI(uri);

        mVideoView.start();
    }

    protected void onPause() {
        super.onPause();
        // Saves the position in milliseconds so onResume can seek back to it; on the first resume
        // stopedPos is 0, so playback starts from the beginning.
        stopedPos = mVideoView.getCurrentPosition(); // Stopping Position
        mVideoView.pause();
    }

    protected void onResume() {
        super.onResume();
        mVideoView.seekTo(stopedPos); // Go to Stopped Postion
        mVideoView.start();
    }

    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        mVideoView.stopPlayback();
        if (mServer != null) {
            // Stop the NanoHTTPD Server
            mServer.stop();
            mServer = null;
        }

        super.onDestroy();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion");
        // Stopping here frees the port as soon as the film ends, and setting mServer to null keeps
        // onDestroy from stopping it again.
        if (mServer != null) {
            // Stop the NanoHTTPD Server
            mServer.stop();
            mServer = null;
        }
        finish();
    }

    private class FilmHTTPD extends NanoHTTPD {
        FileInputStream fileInputStream;

        public FilmHTTPD() {
            super("localhost", 8089);
        }

        @Override
        public Response serve(String uri, Method method,
                Map<String, String> header, Map<String, String> parameters,
                Map<String, String> files) {
            // Every request gets the same MIME type and the same file; the uri and method
            // arguments are never consulted.
            String mimeType = "video/mp4";

            Response result = null;
            String range = null;
            Log.d(TAG, "Request headers:");
            for (String key : header.keySet()) {
                Log.d(TAG, "  " + key + ":" + header.get(key));
                // Only a header key spelled exactly "range" is used; any other spelling falls
                // through to a full response.
                if ("range".equals(key)) {
                    range = header.get(key);
                }
            }

            try {
                if (range == null) {
                    Log.v(TAG, "Full");
                    result = getFullResponse(mimeType);
                } else {
                    Log.v(TAG, "Partial");
                    result = getPartialResponse(mimeType, range);
                }
            } catch (IOException ioe) {
                // A missing or unreadable file answers with 404 instead of throwing into the
                // server.
                result = new Response(Response.Status.NOT_FOUND, mimeType,
                    "File not found");
                Log.e(TAG, "Exception serving file: " + path, ioe);
            }

            return result;
        }

        private Response getFullResponse(String mimeType)
                throws FileNotFoundException {
            // Each request opens a new stream and stores it in the shared field, replacing any
            // earlier one.
            fileInputStream = new FileInputStream(path);

            return new Response(Response.Status.OK, mimeType, fileInputStream);
        }

        private Response getPartialResponse(String mimeType, String rangeHeader)
                throws IOException {
            File file = new File(path);
            // Expects the header to start with "bytes="; only the text after it is parsed, and
            // only as a single range.
            String rangeValue = rangeHeader.trim().substring("bytes=".length());

            long fileLength = file.length();
            long start, end;

            // For a 10000-byte file, "bytes=-500" gives start 9500 and end 9999.
            if (rangeValue.startsWith("-")) {
                // suffix range: the last N bytes of the file
                end = fileLength - 1;
                start = fileLength
                    - Long.parseLong(rangeValue.substring("-".length()));
            } else {
                // split drops trailing empty strings, so "100-" yields one element and the range
                // runs to the last byte; "100-199" gives start 100 and end 199.
                String[] range = rangeValue.split("-");
                start = Long.parseLong(range[0]);
                end = range.length > 1 ? Long.parseLong(range[1])
                    : fileLength - 1;
            }

            // Clamps an end that lies past the file, so "bytes=0-20000" on a 10000-byte file
            // serves bytes 0-9999.
            if (end > fileLength - 1) {
                end = fileLength - 1;
            }

            Response result;

            if (start <= end) {
                // Both bounds are inclusive: 100-199 is 100 bytes and is reported as "bytes
                // 100-199/10000".
                long contentLength = end - start + 1;

                fileInputStream = new FileInputStream(file);
                fileInputStream.skip(start);

                result = new Response(Response.Status.PARTIAL_CONTENT,
                    mimeType, fileInputStream);
                result.addHeader("Content-Length", "" + contentLength);
                result.addHeader("Content-Range", "bytes " + start + "-" + end
                    + "/" + fileLength);
                result.addHeader("Content-Type", mimeType);
            } else {
                // A start past the last byte, such as "bytes=20000-" on a 10000-byte file, answers
                // with 416 and the raw header as the body.
                result = new Response(Response.Status.RANGE_NOT_SATISFIABLE,
                    "video/mp4", rangeHeader);
            }

            return result;
        }
    }

    /**
     * Shows a progress dialog while a background thread checks canResumeFilm once a second, then
     * dismisses the dialog when the flag turns true. The userid argument is not stored.
     */
    class GetTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog mDialog;
        Context context;

        GetTask(Context context, String userid) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mDialog = new ProgressDialog(context);
            mDialog.setMessage("Please wait...");
            mDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {

            {
                // Interrupts are logged and the loop goes on, so only the flag ends the wait.
                while (!canResumeFilm) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {

                        e.printStackTrace();
                    }
                }
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mDialog.dismiss();

        }

    }
}
