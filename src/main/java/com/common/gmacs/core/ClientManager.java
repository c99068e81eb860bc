package com.common.gmacs.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.common.gmacs.parse.contact.GmacsUser;
import com.common.gmacs.parse.message.GmacsUserInfo;
import com.common.gmacs.utils.GLog;
import com.common.gmacs.utils.GmacsEnvi;
import com.dortefen.wchat.api.Client;
import com.dortefen.wchat.api.Define;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK entry point: starts the engine, keeps the logged-in user, logs in and out and tells the
 * connect listeners about the session.
 */
public class ClientManager {

    private static final String TAG = ClientManager.class.getSimpleName();
    private static final String SDK_VERSION_NAME = "1.0.0";

    private static volatile ClientManager instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Handler taskHandler;

    public interface CallBack {
        void done(int errorCode, String errorMessage);
    }

    public interface ConnectListener {
        void connectStatusChanged(int status);

        void connectionTokenInvalid(String errorMessage);
    }

    private final List<ConnectListener> connectListeners = new ArrayList<>();
    private GmacsUserInfo gmacsUserInfo;
    private boolean loggedIn;
    private long loginTimeStamp;

    private ClientManager() {
        Client.setSessionCallback(new Client.SessionCallback() {
            @Override
            public void connectStatusChanged(final int status) {
                loggedIn = status == Client.STATUS_CONNECTED;
                post(new Runnable() {
                    @Override
                    public void run() {
                        for (ConnectListener listener : new ArrayList<>(connectListeners)) {
                            listener.connectStatusChanged(status);
                        }
                    }
                });
            }

            @Override
            public void tokenInvalid(final String message) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        for (ConnectListener listener : new ArrayList<>(connectListeners)) {
                            listener.connectionTokenInvalid(message);
                        }
                    }
                });
            }
        });
    }

    public static ClientManager getInstance() {
        if (instance == null) {
            synchronized (ClientManager.class) {
                if (instance == null) {
                    instance = new ClientManager();
                }
            }
        }
        return instance;
    }

    /** Result hand-off on the main thread. */
    public static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** Work on the SDK's own thread. */
    public static synchronized void postTask(Runnable runnable) {
        if (taskHandler == null) {
            HandlerThread thread = new HandlerThread("GmacsTask");
            thread.start();
            taskHandler = new Handler(thread.getLooper());
        }
        taskHandler.post(runnable);
    }

    public void init(Context context, String clientType, String versionName, String appId, Boolean isCloseLog) {
        GmacsEnvi.init(context);
        GLog.d(TAG, "init " + clientType + " " + versionName + " " + appId);
        MessageManager.getInstance();
    }

    public void setGmacsUserInfo(GmacsUserInfo userInfo) {
        gmacsUserInfo = userInfo;
        if (userInfo != null) {
            GmacsUser.getInstance().set(userInfo.userId, userInfo.userSource);
        }
    }

    public GmacsUserInfo getGmacsUserInfo() {
        return gmacsUserInfo;
    }

    public void loginAsync(String userId, int userSource, String deviceId, String token, final CallBack callBack) {
        // the user's name and avatar, as the app set them, go to the server with the login
        GmacsUserInfo me = gmacsUserInfo != null && TextUtils.equals(userId, gmacsUserInfo.userId) ? gmacsUserInfo : new GmacsUserInfo();
        Define.ErrorInfo error = Client.login(userId, userSource, deviceId, token, me.userName, me.avatar);
        if (error.getErrorCode() == 0) {
            loggedIn = true;
            loginTimeStamp = System.currentTimeMillis();
            GmacsUser.getInstance().set(userId, userSource);
        }
        final Define.ErrorInfo result = error;
        post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.done(result.getErrorCode(), result.getErrorMessage());
                }
            }
        });
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public long getLoginTimeStamp() {
        return loginTimeStamp;
    }

    public String getSDKVersionName() {
        return SDK_VERSION_NAME;
    }

    /** 0 release, 1 test, 2 integration, 3 pre-release, 4 debug: the server the engine logs in to. */
    public void setServerEnvi(int envi) {
        GLog.d(TAG, "setServerEnvi " + envi);
        Client.setServerEnvi(envi);
    }

    /** 1 lets several talks be active at once. */
    public void setExtendAbility(long ability) {
        RecentTalkManager.getInstance().multiActive = (ability & 1) != 0;
    }

    public void regConnectListener(ConnectListener listener) {
        if (!connectListeners.contains(listener)) {
            connectListeners.add(listener);
        }
    }

    public void unRegConnectListener(ConnectListener listener) {
        connectListeners.remove(listener);
    }

    /** Logs out and forgets the user. */
    public void cleanup() {
        Client.logout();
        loggedIn = false;
        gmacsUserInfo = null;
    }
}
