/*
 * Fetches the text at a URL on an AsyncTask background thread and hands it, or the exception that
 * stopped it, to a callback on the main thread. The task returns either a String or the caught
 * Exception as a plain Object, and onPostExecute tells them apart by type, so success and failure
 * share one return path.
 */
package com.example.zcai_tv;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {

    public interface NetworkCallback {
        void onSuccess(String result);

        void onError(Exception e);
    }

    // 后台读取url的文本内容，在主线程交给callback
    public static void fetchDataWithAsyncTask(String url, NetworkCallback callback) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                HttpURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpURLConnection) new URL(url).openConnection();
                    // Each phase may block at most 10 seconds, so a silent host ends in a timeout
                    // exception that reaches onError instead of hanging the task.
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setReadTimeout(10000);
                    StringBuilder result = new StringBuilder();
                    try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                        String mLine;
                        while ((mLine = bufferedReader.readLine()) != null) {
                            // readLine drops line breaks and none are added back, so a body of
                            // "a\nb" arrives as "ab".
                            result.append(mLine);
                        }
                    }
                    return result.toString();
                } catch (Exception e) {
                    // Returning the exception instead of throwing lets onPostExecute deliver it; a
                    // 404 surfaces here as the FileNotFoundException that getInputStream throws.
                    return e;
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof Exception) {
                    callback.onError((Exception) result);
                } else {
                    callback.onSuccess((String) result);
                }
            }
        }.execute();
    }
}
