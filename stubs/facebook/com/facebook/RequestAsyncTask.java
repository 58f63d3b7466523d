// Stand-in for the Facebook SDK 3 RequestAsyncTask: answers its Request later, on the main thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {
    private final Request request;

    public RequestAsyncTask(Request request) {
        this.request = request;
    }

    /** Posts the request to the main looper; its callback gets the answer there. */
    public void execute() {
        // Returns nothing, unlike the SDK, where RequestAsyncTask is an AsyncTask and execute
        // returns the task.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Response response = request.answer();
                if (request.callback != null) {
                    request.callback.onCompleted(response);
                }
            }
        });
    }
}
