/*
 * Rejects images that are too small, then compresses the image in PicService over a bound AIDL
 * connection. On success the resulting path is handed to the caller on the UI thread, and on
 * failure an error dialog is shown. An ErrorHandler is tied to a GET HttpRequest built for the
 * duration of the work.
 */
package com.dortefen.certify.logic;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.cameraview.h;
import com.dortefen.certify.ICompressInterface;
import com.dortefen.certify.IRemote;
import com.dortefen.certify.PicService;
import com.dortefen.certify.fragment.CertifyFragment;
import com.dortefen.certify.http.HttpRequest;
import com.dortefen.certify.http.ImageUtils;
import com.dortefen.certify.thrid.parsefull.impl.ErrorHandler;

public class ImageCompressor {

    /**
     * Nothing happens if the fragment has no activity. An image whose size gives a b() or a()
     * value below 600 is rejected with a dialog before any service work; for example, values 800
     * and 590 fail.
     */
    public static void compressImage(final CertifyFragment fragment, final String imagePath, final CompressCallback callback){
        final Activity activity = fragment.getActivity();
        if (activity != null){
            h maxImageSize = ImageUtils.getImageSize(imagePath);
            if (maxImageSize.b() < 600 || maxImageSize.a() < 600){
                fragment.showDialog("图片过小，请上传清晰图片");
                return;
            }

            final HttpRequest request = new HttpRequest.RequestBuilder(fragment.getContext())
                    .setUrl("http://certify.example")
                    .setMethod("GET", null).build();
            // The error handler stays registered for this request until the remote onFinish runs
            // or the start call fails.
            final ErrorHandler errorHandler = new ErrorHandler(fragment.getActivity());
            errorHandler.register(request);

            Intent intent = new Intent(fragment.getContext(), PicService.class);
            // Binding through the application context keeps the connection separate from the
            // activity's lifecycle. BIND_AUTO_CREATE starts PicService if it is not already
            // running.
            activity.getApplicationContext().bindService(intent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // Captured so that the remote callback can later unbind this same connection
                    // instance.
                    final ServiceConnection connection = this;
                    IRemote remote = IRemote.Stub.asInterface(service);
                    try {
                        remote.start(imagePath, new ICompressInterface.Stub() {
                            @Override
                            public void onFinish(final boolean success, final String result, final String error) {
                                // onFinish may arrive off the UI thread, so the result, the dialog
                                // and the cleanup are all posted to the UI thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (success) {
                                            callback.onResult(result);
                                        } else {
                                            fragment.showDialog(error);
                                        }

                                        // Cleanup runs after both outcomes, so the handler and the
                                        // binding are released once per started compression.
                                        errorHandler.unregister(request);
                                        activity.getApplicationContext().unbindService(connection);
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        // A failed start call, such as a RemoteException, releases the same
                        // resources immediately and shows the exception text.
                        errorHandler.unregister(request);
                        activity.getApplicationContext().unbindService(connection);
                        fragment.showDialog(e.toString());

                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            }, Context.BIND_AUTO_CREATE);
        }
    }


    /**
     * Called only on success, with the compressed image path. Failures show a dialog instead.
     */
    public interface CompressCallback{
        void onResult(String path);
    }
}
