/*
 * Runs one HTTP GET in the background and hands the body or an Error back on the UI thread. The
 * constructor builds the task, either HttpFetchTask or the class in responseClass through its
 * matching constructor. It then posts to the UI thread, which creates the shared executor on first
 * use and starts the task. The task's performRequest connects with the clamped timeout, fills the
 * optional LogItem, and reads the body only for status 200. Every other outcome sets error and
 * returns null, and onPostExecute then calls onSuccess or onError. cancel and isRunning act on
 * that one task.
 */
package com.velmenix.pulse;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Performs a single HTTP GET request on a background executor.
 */
final class HTTPRequest {

    // when set, the task is created from this class instead of HttpFetchTask
    static Class<? extends HttpFetchTask> responseClass = null;
    /**
     * Timing and response details for one request; performRequest fills them in and onPostExecute
     * copies the final error across, so a null error there means success.
     */
    static class LogItem {
        URL url;
        long time;
        int statusCode;
        int contentLength;
        Error error;
        Map<String, List<String>> headerFields;
        public LogItem(URL url) {
            super();
            this.url = url;
        }
    }
    /**
     * Shared by every request; it is created lazily and only ever touched from the UI-thread
     * runnable in the constructor.
     */
    static ThreadPoolExecutor executor;
    static final class HttpFetchTask extends AsyncTask<Object, Object, String> {
        URL url;

        /**
         * Timeout in seconds, used for both the connect and the read limit.
         */
        float timeout;
        RequestCallback callback;
        /**
         * Set by performRequest on failure and read back in onPostExecute; it stays null on
         * success and on cancellation.
         */
        Error error;
        LogItem logItem;

        HttpFetchTask(URL url, float timeout, RequestCallback callback, LogItem logItem) {
            super();
            this.url = url;
            // Enforces a lower bound of 0.2 seconds, so a requested 0.05 becomes 0.2 (200 ms),
            // while 3.0 stays 3.0.
            this.timeout = 0.2f > timeout ? 0.2f : timeout;
            this.callback = callback;
            this.logItem = logItem;
        }

        @Override
        protected final String doInBackground(Object... arg0) {
            return performRequest();
        }

        @Override
        protected final void onCancelled(String result) {
        }
        
        @Override
        protected final void onPostExecute(String result) {
            // The error is stored before the callback runs, so a listener that inspects the log
            // item sees the outcome.
            if (logItem != null) {
                logItem.error = error;
            }
            // A null result marks failure; a cancelled AsyncTask gets onCancelled instead of this
            // method, so callbacks fire only for requests that finished.
            if (result != null) {
                this.callback.onSuccess(result);
            } else {
                this.callback.onError(error);
            }
        }

        /**
         * Reads the whole response in 4096-char chunks and checks for cancellation between chunks.
         * A cancel surfaces as an IOException, which performRequest catches and stays silent about
         * because isCancelled is then true.
         */
        private String readStream(Reader in) throws IOException
        {
            StringBuilder out = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(in);

            try
            {
                char[] buffer = new char[4096];
                int itemsRead = 0;

                // read returns -1 only at end of stream; a zero-length read just loops again.
                while ((itemsRead = bufferedReader.read(buffer, 0, 4096)) != -1)
                {
                    if (isCancelled()) {
                        throw new IOException("Request was cancelled.");
                    }

                    out.append(buffer, 0, itemsRead);
                }
            }
            finally
            {
                // Closing in finally releases the stream even when the cancellation exception is
                // thrown.
                bufferedReader.close();
            }

            return out.toString();
        }

