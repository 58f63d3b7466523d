/*
 * Fetches an ad configuration in the background. It downloads a JSON document from the URL passed
 * to execute and maps the streamer, the HTML5 server and the ad schedule into an AndroidAdConf. It
 * then downloads each schedule's VAST XML and lets VASTXmlParser fill in the matching VastObject.
 * The listener set through setAdConfListener is told on the UI thread in onPostExecute, with the
 * conf on success or through the failure callback when doInBackground returned null. A non-200
 * status, a network error, a missing top-level key or an empty schedule list yields null, while a
 * failing VAST download only leaves that one VastObject unfilled.
 */
package de.lorvitro.android.ics.activities.filmplayer;

import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import de.lorvitro.android.ics.app.ApplicationContextProvider;
import de.lorvitro.android.ics.app.TrackingEvent;
import de.lorvitro.android.ics.commons.VASTXmlParser;
import de.lorvitro.android.ics.model.adconf.AndroidAdConf;
import de.lorvitro.android.ics.model.adconf.VastObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Takes the configuration URL as the first execute argument, publishes no progress, and produces
 * the AndroidAdConf or null.
 */
public class AdConfLoader extends AsyncTask<String, String, AndroidAdConf> {

    public final static String TAG = AdConfLoader.class.getSimpleName();
    public static String CONF_URL = "";
    /**
     * Optional; when it is null the result is still computed, but no one is told about it.
     */
    private AdConfListener mAdConfListener;

    public AdConfLoader() {
    }

    /**
     * Both callbacks run on the UI thread because onPostExecute calls them; at most one of them
     * fires per task, and none fires after cancel, since AsyncTask then skips onPostExecute.
     */
    public interface AdConfListener {
        public void onAdConfLoaderSucces(AndroidAdConf adConf);
        public void onAdConfLoaderFailure();
    }

    public void setAdConfListener(AdConfListener listener) {
        mAdConfListener = listener;
    }

    @Override
    protected void onPreExecute() {
    }
    
    protected void onProgressUpdate(String... progress) {

    }


