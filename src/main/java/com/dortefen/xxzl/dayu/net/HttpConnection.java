/*
 * Sends one HTTP POST described by an HttpRequest and passes the response body to a ResultHandler.
 * It hands the handler's result, or an HttpError, to the ResponseCallback. Starting from the main
 * thread submits the work to the shared executor; starting from any other thread runs it there
 * directly. Failed attempts go through handleError, which waits and runs the request again until
 * maxRetries is used up. An atomic cancel flag is checked before connecting, after the status code
 * arrives and after each chunk read. A cancelled attempt delivers no callback.
 */
package com.dortefen.xxzl.dayu.net;

import android.os.Build;
import android.os.Looper;

import com.dortefen.xxzl.dayu.protocol.HttpError;
import com.dortefen.xxzl.dayu.util.Logger;
import com.dortefen.xxzl.dayu.util.NetUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class HttpConnection
{

    private static final String TAG = "ADHttpConnection";

    /**
     * Only ever set to true, so once cancelled, every later executeSync returns before connecting.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    public HttpRequest request;

    public ResultHandler handler;

    /**
     * When null, results are only logged.
     */
    public ResponseCallback callback;

    /**
     * Used for both the connect timeout and the read timeout.
     */
    public int timeoutMs = 15 * 1000;

    /**
     * Retry budget shared by all attempts and decremented by shouldRetry; with 3, a request is
     * tried at most three times.
     */
    public int maxRetries = 3;

    public int retryDelayMs = 3000;

    public HttpConnection(HttpRequest request,
            ResultHandler resultAdapter)
    {
        this.request = request;
        this.handler = resultAdapter;
    }

    /**
     * Returns null for any 2xx code; otherwise returns error code -2, e.g. 404 gives "http status
     * code 404".
     */
    private HttpError validateStatusCode(int statusCode)
    {
        HttpError error = null;

        if (statusCode >= 200 && statusCode < 300)
        {
            error = null;
        } else
        {
            error = HttpError.create(-2, "http status code " + statusCode);
        }

        return error;

    }

    /**
     * Headers must be added before this, because opening the output stream connects and request
     * properties can no longer change.
     */
    private void writeBody(HttpURLConnection connection)
            throws IOException
    {
        OutputStream out = connection.getOutputStream();
        out.write(request.getBody());
        out.flush();
    }

    /**
     * Each value is turned into text with String.valueOf, so a null value is sent as "null".
     */
    private void addHeaders(HttpURLConnection connection)
    {
        HashMap headers = request.getHeaders();
        if (headers != null)
        {
            Set<String> keys = headers.keySet();
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext())
            {
                String key = iterator.next();
                connection.addRequestProperty(key,
                        String.valueOf(headers.get(key)));
            }
        }
    }

    /**
     * Calls handler.begin, then writes 512-byte chunks until end of stream, where it calls
     * handler.end and returns true. A cancel seen after a chunk returns false, and that chunk has
     * already been written.
     */
    private boolean readResponse(HttpURLConnection connection)
            throws IOException
    {
        boolean success = true;

        Logger.logTagged(TAG, "executeThread read data in thread id "
                + Thread.currentThread().getId());
        handler.begin();

        byte[] buffer = new byte[512];
        InputStream in = connection.getInputStream();
        while (true)
        {
            int len = in.read(buffer);
            if (len == -1)
            {
                handler.end();
                disconnectQuietly(connection);
                break;
            }
            handler.write(buffer, len);
            if (isCancelled())
            {
                disconnectQuietly(connection);
                cancel();
                success = false;
                break;
            }
        }

        return success;
    }

    /**
     * Accepts null, and logs rather than throws any failure from disconnect.
     */
    private void disconnectQuietly(HttpURLConnection connection)
    {
        if (connection != null)
        {
            try
            {
                connection.disconnect();
            } catch (Exception e)
            {
                Logger.logException(e);
            }
        }
    }

    /**
     * Sets a process-wide property, so below API 8 keep-alive is off for every HttpURLConnection
     * in the app.
     */
    private void configureKeepAlive()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
        {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Used by start and by retries, so a retry reported on a background thread runs again inside
     * the same call stack.
     */
    private void runOnAppropriateThread()
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            executeNonUi();
        } else
        {
            executeSync();
        }
    }

    /**
     * Anything escaping executeSync is reported as an unknown error, which can itself retry.
     */
    private void submitAsync()
    {
        NetUtils.getExecutor().submit(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    executeSync();
                } catch (Exception e)
                {
                    Logger.logException(e);
                    onUnknownError();
                }
            }

        });
    }

    /**
     * Always a POST with caching off and both input and output on.
     */
    private HttpURLConnection openConnection()
            throws IOException
    {
        HttpURLConnection result = (HttpURLConnection) NetUtils
                .openConnection(new URL(request.getUrl()));

        result.setRequestMethod("POST");
        result.setConnectTimeout(timeoutMs);
        result.setReadTimeout(timeoutMs);
        result.setUseCaches(false);
        result.setDoInput(true);
        result.setDoOutput(true);

        return result;
    }

    /**
     * Called from several paths in one attempt (executeSync's finally, handleError, onSuccess,
     * cancel), so handler.end can run more than once.
     */
    private void onFinished()
    {
        if (handler != null)
        {
            handler.end();
        }
    }

    /**
     * Blocks the current thread for retryDelayMs before retrying. With maxRetries 3, the first and
     * second failures retry and the third delivers the error.
     */
    public void handleError(HttpError error)
    {
        onFinished();
        if (shouldRetry())
        {
            Logger.logTagged(TAG, "should retry to execute");
            try
            {
                Thread.sleep(retryDelayMs);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            Logger.logTagged(TAG, "retry connection " + maxRetries);
            runOnAppropriateThread();
        } else
        {
            Logger.logTagged(TAG, "on call back error = " + error.toString());
            deliverResult(error, null);
        }
    }

    /**
     * The error and the result are passed on as given; either may be null.
     */
    public void deliverResult(HttpError error, Object result)
    {
        if (callback != null)
        {
            ResponseCallback callback = this.callback;
            Logger.logTagged(
                    TAG,
                    "------------ connection finished -- \n" + Logger.describe(request) + Logger.describe(handler));
            callback.onResult(this, error, result);
        } else
        {
            Logger.logTagged(
                    TAG,
                    "------------ connection finished (no callback) -- \n" + Logger.describe(request) + Logger.describe(handler));
        }
    }

    /**
     * Network failures share error code -2 with bad status codes.
     */
    public void handleNetError(String errorMessage)
    {
        Logger.logTagged(TAG, "on net error");
        handleError(HttpError.create(-2, errorMessage));
    }

    public boolean isCancelled()
    {
        return cancelled.get();
    }

    /**
     * Executes this connection, in a background thread when called from the main thread.
     */
    public void start()
    {
        configureKeepAlive();
        runOnAppropriateThread();
    }

    /**
     * Async executes this connection in a background thread.
     */
    public void executeNonUi()
    {
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            throw new RuntimeException("This thread(non_ui) forbids invoke.");
        }
        submitAsync();
    }

    /**
     * Must run off the main thread. Steps run in order: network check, cancel check, connect,
     * headers, body, status check, second cancel check, read, commit, deliver. An IOException
     * becomes a network error and any other Throwable an unknown error; either may retry.
     */
    public void executeSync()
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new RuntimeException("This thread(ui) forbids invoke.");
        }
        if (!NetUtils.isNetworkAvailable())
        {
            onNetUnavailable();
            return;
        }
        if (isCancelled())
        {
            cancel();
            return;
        }

        HttpURLConnection httpConnection = null;
        try
        {
            httpConnection = openConnection();
            addHeaders(httpConnection);
            writeBody(httpConnection);

            Logger.logTagged(TAG,
                    "------------------------ connection starting -- " + Logger.describe(request));

            HttpError httpError = validateStatusCode(httpConnection.getResponseCode());
            if (httpError != null)
            {

                Logger.logTagged(TAG, "error " + httpError.description);
                disconnectQuietly(httpConnection);
                handleError(httpError);
                return;
            } else
            {
                if (isCancelled())
                {
                    disconnectQuietly(httpConnection);
                    cancel();
                    return;
                }
                if (!readResponse(httpConnection))
                {
                    return;
                }
            }

            // Only reached after a full, uncancelled read.
            handler.commit();
            onSuccess();
        } catch (IOException e)
        {
            Logger.logException(e);
            disconnectQuietly(httpConnection);
            onNetworkError();
        } catch (Throwable t)
        {
            onUnknownError();
        } finally
        {
            onFinished();
        }
    }

    /**
     * The handler's own error is delivered, so a 2xx response can still produce an error.
     */
    public void onSuccess()
    {
        onFinished();
        deliverResult(handler.getError(), handler.getResult());
    }

    /**
     * Code -1 marks no network; this still counts against the retry budget.
     */
    public void onNetUnavailable()
    {
        handleError(HttpError.create(-1,
                "Net not available"));
    }

    public void onNetworkError()
    {
        handleNetError("network error");
    }

    public void onUnknownError()
    {
        // Integer.MIN_VALUE marks failures that are neither network nor status errors.
        handleError(HttpError.create(Integer.MIN_VALUE, "unknow error"));
    }


    /**
     * From another thread this only takes effect at the next cancel check; it does not close an
     * open connection itself.
     */
    public void cancel()
    {
        cancelled.set(true);
        onFinished();
    }

    public boolean shouldRetry()
    {
        // Pre-decrement: true while the budget after subtracting one is still positive.
        return --maxRetries > 0;
    }
}
