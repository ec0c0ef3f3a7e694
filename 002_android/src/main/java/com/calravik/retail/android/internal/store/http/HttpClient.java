/*
 * Runs HTTP requests off the main thread and reports each outcome on it. execute hops to the main
 * looper to start an AsyncTask: its background step calls sendRequest, and its completion step
 * hands the Result to the ResponseCallback. sendRequest builds an HttpURLConnection from an
 * HttpRequest, adds identification, auth and body, and reads the reply as a string. Replies
 * outside 2xx are failures that still carry the HttpResponse; exceptions are failures without one.
 */
package com.calravik.retail.android.internal.store.http;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.calravik.retail.android.internal.util.Maybe;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Some;
import com.calravik.retail.android.internal.util.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class HttpClient implements SdkInfo {
    private final String version;
    private final String appName;

    /**
     * Timeouts are in seconds and are converted to milliseconds when set, so 30 becomes 30000.
     */
    private final int readTimeout = 30;
    private final int connectTimeout = 30;

    private final boolean useCustomSsl;

    public HttpClient(String version, String appName) {
        this.version = version;
        this.appName = appName;
        this.useCustomSsl = false;
    }

    public void execute(final HttpRequest request, final ResponseCallback callback) {
        // AsyncTask has to be created and executed on the main thread, so posting there lets
        // execute be called from any thread; onPostExecute then also runs on the main thread.
        Looper looper = Looper.getMainLooper();
        new Handler(looper).post(new Runnable() {
            @Override public void run() {
                new AsyncTask<Void, Void, Result>() {

                    private Result doRequest() {
                        return sendRequest(request);
                    }

                    private void deliver(Result result) {
                        // A successful Result always carries a response. A failed one carries the
                        // response for a non-2xx reply or the exception otherwise, and both Maybes
                        // are passed through unchanged.
                        if (result.success) {
                            callback.onResponse(result.response.get());
                        } else {
                            callback.onError(result.response, result.error);
                        }
                    }

                    @Override protected void onPostExecute(Result result) {
                        deliver(result);
                    }

                    @Override protected Result doInBackground(Void... arg0) {
                        return doRequest();
                    }
                }.execute();
            }
        });
    }

    /**
     * Sends a HTTP request to the server.
     *
     * @param request The service request.
     * @return the outcome of the request.
     */
    private Result sendRequest(HttpRequest request) {

        // Establish connection
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) request.getUri().toURL()
                         .openConnection();
        } catch (IOException e) {
            return new Result(false, Optionals.<HttpResponse>absent(), new Some<>(e));
        }

        HttpResponse response;

        try {
            connection.setRequestMethod(request.getMethod().toString());
            connection.setReadTimeout(readTimeout * 1000);
            connection.setConnectTimeout(connectTimeout * 1000);

            connection.setRequestProperty("user-agent", this.appName + " (" + version + ")");
            connection.setRequestProperty("x-plot-version", version);

            // Request headers are set after the defaults, and setRequestProperty replaces an
            // earlier value for the same key, so an entry here can override a default.
            for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            if (!request.getAuth().isAbsent()) {
                HttpRequest.Credentials creds = request.getAuth().get();
                // With the empty username HttpEventUploader uses, this string is a colon followed
                // by the token. NO_WRAP keeps the Base64 text free of line breaks that would split
                // the header.
                String authString = creds.getUsername() + ":" + creds.getPassword();
                connection.setRequestProperty(
                    "Authorization",
                    "Basic " + Base64.encodeToString(
                        authString.getBytes("UTF-8"),
                        Base64.NO_WRAP));
            }

            // Disable compression on old platform versions
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                connection.setRequestProperty("Accept-Encoding", "Identity");
            }

            if (!request.getBody().isAbsent()) {
                // Output is enabled explicitly: not every HttpURLConnection enables it for a body
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-type", "application/json");
                OutputStream stream = connection.getOutputStream();
                stream.write(request.getBody().get().getBytes("UTF-8"));
            }

            if (useCustomSsl && connection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConnection =
                    (HttpsURLConnection) connection;
                httpsConnection.setHostnameVerifier(
                    CustomSsl.getHostnameVerifier());
                httpsConnection.setSSLSocketFactory(
                    CustomSsl.createSocketFactory());
            }

            // Sends the request if it has not been sent yet and blocks until the status line
            // arrives; timeouts and connection errors surface here as exceptions.
            int responseCode = connection.getResponseCode();

            Map<String, List<String>> headers = connection.getHeaderFields();

            InputStream responsesStream;

            if (responseCode >= 200 && responseCode < 300) {
                responsesStream = connection.getInputStream();
            } else {
                // getErrorStream can return null, for example when the reply has no body, so
                // entityStr then stays empty.
                responsesStream = connection.getErrorStream();
            }

            String entityStr = "";

            if (responsesStream != null) {
            	entityStr = Streams.readString(responsesStream);
            }
            
            response = new HttpResponse(responseCode, entityStr, headers);

            // A 404 reply, for example, yields success false with the response present and no
            // exception, so callers can still read the server's error body.
            if(responseCode >= 200 && responseCode < 300) {
                return new Result(true, new Some<>(response), Optionals.<Exception>absent());
            }
            else {
                return new Result(false, new Some<>(response), Optionals.<Exception>absent());
            }
        } catch (Exception e) {
            return new Result(false, Optionals.<HttpResponse>absent(), new Some<>(e));
        } finally {
            // Runs on every path after the connection was opened, so the connection is released
            // even when reading fails.
            connection.disconnect();
        }
    }

    /**
     * Carries the outcome from the background step to deliver. success is true only for 2xx
     * replies, and a failure has exactly one of response or error present.
     */
    protected static class Result {

        public final boolean success;
        public final Maybe<HttpResponse> response;

        public final Maybe<Exception> error;

        private Result(boolean success, Maybe<HttpResponse> response, Maybe<Exception> error) {
            this.success = success;
            this.response = response;
            this.error = error;
        }
    }
}
