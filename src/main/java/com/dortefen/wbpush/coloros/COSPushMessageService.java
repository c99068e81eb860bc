/*
 * Receives messages from PushService through three overloads, one each for the b, a and d message
 * types. Each overload first hands the message to the superclass handler and then writes the
 * message's toString form to PushLog under this class's simple name.
 */
package com.dortefen.wbpush.coloros;

import android.content.Context;

import com.coloros.mcssdk.PushService;
import com.coloros.mcssdk.e.b;
import com.coloros.mcssdk.e.d;
import com.dortefen.wbpush.PushLog;

public class COSPushMessageService extends PushService {

    @Override
    public void processMessage(Context context, b commandMessage) {
        super.processMessage(context, commandMessage);
        String messageStr = commandMessage.toString();
        PushLog.info(COSPushMessageService.class.getSimpleName(), "Receive CommandMessage" + messageStr);
    }

    @Override
    public void processMessage(Context context, com.coloros.mcssdk.e.a appMessage) {
        super.processMessage(context, appMessage);
        appMessage.getContent();
        String messageStr = appMessage.toString();
        PushLog.info(COSPushMessageService.class.getSimpleName(), "Receive AppMessage" +messageStr);
    }

    @Override
    public void processMessage(Context context, d spt) {
        // Unlike the other two overloads, this one passes the application context, not the context
        // it received, to the superclass.
        super.processMessage(context.getApplicationContext(), spt);
        spt.getContent();
        String messageStr = spt.toString();
        PushLog.info(COSPushMessageService.class.getSimpleName(), "Receive SptDataMessage：" + messageStr);
    }
}
