package com.dortefen.wbpush.receiver;

import android.content.Context;

import com.dortefen.wbpush.R;

/**
 * Turns a vendor result code into the push error codes and their texts.
 */
public class ErrorHelper {
    public static final int NETWORK_ERROR = 1;
    public static final int INTERNAL_ERROR = 2;
    public static final int AUTHENTICATE_ERROR = 3;
    public static final int PERMISSION_DENY = 4;

    private static ErrorHelper instance = new ErrorHelper();

    public static ErrorHelper getInstance() {
        return instance;
    }

    /** MiPush codes: 70000001 network, 70000003 authentication, 70000004 permission, other internal. */
    public static int toErrorCode(long resultCode) {
        if (resultCode == 70000001L) {
            return NETWORK_ERROR;
        } else if (resultCode == 70000003L) {
            return AUTHENTICATE_ERROR;
        } else if (resultCode == 70000004L) {
            return PERMISSION_DENY;
        }
        return INTERNAL_ERROR;
    }

    public String getErrorMessage(Context context, int code) {
        switch (code) {
            case NETWORK_ERROR:
                return context.getString(R.string.wpush_network_error);
            case AUTHENTICATE_ERROR:
                return context.getString(R.string.wpush_authenticate_error);
            case PERMISSION_DENY:
                return context.getString(R.string.wpush_permission_deny);
            default:
                return context.getString(R.string.wpush_internal_error);
        }
    }
}
