/*
 * Bridges a certification SDK to React Native JavaScript: one method initializes the device-id SDK
 * with a chat id, another configures the certify SDK and starts its flow on the current activity,
 * and sendEvent pushes named events back to JavaScript.
 */
package com.rentafen.ISDCertification;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.dortefen.certify.CertifyApp;
import com.dortefen.xxzl.deviceid.DeviceIdSDK;

public class ISDCertificationWLK extends ReactContextBaseJavaModule {

    private final ReactApplicationContext appContext;
    /**
     * Reassigned by every constructor call, so it points at the most recently created module.
     */
    public static ISDCertificationWLK instance = null;

    public ISDCertificationWLK(ReactApplicationContext reactContext) {
        super(reactContext);
        this.appContext = reactContext;
        instance = this;
    }

    public void sendEvent(String eventName, Object params)
    {
        // Emits through the JavaScript device event emitter, where listeners subscribe by
        // eventName.
        appContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }


    @Override
    public String getName() {
        return "ISDCertificationWLK";
    }


    /**
     * 初始化认证SDK的DeviceId
     */
    @ReactMethod
    public void ISDCertificationDeviceId(String chatId) {
        DeviceIdSDK.init(this.appContext, "YOUR_APP_ID", chatId);
    }

    /**
     * 开始进行认证
     */
    @ReactMethod
    public void startISDCertification(String url, String chatId) {

        CertifyApp.getInstance().config("YOUR_APP_ID", chatId, chatId);
        CertifyApp.startCertify(appContext.getCurrentActivity(), "-4", url, null);

    }
}
