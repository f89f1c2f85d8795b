/*
 * Tells whether the device has internet access in two strengths: a fast look at the system's
 * active network, and a slow check that also fetches two public sites over HTTPS on a background
 * thread. The slow check runs the fast one first and reports through a SimpleCallback, calling
 * onSuccess only when at least one site answers with HTTP 200.
 */
package net.garnetor.garnetor_android.misc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import net.garnetor.garnetor_android.misc.util.SimpleCallback;
import net.garnetor.garnetor_android.ui.Application;

public class NetworkUtil {

    private static final String TAG = NetworkUtil.class.getSimpleName();

    public static boolean isNetworkAvailableQuick() {
        Context context = Application.getAppContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, gives false.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static void isNetworkAvailableSlow(final SimpleCallback callback) {
        if (!isNetworkAvailableQuick()) {
            // With no connected network the callback runs at once on the calling thread, and no
            // background work is started.
            callback.onFailure();
        } else {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    // The two sites are probed one after the other even when the first succeeds,
                    // so a failing probe adds up to its connect timeout before the result.
                    boolean isUrlReachableGoogle = isUrlReachable("https://www.google.com");
                    boolean isUrlReachableBaidu = isUrlReachable("https://www.baidu.com");
                    return isUrlReachableGoogle || isUrlReachableBaidu;
                }
                @Override
                protected void onPostExecute(Boolean isNetworkAvailable) {
                    super.onPostExecute(isNetworkAvailable);
                    if (isNetworkAvailable) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                }
            }.execute();
        }
    }

    /*
     * Checks whether the given URL answers with HTTP 200.
     */
    private static boolean isUrlReachable(String url) {
        try {
            HttpURLConnection urlc = (HttpURLConnection) (new URL(url).openConnection());
            // The 1000 ms limit covers only opening the connection; waiting for the response uses
            // the default timeout.
            urlc.setConnectTimeout(1000);
            urlc.connect();
            return urlc.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Log.w(TAG, "Error checking internet connection", e);
        }
        return false;
    }

}
