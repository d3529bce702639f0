/*
 * Runs HTTP GET and JSON POST calls off the main thread and reports each outcome to the one
 * listener passed to the constructor. sendGetRequest and sendPostRequest start an AsyncTask whose
 * doInBackground calls GETUrlConnection or POSTUrlConnection. That call returns either a JSON
 * string wrapping the response body together with the caller's key, or an empty string on failure.
 * onPostExecute then calls the listener on the main thread, using the key kept in the task's type
 * field. Every request made through one instance reports to the same listener, so the key is how
 * it tells them apart.
 */
package com.ralderio.android.amartools;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class JSONPostRequest {

    public JSONPostResponseListner jprl;

    public JSONPostRequest(JSONPostResponseListner con) {
        this.jprl = con;
    }


    /**
     * From API 11, executeOnExecutor on the thread pool lets several POSTs run in parallel; older
     * devices use plain execute.
     */
    public void sendPostRequest(String webURL, String js, String keyForProgress) {
        if (Build.VERSION.SDK_INT >= 11)
            new HttpAsyncTaskPost().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, webURL, js, keyForProgress);
        else
            new HttpAsyncTaskPost().execute(webURL, js, keyForProgress);
    }

    /**
     * Plain execute, which on API 11 and later runs GETs one at a time on AsyncTask's serial
     * executor.
     */
    public void sendGetRequest(String webURL, String keyForProgress) {

        new HttpAsyncTaskGet().execute(webURL, keyForProgress);
    }

    private class HttpAsyncTaskGet extends AsyncTask<String, Void, String> {
        /**
         * Kept from the arguments so onPostExecute can pass the key to onRequestFailed.
         */
        String type;

        @Override
        protected String doInBackground(String... urls) {
            type = urls[1];
            return GETUrlConnection(urls[0], urls[1]);
        }

        // hands the result to the listener
        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread. A failed GET arrives as "": onRequestFailed is told first,
            // then onRequestSuccess, where the listeners close their progress.
            if (result.isEmpty()) jprl.onRequestFailed(type);
            jprl.onRequestSuccess(result);
        }
    }

    private class HttpAsyncTaskPost extends AsyncTask<String, Void, String> {
        String type;

        @Override
        protected String doInBackground(String... urls) {
            type = urls[2];
            return POSTUrlConnection(urls[0], urls[1], urls[2]);
        }

        // hands the result to the listener
        @Override
        protected void onPostExecute(String result) {
            // An empty result means a non-200 status or an exception. onRequestFailed is told
            // first, on the main thread, then onRequestSuccess, where the listeners close their
            // progress.
            if (result.isEmpty()) jprl.onRequestFailed(type);
            jprl.onRequestSuccess(result);
        }
    }


    /**
     * An error status makes getInputStream throw, and the catch leaves result1 as "". A success
     * returns the body wrapped with the key, e.g. body {"ok":1} and type "feed" give
     * {"result":"{\"ok\":1}","type":"feed"}.
     */
    public String GETUrlConnection(String url, String type) {
        String result1 = "";
        try {
            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            // optional default is GET
            con.setRequestMethod("GET");

            int responseCode = con.getResponseCode();
            System.out.println("\nSending 'GET' request to URL : " + url);
            System.out.println("Response Code : " + responseCode);

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            // readLine drops line breaks, so a multi-line body comes back as one joined line.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            //print result
            System.out.println(response.toString());
            JSONObject jResult = new JSONObject();
            jResult.put("result", "" + response);
            jResult.put("type", "" + type);
            result1 = jResult.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result1;
    }

    /**
     * Sends json as the request body and returns the same result/type wrapper as GETUrlConnection,
     * or "" on any failure.
     */
    public String POSTUrlConnection(String urlTemp, String json, String type) {
        String result1 = "";
        String urlAdress = urlTemp;
        Log.e("HUC called", "Alex:" + urlAdress);
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlAdress);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            // 20000 ms limit on establishing the connection only.
            urlConnection.setConnectTimeout(20000);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("charset", "utf-8");
            urlConnection.connect();
            Log.e("json Send", "" + json);

            OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
            out.write(json);
            out.close();

            int HttpResult = urlConnection.getResponseCode();

            Log.e("HttpResult:", "" + HttpResult + ":" + urlConnection.getResponseMessage());
            // Only 200 counts as success. 201, 204 and every other code return "", a failure.
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                InputStream inS = urlConnection.getInputStream();
                String result = convertInputStreamToString(inS);
                JSONObject jResult = new JSONObject();
                jResult.put("result", "" + result);
                jResult.put("type", "" + type);
                result1 = jResult.toString();
                Log.e("new HUC", "Response:" + result);
            } else {
                System.out.println(urlConnection.getResponseMessage());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return result1;
    }

    /**
     * Joins lines with no separator, so any newlines in the body are lost.
     */
    private String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;

    }

    public interface JSONPostResponseListner {

        /**
         * Receives the wrapped JSON string, or "" after a failure.
         */
        void onRequestSuccess(String result);

        void onRequestFailed(String type);
    }
}