    /**
     * Works in two phases: first the JSON config is fetched and mapped, and only when that phase
     * succeeds are the VAST documents fetched one after another. The caller must pass the config
     * URL as the first argument.
     */
    @Override
    protected AndroidAdConf doInBackground(String... params) {
        Log.d("xad", "Start");
        
        // Setup the initial ad conf
        AndroidAdConf adConf = new AndroidAdConf();
                
        // Where to grab the data?
        String url = params[0];

        // Setup http client and request
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // The same timeouts as the VAST requests, so a stalling ad server fails the load.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
        HttpGet httpGet = new HttpGet(url);
        try {
            HttpResponse response = httpClient.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            StringBuilder builder = new StringBuilder();
            // Only status 200 counts; any other status, including other 2xx codes, ends the task
            // with null before the body is read.
            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                // readLine drops the line breaks, so the whole body is joined into one string,
                // which the JSON parser does not need.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            } else {
                // Close with failure
                httpClient.getConnectionManager().shutdown();
                return null;
            }
            httpClient.getConnectionManager().shutdown();
            // A missing streamer, plugins.simpleVideo.html5server or plugins.ova-jw.ads.schedule
            // throws JSONException, and the outer catch turns that into a null result.
            JSONObject json = new JSONObject(builder.toString());
            String streamer = json.getString("streamer");
            JSONObject plugins = json.getJSONObject("plugins");
            JSONObject videoPlugin = plugins.getJSONObject("simpleVideo");
            String html5server = videoPlugin.getString("html5server");
            adConf.setStreamer(streamer);
            adConf.setHtml5Server(html5server);

            // get all ad schedules
            JSONObject adsJson = plugins.getJSONObject("ova-jw");
            JSONObject adsJsonSchedule = adsJson.getJSONObject("ads");
            // get all schedules
            JSONArray schedules = adsJsonSchedule.getJSONArray("schedule");

            // Handle schedules if exist, fail otherwise
            if (schedules != null && schedules.length() > 0) {
                // Each schedule entry is handled on its own: a failure inside it is tracked as
                // ERROR_AD_CONF_EXCEPTION and affects only that entry, so one bad entry does not
                // fail the whole conf.
                for (int i = 0; i < schedules.length(); i++) {
                    JSONObject schedJson = schedules.getJSONObject(i);
                    String tag = null;
                    String position = null;
                    String next = null;
                    try {
                        position = schedJson.getString("position");
                        // get server object
                        JSONObject serverJson = schedJson.getJSONObject("server");
                        tag = serverJson.getString("tag");
                        
                        if(tag != null)
                        {
                            // When ANDROID_ID can be read it replaces the {did} placeholder in the
                            // tag; otherwise a substitute id is built below.
                            String androidId = null;
                            if(ApplicationContextProvider.getContext().getContentResolver() != null)
                            {
                                androidId = Settings.Secure.getString(ApplicationContextProvider.getContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
                            }
                            
                            // Build url string
                            if (androidId != null && tag != null) {
                                tag = tag.replace("{did}", androidId);
                            }
                            else
                            {
                                try {
                                    
                                    // The substitute id is "35" followed by one digit per Build
                                    // field, each the field's length mod 10, which gives 15
                                    // characters. For example, a BOARD of length 12 adds the digit
                                    // 2. A null Build field throws here, and the catch then puts
                                    // just "35" in place of {did}.
                                    String deviceId = "35" + 
                                                    (Build.BOARD.length() % 10)+ 
                                                    (Build.BRAND.length() % 10) + 
                                                    (Build.CPU_ABI.length() % 10) + 
                                                    (Build.DEVICE.length() % 10) + 
                                                    (Build.DISPLAY.length() % 10) + 
                                                    (Build.HOST.length() % 10) + 
                                                    (Build.ID.length() % 10) + 
                                                    (Build.MANUFACTURER.length() % 10) + 
                                                    (Build.MODEL.length() % 10) + 
                                                    (Build.PRODUCT.length() % 10) + 
                                                    (Build.TAGS.length() % 10) + 
                                                    (Build.TYPE.length() % 10) + 
                                                    (Build.USER.length() % 10); //13 digits
                                    if (deviceId != null && !deviceId.isEmpty()) {
                                        tag = tag.replace("{did}", deviceId);
                                    } else {
                                        tag = tag.replace("{did}", "35");
                                    }
                                }
                                catch (Exception e) {
                                    tag = tag.replace("{did}", "35");
                                }
                            }
                        }
                        
                        // next is optional and stays null when the key is absent.
                        if (schedJson.has("next")) {
                            next = schedJson.getString("next");
                        }
                    } catch (Exception e) {
                        ApplicationContextProvider.trackEvent(TrackingEvent.ERROR_AD_CONF_EXCEPTION, e.getMessage());
                    }
                    // Both position and tag are required. If the failure came only while reading
                    // next, the entry is still added, with next null.
                    if (tag != null && position != null) {
                        adConf.addVastObject(position, tag, next);
                    }
                }
            } else {
                // An empty schedule array counts as a failure of the whole load.
                return null;
            }
        } catch (ClientProtocolException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (JSONException e) {
            return null;
        }
        Log.d(TAG, "Start loading xml config for schedules");
        // Load config xml for adconf, so we get the media url
        for (VastObject vastObj : adConf.getVastObjects()) {
            InputStream vastStream = null;
            VASTXmlParser vastParser = new VASTXmlParser();
            try {
                vastStream = downloadUrl(vastObj.tag);
                // Errors are only logged and the loop moves on, so the returned conf can hold
                // VastObjects that the parser never updated.
                vastParser.parseAndUpdateVast(vastStream, vastObj);
            } catch (XmlPullParserException e) {
                Log.e(TAG, "XMLPullParser Error parsing vast", e);
            } catch (IOException e) {
                Log.e(TAG, "IOError parsing vast", e);
            } finally {
                // The stream is closed whatever happened; it is still null when downloadUrl itself
                // threw.
                Log.d(TAG, "Close vast input stream.");
                if (vastStream != null) {
                    try {
                        vastStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reached only after the config phase succeeded, however many VAST downloads failed.
        return adConf;
    }

    /**
     * Returns the open response stream, and the caller must close it. The read timeout is
     * 10,000 ms and the connect timeout is 15,000 ms.
     */
    private InputStream downloadUrl(String url) throws IOException {

        // A malformed tag throws MalformedURLException, which is an IOException, so the VAST loop
        // logs it as an IO error.
        URL vastUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) vastUrl.openConnection();
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        // For HTTP error statuses such as 404, getInputStream throws an IOException, which the
        // caller logs.
        InputStream stream = conn.getInputStream();

        return stream;
    }

    @Override
    protected void onPostExecute(AndroidAdConf result) {
        // A null result from doInBackground is the only failure signal; the listener is told only
        // when one was set.
        if (result != null) {
            Log.d(TAG, "adconf complete "+result.getVastObjects());
            if(mAdConfListener != null) 
            {
                mAdConfListener.onAdConfLoaderSucces(result);
            }
        } else {
            if(mAdConfListener != null) 
            {
                mAdConfListener.onAdConfLoaderFailure();
            }
        }
        Log.d("xad", "Finished");
    }
    
    /**
     * After cancel() this runs on the UI thread instead of onPostExecute, so the listener is not
     * informed.
     */
    protected void onCancelled() {
        super.onCancelled();
        Log.d(TAG, "async task cancelled.");
    }
}