        private String performRequest() {
            try {
                PulseLog.log(String.format("Request: Connecting: %s timeout=%s", url.toString(), String.valueOf(timeout)));

                // Start time for both log timings below.
                long start = Calendar.getInstance().getTimeInMillis();
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();

                // Converts seconds to milliseconds with truncation, for example 2.5 becomes 2500
                // and 0.2 becomes 200.
                conn.setConnectTimeout((int)(timeout * 1000));
                conn.setReadTimeout((int)(timeout * 1000));

                // Skips the network call if the task was cancelled before it got here; no error is
                // recorded.
                if (isCancelled()) {
                    return null;
                }

                int responseCode;

                try
                {
                    // This call performs the actual connect and request, so any failure here, a
                    // connect timeout included, is reported as REQUEST_FAILED rather than
                    // TIMED_OUT.
                    responseCode = conn.getResponseCode();
                }
                catch (Exception e)
                {
                    PulseLog.log(String.format("Request: Request failed: %s", e.getMessage()));
                    error = new Error(Error.Domain.REQUEST, Error.Request.REQUEST_FAILED, e.getMessage());
                    return null;
                }

                // Here time measures only the wait for the status and headers; on the success path
                // it is overwritten after the body has been read.
                if (logItem != null) {
                    logItem.statusCode = responseCode;
                    logItem.headerFields = conn.getHeaderFields();
                    logItem.contentLength = conn.getContentLength();
                    logItem.time = Calendar.getInstance().getTimeInMillis() - start;
                }

                // Only exactly 200 counts as success; any other code, including other 2xx codes,
                // falls through to an error.
                if (responseCode == 200) {
                    String result = this.readStream(new InputStreamReader(conn.getInputStream()));
                    if (logItem != null) {
                        logItem.time = Calendar.getInstance().getTimeInMillis() - start;
                    }
                    return result;
                }

                int statusCode;
                // HttpURLConnection returns -1 when the response is not valid HTTP, so
                // non-positive codes map to UNKNOWN while real codes such as 404 become the error
                // code.
                if (responseCode > 0) {
                    statusCode = responseCode;
                } else {
                    statusCode = Error.Request.UNKNOWN;
                }

                error = new Error(Error.Domain.REQUEST, statusCode, String.format("Server responded with an unexpected status code: %d", responseCode));
            } catch (SocketTimeoutException e1) {
                // On cancellation the exception is expected, so no error is logged or stored.
                if (!isCancelled()) {
                    PulseLog.log(String.format("Request: Error during request: %s", e1.getMessage()));
                    error = new Error(Error.Domain.REQUEST, Error.Request.TIMED_OUT, "The request took too long to complete.");
                }
            } catch (IOException e2) {
                if (!isCancelled()) {
                    PulseLog.log(String.format("Request: %s", String.format("Error during request: %s", e2.getMessage())));
                    error = new Error(Error.Domain.REQUEST, Error.Request.UNKNOWN, String.format("Error during request: %s", e2.getMessage()));
                }
            }

            // Every non-success path ends here with null and, unless cancelled, with error set.
            return null;
        }
    }

    interface RequestCallback {
        public void onSuccess(String result);
        public void onError(Error error);
    }

    HttpFetchTask task;
    
    HTTPRequest(URL url, float timeout, RequestCallback callback, LogItem logItem) {
        // A custom class must declare a constructor taking exactly (URL, float, RequestCallback,
        // LogItem); any reflection failure is rethrown as a RuntimeException from this
        // constructor.
        if (responseClass == null) {
            task = new HttpFetchTask(url, timeout, callback, logItem);
        } else {
            try {
                task = responseClass.
                        getDeclaredConstructor(URL.class, float.class, RequestCallback.class, 
                                               LogItem.class).
                            newInstance(url, timeout, callback, logItem);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        // AsyncTask must be started from the UI thread, and doing the lazy executor creation there
        // too keeps its null check free of races.
        PulseLog.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (executor == null) {
                    // Core size 1, no practical upper bound, and a 16-second keep-alive for extra
                    // threads. Because a SynchronousQueue never holds tasks, each request that
                    // arrives while all threads are busy gets a new thread instead of waiting.
                    executor = new ThreadPoolExecutor(
                            1, 
                            Integer.MAX_VALUE, 
                            16, 
                            TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
                }
                task.executeOnExecutor(executor, new Void[0]);
            }
        });
    }
    
    final void cancel() {
        if (isRunning()) {
            // Passing true interrupts the worker thread, which lets a blocked read end early.
            task.cancel(true);
        }
    }
    
    final boolean isRunning() {
        // A task that is still PENDING counts as running, because the start is posted
        // asynchronously and may not have happened yet.
        return !task.isCancelled() && task.getStatus() != AsyncTask.Status.FINISHED;
    }
    
}
