/*
 * Sends a GET request to each tracking URL of a single list, in order, on a background thread, and
 * reads and discards every response body. doInBackground returns false on a malformed URL, a
 * network error or a wrong argument count, and onPostExecute then calls the listener's failure
 * callback. A true result produces no callback.
 */
package de.lorvitro.android.ics.activities.filmplayer;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class TrackingGifLoader extends AsyncTask<List<String>, String, Boolean> {

    public final static String TAG = TrackingGifLoader.class.getSimpleName();
    private TrackingGifLoaderListener mTrackingGifLoaderListener;

    @Override
    protected Boolean doInBackground(List<String>... trackingUrls) {
        // Exactly one list must be passed to execute; any other number of arguments returns false.
        if (trackingUrls.length == 1) {
            DefaultHttpClient httpClient = null;
            // load all gif objects
            for (String trackingUrl : trackingUrls[0]) {
                // Cancellation stops the run before the next URL; AsyncTask then calls onCancelled
                // instead of onPostExecute, so the listener hears nothing.
                if (this.isCancelled()) {
                    break;
                }
                Log.d(TAG, "Loading " + trackingUrl);
                // One client with a thread-safe connection manager is created on the first URL and
                // reused for the rest, so an empty list creates no client.
                if (httpClient == null) {
                    // create new with concurrent support for multiple requests
                    DefaultHttpClient client = new DefaultHttpClient();
                    ClientConnectionManager mgr = client.getConnectionManager();
                    HttpParams params = client.getParams();
                    httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
                }
                HttpResponse response = null;
                try {
                    
                    // A malformed URL throws MalformedURLException, which is an IOException, and
                    // ends the run with false.
                    URL url = new URL(trackingUrl);
                    URI uri;
                    // For example, a path /img/a b.gif is sent as /img/a%20b.gif; a
                    // URISyntaxException fails the whole run.
                    try {
                        // build the URI from its parts so that special characters get encoded
                        uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
                    }
                    catch (URISyntaxException e) {
                        return false;
                    }
                   
                    response = httpClient.execute(new HttpGet(uri));
                    // Reading the body to its end gives the connection back to the pool for the
                    // next URL.
                    if (response.getEntity() != null) {
                        response.getEntity().consumeContent();
                    }
                    
                } catch (ClientProtocolException e) {
                    Log.e(TAG, "Error on loading tracker");
                    return false;
                } catch (IOException e) {
                    Log.e(TAG, "Error on loading tracker");
                    return false;
                }
                StatusLine statusLine = response.getStatusLine();
                // A non-200 status ends the loop at once and returns true, so the remaining URLs
                // are not requested and no failure is reported.
                if (statusLine != null && statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    
                } else {
                    Log.w(TAG, "Statusline null or not OK.");
                    return true;
                }
            }

        } else {
            return false;
        }
        return true;
    }

    /**
     * Only a false result reaches the listener, and only when one was set.
     */
    protected void onPostExecute(Boolean success) {
        if (!success) {
            if (mTrackingGifLoaderListener != null) {
                mTrackingGifLoaderListener.onTrackingGifLoaderFailure();
            }
        }
    }

    public interface TrackingGifLoaderListener {
        public void onTrackingGifLoaderFailure();
    }

    public void setTrackingGifLoaderListener(TrackingGifLoaderListener listener) {
        mTrackingGifLoaderListener = listener;
    }
}
