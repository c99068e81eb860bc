// Stand-in for OPPO push's message service: the app's subclass gets the messages.
package com.coloros.mcssdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void processMessage(Context context, com.coloros.mcssdk.e.b commandMessage) {
    }

    public void processMessage(Context context, com.coloros.mcssdk.e.a appMessage) {
    }

    public void processMessage(Context context, com.coloros.mcssdk.e.d sptDataMessage) {
    }
}
