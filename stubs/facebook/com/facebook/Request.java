// Stand-in for the Facebook SDK 3 Request: answered from an in-memory graph that earlier requests
// filled (likes of me/og.likes, shares of me/video.watches), never from the network.
package com.facebook;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    // The graph of the one user "me"; only touched on the main thread (see RequestAsyncTask).
    private static final Map<String, String> likeIdByObject = new HashMap<String, String>();
    private static final Map<String, String> pathById = new HashMap<String, String>();
    private static long lastId = 0;

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    /** Clears the graph; see Session.resetForTest(). */
    static void resetGraph() {
        likeIdByObject.clear();
        pathById.clear();
    }

    Response answer() {
        if (session == null || !session.isOpened()) {
            return error(190, "No open session for " + httpMethod + " " + graphPath);
        }
        try {
            if (httpMethod == HttpMethod.POST && "me/og.likes".equals(graphPath)) {
                String object = parameters.getString("object");
                if (object == null) {
                    return error(100, "The parameter object is required");
                }
                String likeId = likeIdByObject.get(object);
                if (likeId != null) {
                    return error(3501, "User is already associated to the object " + object
                            + " with a like. Action ID: " + likeId);
                }
                String id = store(graphPath);
                likeIdByObject.put(object, id);
                return new Response(new JSONObject().put("id", id), null);
            }
            if (httpMethod == HttpMethod.POST && "me/video.watches".equals(graphPath)) {
                return new Response(new JSONObject().put("id", store(graphPath)), null);
            }
            if (httpMethod == HttpMethod.DELETE && pathById.containsKey(graphPath)) {
                pathById.remove(graphPath);
                likeIdByObject.values().remove(graphPath);
                return new Response(new JSONObject().put("success", true), null);
            }
        } catch (JSONException e) {
            return error(1, e.getMessage());
        }
        // Any other method or path gets error 100 here, while the SDK sends every request on to
        // the Graph API and hands back whatever the API answers.
        return error(100, "Unsupported " + httpMethod + " request to " + graphPath);
    }

    private static String store(String path) {
        String id = String.valueOf(++lastId);
        pathById.put(id, path);
        return id;
    }

    private static Response error(int code, String message) {
        return new Response(null, new FacebookRequestError(code, message));
    }
}
