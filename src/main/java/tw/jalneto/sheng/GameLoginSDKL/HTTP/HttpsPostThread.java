/*
 * Sends HTTP requests through HttpURLConnection. The static request method does the work for any
 * caller, while instances run it as a POST off the main thread, using the url and form set through
 * the constructor or httpsPostThreadSet before execution. request throws IOException on network
 * errors and on any status other than 200; doInBackground turns every exception into a logged
 * empty string.
 */
package tw.jalneto.sheng.GameLoginSDKL.HTTP;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Posts a form in the background and hands the reply body to onPostExecute. A failed request hands
 * "", which each subclass treats as a bad reply.
 */
public class HttpsPostThread extends AsyncTask<Void, Void, String> {

    private String url;
    private List<NameValuePair> postData;
    private Context context;

    /**
     * Leaves url and form null, so httpsPostThreadSet must run before execute; otherwise request
     * fails and the task yields "".
     */
    public HttpsPostThread() {
    }

    public HttpsPostThread(String url, List<NameValuePair> postData, Context context) {
        httpsPostThreadSet(url, postData, context);
    }

    public void httpsPostThreadSet(String url, List<NameValuePair> postData, Context context) {
        this.url = url;
        this.postData = postData;
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            return request(url, "POST", postData);
        } catch (Exception e) {
            Log.e("HttpsPostThread", "post to " + url + " failed: " + e);
            return "";
        }
    }

    /**
     * Sends a GET, or a POST with the form encoded, and returns the body of a 200 reply.
     */
    public static String request(String url, String method, List<NameValuePair> form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod(method);
        try {
            // Only a POST writes a body; for any other method form is never read. Pairs are joined
            // with & and each name and value is URL-encoded in UTF-8, with a null value sent as
            // empty: (a, "1 2") and (b, null) give a=1+2&b=.
            if (method.equals("POST")) {
                StringBuilder body = new StringBuilder();
                for (NameValuePair pair : form) {
                    if (body.length() > 0) {
                        body.append("&");
                    }
                    body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append("=")
                            .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
                }
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream output = connection.getOutputStream();
                output.write(body.toString().getBytes("UTF-8"));
                output.close();
            }
            // getResponseCode sends the request if it has not gone yet; any status but 200, even
            // another 2xx, ends in an IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                reply.write(data, 0, count);
            }
            input.close();
            // All bytes are collected before decoding, so a UTF-8 character split across two
            // 4096-byte reads still decodes correctly.
            return reply.toString("UTF-8");
        } finally {
            // Runs on success and on every exception, releasing the connection.
            connection.disconnect();
        }
    }
}
