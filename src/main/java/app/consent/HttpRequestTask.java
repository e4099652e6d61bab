/*
 * Performs a single HTTP request on a background thread and hands the result to a callback on the
 * main thread. The constructor parses the URL and onPreExecute reports the start. doInBackground
 * opens the connection, applies configureConnection, writes the body for some codes and reads the
 * response text through ApiUtil.readContent into a new HttpResponse, which it stores in the
 * response field. onPostExecute then passes that object to onComplete, while cancellation goes to
 * onFailure. The numeric method code picks both the HTTP verb and whether a body is sent.
 */
package app.consent;

import android.os.AsyncTask;

import app.res.styleable.ApiUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Runs one request off the main thread. The parsed response is passed to onComplete through the
 * response field, and the String result is always null. The callback must not be null, because
 * every hook calls it without a check.
 */
public class HttpRequestTask extends AsyncTask<String, Integer, String> {
    public final int method;
    public URL url;
    public final String body;
    public final HttpCallback callback;
    public HttpResponse response;
    public final Map<String, String> headers;

    public interface HttpCallback {
        void onStart(URL url);

        void onProgress(URL url, int progress, int inc);

        void onComplete(HttpRequestTask task, HttpResponse result);

        void onFailure(String result);
    }

    /**
     * Both timeouts are 20 seconds. The method argument is the verb, while this.method is the
     * numeric code; only code 1 leaves output disabled, so codes 2 to 4 can write a request body.
     * Caller headers are applied after Accept, so a header named Accept replaces the default.
     */
    public final void configureConnection(HttpURLConnection conn, String method) throws ProtocolException {
        conn.setRequestMethod(method);
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("Accept", "*/*");
        conn.setDoOutput(this.method != 1);
        conn.setDoInput(true);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Holds only the response text. body starts empty, so a failed request still yields a non-null
     * string.
     */
    public static class HttpResponse {
        public String body = "";

        @Override
        public void finalize() throws Throwable {
            super.finalize();
        }
    }

    @Override
    public void onPreExecute() {
        callback.onStart(url);
    }

    public HttpRequestTask(String url, int method, Map<String, String> headers, String body, HttpCallback callback) {
        this.method = method;
        this.headers = headers;
        this.body = body;
        try {
            // On a malformed URL, url stays null. onStart then receives null, and openConnection
            // fails inside the try, leaving body empty.
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        this.callback = callback;
    }

    @Override
    public String doInBackground(String... params) {
        HttpResponse httpResponse;
        // 1: GET, 2: POST, 3: GET with body, 4: POST with body
        switch (method) {
            // Cases 1 and 2 send no body. Both read the status code before choosing a stream, and
            // that call waits for the response to arrive.
            case 1: {
                httpResponse = new HttpResponse();
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) url.openConnection();
                    configureConnection(conn, "GET");
                    conn.connect();
                    int responseCode = conn.getResponseCode();
                    // For a non-200 status the error stream is read instead, so body holds the
                    // server's error body rather than staying empty.
                    InputStream inputStream = responseCode == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
                    httpResponse.body = ApiUtil.readContent(inputStream, conn.getHeaderField("Content-Encoding"));
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    String msg = e.getMessage();
                } finally {
                    if (conn != null) {
                        // Disconnecting in finally also releases the connection when an exception
                        // skipped the disconnect inside the try.
                        conn.disconnect();
                    }
                }
                break;
            }
            case 2: {
                httpResponse = new HttpResponse();
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) url.openConnection();
                    configureConnection(conn, "POST");
                    conn.connect();
                    int responseCode = conn.getResponseCode();
                    InputStream inputStream = responseCode == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
                    httpResponse.body = ApiUtil.readContent(inputStream, conn.getHeaderField("Content-Encoding"));
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    String msg = e.getMessage();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                break;
            }
            // Code 3 uses the GET verb but writes the body as code 4 does. The writer encodes it
            // as UTF-8 and is flushed and closed before the status is read. A null body makes
            // write throw, and the catch turns that into an empty response.
            case 3: {
                httpResponse = new HttpResponse();
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) url.openConnection();
                    configureConnection(conn, "GET");
                    conn.connect();
                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    osw.write(body);
                    osw.flush();
                    osw.close();
                    int responseCode = conn.getResponseCode();
                    InputStream inputStream = responseCode == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
                    httpResponse.body = ApiUtil.readContent(inputStream, conn.getHeaderField("Content-Encoding"));
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    String msg = e.getMessage();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                break;
            }
            case 4: {
                httpResponse = new HttpResponse();
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) url.openConnection();
                    configureConnection(conn, "POST");
                    conn.connect();
                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    osw.write(body);
                    osw.flush();
                    osw.close();
                    int responseCode = conn.getResponseCode();
                    InputStream inputStream = responseCode == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
                    httpResponse.body = ApiUtil.readContent(inputStream, conn.getHeaderField("Content-Encoding"));
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    String msg = e.getMessage();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                break;
            }
            // Any other code returns at once without assigning response, so onComplete receives
            // whatever response already held, which is null for a new task.
            default:
                return null;
        }
        // Publishes the result through the field; AsyncTask runs onPostExecute after
        // doInBackground, and onComplete reads it there.
        response = httpResponse;
        return null;
    }

    @Override
    public void onProgressUpdate(Integer[] values) {
        // Only the first progress value is forwarded, and inc is always 0.
        callback.onProgress(url, values[0], 0);
    }

    @Override
    public void onPostExecute(final String result) {
        callback.onComplete(this, response);
    }

    @Override
    public void onCancelled(String result) {
        // AsyncTask runs this instead of onPostExecute when the task is cancelled, so onComplete
        // and onFailure never both fire for one task.
        callback.onFailure(result);
    }
}
