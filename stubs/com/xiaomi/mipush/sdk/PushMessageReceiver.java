// Stand-in for Xiaomi MiPush's PushMessageReceiver: the broadcasts of MiPushClient reach the
// app's subclass (declared in the manifest) and are handed to its callbacks.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (MiPushClient.ACTION_ERROR.equals(action)) {
            onReceiveRegisterResult(context, (MiPushCommandMessage) intent.getSerializableExtra(MiPushClient.EXTRA_COMMAND));
        } else if (MiPushClient.ACTION_MESSAGE_ARRIVED.equals(action)) {
            onNotificationMessageArrived(context, (MiPushMessage) intent.getSerializableExtra(MiPushClient.EXTRA_MESSAGE));
        } else if (intent.hasExtra(MiPushClient.EXTRA_COMMAND)) {
            MiPushCommandMessage command = (MiPushCommandMessage) intent.getSerializableExtra(MiPushClient.EXTRA_COMMAND);
            if (MiPushClient.COMMAND_REGISTER.equals(command.getCommand())) {
                onReceiveRegisterResult(context, command);
            }
            onCommandResult(context, command);
        } else if (intent.getBooleanExtra(MiPushClient.EXTRA_CLICKED, false)) {
            onNotificationMessageClicked(context, (MiPushMessage) intent.getSerializableExtra(MiPushClient.EXTRA_MESSAGE));
        } else {
            onReceivePassThroughMessage(context, (MiPushMessage) intent.getSerializableExtra(MiPushClient.EXTRA_MESSAGE));
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
