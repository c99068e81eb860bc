/*
 * Sets up the React Native application process: onCreate registers a foreground/background
 * listener and activity callbacks around super.onCreate, then starts crash reporting, records the
 * singleton, and initialises the chat, push, upload, video and certification SDKs before creating
 * the AutoUpdate instance, reachable only through AutoUpdate.instance. Chat SDK and map setup run
 * only in the main process, found by matching the process name to the package name. Activity
 * callbacks forward certification results to JavaScript and tear down the updater when the
 * navigation activity is destroyed. Static helpers detect whether the app is on top, update the
 * launcher badge and hand out one lazily built video cache proxy.
 */
package com.rentafen.weiliaoke;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.BV.LinearGradient.LinearGradientPackage;
import com.android.gmacs.emoji.EmojiManager;
import com.android.gmacs.emoji.FaceConversionUtil;
import com.android.gmacs.logic.MessageLogic;
import com.android.gmacs.msg.MessageNotifyHelper;
import com.android.gmacs.utils.GmacsUiUtil;
import com.rentafen.ISDCertification.ISDCertificationWLK;
import com.rentafen.ISDCertification.ISDCertificationWLKPackage;
import com.rentafen.chat.view.WeiliaokeChatActivity;
import com.rentafen.chat.view.WeiliaokeWebViewActivity;
import com.rentafen.utils.AppFrontBackHelper;
import com.rentafen.utils.StorageShared;
import com.rentafen.video.RNVideoPackage;
import com.rentafen.video.UploadPackage;
import com.rentafen.wimsdk.WImSdkPackage;
import com.baidu.mapapi.SDKInitializer;
import com.burnweb.rnwebview.RNWebViewPackage;
import com.common.gmacs.core.ClientManager;
import com.dieam.reactnativepushnotification.ReactNativePushNotificationPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.soloader.SoLoader;
import com.horcrux.svg.SvgPackage;
import com.imagepicker.ImagePickerPackage;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.microsoft.codepush.react.CodePush;
import com.reactlibrary.RNSyanImagePickerPackage;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.controllers.ActivityCallbacks;
import com.reactnativenavigation.controllers.NavigationActivity;
import com.rnfs.RNFSPackage;
import com.tencent.bugly.crashreport.CrashReport;
import com.theweflex.react.WeChatPackage;
import com.zenvelor.action.ActionGeneratorRegister;
import com.zenvelor.codec.CodecGeneratorRegister;
import com.zenvelor.timeline.TimelineGeneratorRegister;
import com.zenvelor.videocache.HttpProxyCacheServer;
import com.dortefen.certify.CertifyApp;
import com.dortefen.certify.ErrorCode;
import com.dortefen.wbpush.Push;
import com.dortefen.wos.WUploadManager;
import com.xiaomi.mipush.sdk.PushConfiguration;
import com.zmxv.RNSound.RNSoundPackage;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class MainApplication extends NavigationApplication {

    private static final String TAG = "MainApplication";

    private static MainApplication _instance = null;
    private String appName;

    public static MainApplication getInstance(){
        return _instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate so classes in secondary dex files can load on devices without
        // native multidex support.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        setAppStateLisenter();
        super.onCreate();
        setActivityCallBack();
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        // getInstance and get return null until this assignment.
        _instance = this;
        SoLoader.init(this, false);
        /**
         * Init GMACS
         */
        try {
             // A failure here is logged and the remaining SDK setup still runs.
             initSDKWith("weiliaoke","app","YOUR_GMACS_APP_ID",false);
        } catch (Exception e) {
             Log.e("VersionInfo", "Exception", e);
        }

        PushConfiguration pushConfiguration =new PushConfiguration();
        // HMS push is switched on in the configuration handed to Push before push initialisation.
        pushConfiguration.setOpenHmsPush(true);
        Push.getInstance().setMiPushConfiguration(pushConfiguration);
        WubaPushManager.getInstance().initPush(this);

         //初始化上传sdk
         WUploadManager.get();
         WUploadManager.setOpenLog(false);
         WUploadManager.get().init(this, true);
         Badge.getInstance().setContext(getApplicationContext());

         //初始化影集sdk 编辑SDK 代码开关，请在Application 中执行一次
         CodecGeneratorRegister.register();
         // 初始化 影集 特效SDK 代码信息开关，请在Application中执行一次
         ActionGeneratorRegister.register();
         TimelineGeneratorRegister.register();


        CertifyApp.getInstance().init("YOUR_CERTIFY_APP_ID");

        //创建更新实例
        new AutoUpdate();
    }

    private void setAppStateLisenter() {
        // Both callbacks send "NATIVE.APP_STATUS_CHANGE" to JavaScript with "active" or
        // "background", but only when WeiLiaoKe.instance exists and its React context has an
        // active catalyst instance; otherwise the change is dropped, not queued.
        AppFrontBackHelper helper = new AppFrontBackHelper();
        helper.register(MainApplication.this,new AppFrontBackHelper.OnAppStatusListener(){
            @Override
            public void onFront() {
                Log.d(TAG, "onFront: ");
                if(WeiLiaoKe.instance != null) {
                    if(WeiLiaoKe.instance.getReactContext().hasActiveCatalystInstance()){
                        WeiLiaoKe.instance.getReactContext()
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("NATIVE.APP_STATUS_CHANGE", "active");
                    }
                }
            }

            @Override
            public void onBack() {
                Log.d(TAG, "onBack: ");
                if(WeiLiaoKe.instance != null) {
                    if(WeiLiaoKe.instance.getReactContext().hasActiveCatalystInstance()){
                        WeiLiaoKe.instance.getReactContext()
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("NATIVE.APP_STATUS_CHANGE", "background");
                    }
                }

            }
        });
    }

    public static MainApplication get() {
        return _instance;
    }

    @Override
    public boolean isDebug() {
        return false;
    }

    @Override
    public String getJSBundleFile(){
        // CodePush returns the latest downloaded bundle when there is one, else the packaged
        // asset, so updates replace the bundled JavaScript.
        return CodePush.getJSBundleFile();
    }

    @Nullable
    @Override
    public List<ReactPackage> createAdditionalReactPackages() {
        // CodePush takes its deployment key and server URL from string resources and runs with
        // debug mode off.
        return Arrays.asList(
            new RNWebViewPackage(),
            new RNSoundPackage(),
            new WImSdkPackage(),
            new CodePush(getResources().getString(R.string.reactNativeCodePush_androidDeploymentKey), getApplicationContext(), false,getResources().getString(R.string.reactNativeCodePush_androidServerUrl) ),
            new ImagePickerPackage(),new ReactNativePushNotificationPackage(),
            new RNDeviceInfo(),new RNSyanImagePickerPackage(),
            new WeiLiaoKePackage(),
            new SvgPackage(),
            new LinearGradientPackage(),
            new ISDCertificationWLKPackage(),
            new RNVideoPackage(),
            new UploadPackage(),
            new LinearGradientPackage(),
            new RNFSPackage(),
            new WeChatPackage()
        );
    }

    public boolean isSuopin() {
        // True when the keyguard service is unavailable or input is restricted by the lock screen.
        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if(mKeyguardManager==null || mKeyguardManager.inKeyguardRestrictedInputMode()) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * 初始化SDK
     * @param appName
     * @param clientType
     * @param appId
     * @throws PackageManager.NameNotFoundException
     */
    public void initSDKWith(String appName, String clientType, String appId, Boolean isCloseLog) throws PackageManager.NameNotFoundException {

        // The version name is read in every process; a missing package info throws
        // NameNotFoundException to the caller.
        Context ctx = getApplicationContext();

        PackageManager pm = ctx.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
        Log.d("MainApplication-version", pi.versionName);
        // Only the main process initialises the chat client, map SDK, emoji parser and the
        // activity class names the chat UI opens; appName is set only here.
        if (isUIProcess()) {
            this.appName = appName;
            ClientManager.getInstance().init(getApplicationContext(), clientType, pi.versionName, appId, isCloseLog);
            MessageLogic.getInstance().setNotifyHelper(new MessageNotifyHelper());
            SDKInitializer.initialize(this);
            GmacsUiUtil.setAppMainClassName(NavigationActivity.class.getName());
            //表情
            EmojiManager.getInstance().setEmojiPaser(new FaceConversionUtil());

            GmacsUiUtil.setBrowserClassName(WeiliaokeWebViewActivity.class.getName());
            GmacsUiUtil.setChatClassName(WeiliaokeChatActivity.class.getName());
        }

    }

    private boolean isUIProcess() {
        // Looks up this pid among running processes; if it is not found processName stays "" and
        // the result is false.
        int pid = android.os.Process.myPid();
        String processName = "";
        ActivityManager mActivityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE); for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses())
        {
            if (appProcess.pid == pid) { processName = appProcess.processName;
                              break;
            }
        }
        String packageName = getApplicationContext().getPackageName();
        // The main process carries the package name; processes declared with their own name in the
        // manifest do not match.
        if (processName.equals(packageName)) { return true;
        } else { return false; }
    }

    public void setActivityCallBack(){
        setActivityCallbacks(new ActivityCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                // Only results with request code 23000 are handled.
                if (requestCode ==23000 ){


                    // data is logged only for ErrorCode.SUCCESS, but the event below is sent for
                    // any result code.
                    if (resultCode == ErrorCode.SUCCESS.getCode()){
                        Log.d("setActivityCallBack", "onActivityResult: " + data.toString());
                    }
                    if (ISDCertificationWLK.instance!= null) {
                        // Passes the raw result code to the module as "ISDCertificationEnd";
                        // nothing is sent when that instance is null.
                        ISDCertificationWLK.instance.sendEvent("ISDCertificationEnd", resultCode);
                    }
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Only the main React Native host going away tears down the updater's receiver and
                // EventBus subscription; other screens closing leave a running download's promise alone.
                if (activity instanceof NavigationActivity && AutoUpdate.instance != null) {
                    AutoUpdate.instance.unregisterReceiver();
                }
            }
        });
    }

    /**
     * 判断当前应用程序处于前台还是后台
     */
    public static boolean isAppCurentScreen(Context context) {
 
        // A null top task, and so a null package name, gives false.
        if (context.getPackageName().equals(getTopRuningTaskPackageName(context))) {
            return true; // 处于前台
        } else {
            return false;//否则处于后台
        }
    }
 
    /**
     * 获取栈顶的包名，也即处于前台的应用程序
     */
     public static String getTopRuningTaskPackageName(Context context) {
        ActivityManager.RunningTaskInfo info = getTopRunningTask(context);
        // Null when there is no running task.
        return info == null ? null : info.topActivity.getPackageName();
    }
 
    /**
     * 获取栈顶的应用程序，也即处于前台的应用程序
     */
    public static ActivityManager.RunningTaskInfo getTopRunningTask(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks only for the top task; null when the app has no task, as when a push starts the process.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    public static void setBadge(Context context, int count) {

        // Without a launcher activity for this package there is no icon to badge, so no broadcast
        // is sent.
        String launcherClassName = getLauncherClassName(context);
        if (launcherClassName == null) {
            return;
        }
        // Launchers that support this action read the count, package and launcher class to pick
        // the icon to update.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);

    }

    /**
     * A push has come in: the badge count that Badge keeps goes up by one.
     */
    public static void pushSetIconNum(Context context) {
        // The stored value is a string: null counts as 0 and "4" becomes 5; a non-numeric value
        // throws NumberFormatException.
        String iconShowNum = StorageShared.getInstance(context).getString("iconShowNum");
        int count = iconShowNum == null ? 0 : Integer.parseInt(iconShowNum);
        Badge.getInstance().setBadgeCount(count + 1);
    }

    public static String getLauncherClassName(Context context) {

        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);

        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Scans every launcher activity on the device and returns the first whose package matches
        // this app's, ignoring case, else null.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                String className = resolveInfo.activityInfo.name;
                Log.v("weiliaoke", "className:" + className);
                return className;
            }
        }
        return null;
    }

    /**
     * Read only by newProxy(File) when the proxy is built.
     */
    private static boolean isCache = true;
    /**
     * One proxy per application object, created by the first getProxy call.
     */
    private HttpProxyCacheServer proxy;
    /**
     * Static so the static newProxy(File) can use it; getProxy sets it before any build.
     */
    private static Context mContext;

    /**
     * The first call builds the proxy cached under <external storage>/VideoCache/ and keeps it on
     * the application; later calls return that one. The application context is stored in static
     * mContext for the builder.
     */
    public static HttpProxyCacheServer getProxy(Context context) {
        mContext = context.getApplicationContext();
        // The cast requires the context's application to be MainApplication.
        MainApplication app = (MainApplication) mContext;
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        filePath = filePath + "/VideoCache/";
        return app.proxy == null ? (app.proxy = newProxy(new File(filePath))) : app.proxy;
    }

    public static void setIsCache(boolean isUserCache) {
        // Only affects the proxy if set before the first getProxy builds it.
        isCache = isUserCache;
    }


    private HttpProxyCacheServer newProxy() {
        // Uses the library defaults, none of the directory, size or timeout settings below.
        return new HttpProxyCacheServer(mContext);
    }

    /**
     * Requires mContext from getProxy. Limits: 1024*1024*1024 bytes is 1 GiB of cache, at most 100
     * files, and a 5000 ms request timeout.
     */
    private static HttpProxyCacheServer newProxy(File file) {
        HttpProxyCacheServer.Builder builder = new HttpProxyCacheServer.Builder(mContext);
        builder.cacheDirectory(file);
        builder.maxCacheSize(1024 * 1024 * 1024);
        builder.maxCacheFilesCount(100);
        builder.requestTimeout(5000);
        builder.needCache(isCache);
        return builder.build();
    }
}
