/*
 * Fetches a newer APK over WiFi with the system DownloadManager into the public Downloads folder
 * and reports the outcome to a React Native promise, then launches the installer once the file's
 * package name and signature match the running app. setVersionData is the entry point: it rejects,
 * resolves at once, or calls startDownloadApk and keeps the promise in mPromise. startDownloadApk
 * registers CompleteReceiver and subscribes this object to EventBus; a successful completion posts
 * a MessageEvent that onEvent turns into a resolve, while a failed one rejects directly. apkName,
 * set by getFileNameFromUrl, is the file name behind every path the class builds, and
 * unregisterReceiver undoes both registrations.
 */
package com.rentafen.weiliaoke;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.rentafen.utils.HttpUtils;
import com.facebook.react.bridge.Promise;
import com.reactnativenavigation.NavigationApplication;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AutoUpdate {

    /**
     * Set by the constructor to the most recently created updater; other classes reach it only
     * through this field.
     */
    public static AutoUpdate instance = null;

    static String TAG = "AutoUpdate";
    private Handler mHandler = null;
    private Promise mPromise = null;
    String apkName = "";
    Context ctx;
    private long downloadId;
    private CompleteReceiver completeReceiver;
    private HashMap versionData; 

    public AutoUpdate() {
        instance = this;
        ctx = NavigationApplication.instance.getApplicationContext();
    }

    public void startDownloadApk(String apkUrl) {
        Log.d(TAG, "startDownloadApk: " + apkUrl);
        // getFileNameFromUrl also stores the name in apkName, which checkAPKExists,
        // removeDownloadAPK and installNewApp later read.
        apkName = getFileNameFromUrl(apkUrl);
        if(apkName.equals("")) {
            Log.i(TAG, "startDownloadApk: 获取文件名失败！  " + apkUrl);
            return;
        }
        DownloadManager downloadManager = (DownloadManager)  HttpUtils.getSystemService(ctx,Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request=new DownloadManager.Request(Uri.parse(apkUrl));
        // Saves as Downloads/<apkName>, the same path the existence check, the cleanup and
        // installNewApp build.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,apkName);
        // 下载过程中和下载完成后通知栏不显示下载信息
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        // 只允许在WiFi连接状态下下载
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        //将任务加入下载队列，返回值是下载ID
        downloadId=downloadManager.enqueue(request);

        // 建立一个接受器准备接收下载完成的消息,下载完成对当前下载的downloadId进行判断
        completeReceiver = new CompleteReceiver();
        // The broadcast fires for every finished download on the device, so CompleteReceiver
        // compares ids before acting.
        ctx.registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // 注册通知
        Log.d(TAG, "AutoUpdate: EventBus register");
        // unregisterReceiver removes both this subscription and the receiver registered above.
        EventBus.getDefault().register(this);
    }

    /**
     * Takes the trailing run of non-slash characters: a URL ending in /dl/app-1.2.apk yields
     * "app-1.2.apk". When nothing matches, as for a URL ending in "/", apkName keeps its previous
     * value and that is returned, which is "" on a fresh instance.
     */
    public String getFileNameFromUrl(String url){
           String regex = "[^/]+$";//匹配最后一个 "/" 之后所有字符(不为 "/") ，到结尾
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(url);
        if(m.find()){
               apkName = m.group(0);
        }
        return apkName;
    }

    /**
     * Posted by CompleteReceiver after a successful download; the only name sent is
     * "download_apk_complete", and onEvent just logs it.
     */
    public class MessageEvent {
        public final String name;

        public MessageEvent(String name) {
            this.name = name;
        }
    }

    /** ============================= EventBus Start =============================*/
    @Subscribe
    public void onEvent(MessageEvent message) {
        // EventBus calls this on the posting thread, here the receiver's; it resolves with "{}",
        // the same value as the already-downloaded case, and does nothing when no promise was
        // stored.
        Log.d(TAG, "onEvent: " + message.name);
        if(mPromise!=null) {
            mPromise.resolve("{}");
        }
    }
    /** ============================= EventBus end =============================*/


    public void setVersionData(HashMap vData, Promise promise){
        // Expects "download_url" as a String and "hasNew" as a Boolean; a missing hasNew unboxes
        // null and throws at the if below.
        this.versionData=vData;
        String download_url = (String)versionData.get("download_url");
        Boolean hasNew = (Boolean) versionData.get("hasNew");
        // Derived before branching so both the cleanup and the existence check look at this
        // version's file name.
        apkName = getFileNameFromUrl(download_url);
        if(!hasNew){
            // No update: a leftover APK of that name is deleted and the caller gets code 201.
            if(checkAPKExists()){
                removeDownloadAPK();
            }   
            promise.reject("201", "no app version update!");
            return;
        }else{
            // 检查已下载文件是否存在
            if(checkAPKExists()){
                // An existing file counts as downloaded; installNewApp still checks its package
                // and signature before use.
                promise.resolve("{}");
                return;
            }
            // 0 means no active network, which equals ConnectivityManager.TYPE_MOBILE, so being
            // offline is reported like mobile data in the 202 message.
            int currentNT = getCurrentNetWork();
            Log.d(TAG, "setVersionData: getCurrentNetWork --- " + currentNT);
            // 仅在WiFi下下载，下载完成后通过promise回调
            if(currentNT == ConnectivityManager.TYPE_WIFI) {
                startDownloadApk(download_url);
                // Kept only on this path; CompleteReceiver and onEvent settle it when the download
                // ends.
                this.mPromise = promise;
            }else{
                promise.reject("202", "current network is " + currentNT + "!");
            }
        }
    }

    /**
     * The boolean from delete is ignored, so a missing file is not an error.
     */
    private void removeDownloadAPK(){
        File apkFile = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS + "/" + this.apkName
        );
        apkFile.delete();
    }

    public boolean checkAPKExists(){
        boolean flag = false;
         Log.d(TAG, "checkAPKExists: ");
        try{
            File apkFile = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS + "/" + this.apkName
            );
            if(apkFile.exists()){
                flag = true;
            }    
        }catch(Exception e){
            
        }
        
        return flag;
    }



    public void installNewApp(){
        Log.d(TAG, "installNewApp: installApk prepare !");
        
        Log.d(TAG, "installNewApp: installApk goto install page !");
        File apkFile = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS + "/" + this.apkName
        );
        // A mismatched or unreadable archive is deleted rather than offered to the installer, so a
        // later setVersionData on WiFi downloads it again.
        if (!matchesInstalledPackage(apkFile)) {
            Log.i(TAG, "installNewApp: package or signature does not match, discarding " + apkFile.toString());
            apkFile.delete();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d(TAG, "installNewApp: " + ctx.getPackageName() + " " + apkFile.toString() );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            Uri apkUri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", apkFile);
            // Lets the installer read the content URI without storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Log.d(TAG, "installNewApp: " + apkUri.toString());
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {

            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        ctx.startActivity(intent);
    }

    // 校验安装包的包名和签名与当前应用一致
    private boolean matchesInstalledPackage(File apkFile) {
        // Rejects an archive that cannot be parsed, carries no signatures or names another
        // package; otherwise compares the installed signature array with the archive's element by
        // element, in order. Any exception returns false.
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !ctx.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    //取消下载完成监听和EventBus注册
    public void unregisterReceiver() {
        // The null check lets repeated calls skip the receiver, since unregistering one that is
        // not registered throws IllegalArgumentException.
        if (completeReceiver != null) {
            ctx.unregisterReceiver(completeReceiver);
            completeReceiver = null;
        }
        Log.d(TAG, "AutoUpdate: EventBus unregister");
        EventBus.getDefault().unregister(this);
    }



    class CompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);
            // A download that ended without success rejects the promise instead.
            if (downloadId == completeDownloadId && isDownloadSuccessful(context, completeDownloadId)) {
                Log.d(TAG, "onReceive:  download complete!");
                // Success is routed through EventBus to onEvent, which resolves mPromise.
                EventBus.getDefault().post(new MessageEvent("download_apk_complete"));
            } else if (downloadId == completeDownloadId && mPromise != null) {
                mPromise.reject("203", "download failed!");
            }
        }
    }

    // 查询下载任务是否成功完成
    private boolean isDownloadSuccessful(Context context, long id) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Looks up this one download; a null cursor or an empty one, as after the download was
        // removed, counts as failure, and the cursor is closed in the finally block.
        Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
        if (c == null) {
            return false;
        }
        try {
            return c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
        } finally {
            c.close();
        }
    }

    public int getCurrentNetWork(){
        Log.d(TAG, "checkCurrentNetWork: ");
        int netType=0;
        ConnectivityManager manager=(ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo=manager.getActiveNetworkInfo();

        if(networkInfo!=null){
            netType=networkInfo.getType();
            
        }
        //netType的数值代表的网络连接类型，NetworkInfo.TYPE_WIFI代表WIFI；NetworkInfo.TYPE_MOBILE代表移动流量
        return netType;
    }


}
