/*
 * Checks in the background whether a URL can be reached. It opens a GET connection to the first
 * argument and yields true once the connection is established, or false when the URL is malformed
 * or the connection fails.
 */
package de.solnebex.appear2media.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class CheckUrlConnectivityTask extends AsyncTask<String, Integer, Boolean> {

    @Override
    protected Boolean doInBackground(String... params) {
        HttpURLConnection connection = null;
        try  {
            URL url = new URL(params[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Only the connection is opened; the HTTP status code is never read, so an error
            // response still counts as reachable.
            connection.connect();

            Log.d("CONTENT_HANDLER", "URL connectivity varified: " + params[0]);
            return true;
        } catch (MalformedURLException e) {
            Log.d("CONTENT_HANDLER", "URL is malformed: " + params[0]);
            return false;
        } catch (IOException e) {
            Log.d("CONTENT_HANDLER", "URL is malformed. Can not open connection to URL: " + params[0]);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
