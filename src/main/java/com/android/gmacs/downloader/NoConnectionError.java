package com.android.gmacs.downloader;

/**
 * Indicates that there was no connection when attempting a request.
 */
@SuppressWarnings("serial")
public class NoConnectionError extends NetworkError {
    public NoConnectionError() {
        super();
    }

    /**
     * Keeps the underlying cause. Handlers for NetworkError also receive this subclass.
     */
    public NoConnectionError(Throwable reason) {
        super(reason);
    }
}
