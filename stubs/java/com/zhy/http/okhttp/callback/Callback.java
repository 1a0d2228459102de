/*
 * Stand-in for okhttputils' Callback (com.zhy.http.okhttp.callback), which no package registry
 * here serves: the three members that the app overrides.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {
    /** Runs off the main thread; turns the response into T. */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    /** Runs on the main thread with what parseNetworkResponse gave. */
    public abstract void onResponse(T response, int id);

    /** Runs on the main thread when the request fails, the answer is not 2xx, or parsing throws. */
    public abstract void onError(Call call, Exception e, int id);
}
