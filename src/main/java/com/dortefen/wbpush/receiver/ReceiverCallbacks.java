package com.dortefen.wbpush.receiver;

import android.content.Context;

import com.dortefen.wbpush.Push;
import com.dortefen.wbpush.parameter.bean.ArriveReportParameter;

/**
 * Where the vendor receivers and the replay of kept messages hand a message and its reports.
 */
public class ReceiverCallbacks {
    public interface MessageListener {
        void onMessageArrive(String pushType, Push.MessageType type, String messageId, String content,
                             boolean passThrough, String title, String description, boolean fromVendor,
                             Context context, String webUri, String intentUri, int contentType, String appId);

        void onReportMessage(String messageId, ArriveReportParameter.OperateType operateType, String pushType,
                             Context context);
    }
}
