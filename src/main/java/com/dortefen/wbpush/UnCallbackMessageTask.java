/*
 * Replays push messages stored while no listener could take them, then replays stored arrive and
 * click reports, all on a background thread. configure() sets the static listener and context
 * shared with the task and drops the old task, so done() creates and starts a new one.
 * doInBackground() reads stored UnCallBackMessage rows, passes the ones for the current user to
 * listener.onMessageArrive and deletes them. It then reads stored ArriveReportParameter rows,
 * deletes each and passes it to listener.onReportMessage. configure() must come before done();
 * with no listener the task returns -1 without touching the database.
 */
package com.dortefen.wbpush;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dortefen.wbpush.database.DbOperater;
import com.dortefen.wbpush.parameter.ParameterManager;
import com.dortefen.wbpush.parameter.bean.ArriveReportParameter;
import com.dortefen.wbpush.parameter.bean.ArriveReportParameter.OperateType;
import com.dortefen.wbpush.parameter.bean.UnCallBackMessage;
import com.dortefen.wbpush.receiver.ReceiverCallbacks;

import java.util.ArrayList;

/**
 * The Integer result is -1 when there is no listener or a query returns null, and 0 otherwise,
 * even after a caught exception.
 */
public class UnCallbackMessageTask extends AsyncTask<Void,Void,Integer> {

    //定义一个单例模式
    private static UnCallbackMessageTask instance = null;
    private static String TAG = "DispatchUnCallbackMessageTask"; //标记
    private static Context context = null;

    /**
     * Static so that the task, which has no constructor arguments, reads whatever configure() last
     * stored; a null here makes doInBackground() stop at once.
     */
    private static ReceiverCallbacks.MessageListener listener;  //消息回调

    //外部初始化listener,context函数哦
    public static void configure(ReceiverCallbacks.MessageListener pushNewListener, Context ctx){
        listener = pushNewListener;
        context = ctx;
        instance = null;
    }


    /**
     * Unlike configure(), reset() leaves the instance in place, so a task still pending will, once
     * started by done(), run with a null listener and return -1.
     */
    public static void reset(){

        listener = null;
        context = null;
    }

    /**
     * An AsyncTask instance can run only once, so a finished task is only logged here and a running
     * one is left to finish. configure() clears the instance so the next call creates a fresh task;
     * reset() keeps it.
     */
    public static void done(){
        if (instance == null){   // 懒加载创建实例
            instance = new UnCallbackMessageTask();
        }

        if (instance.getStatus() == AsyncTask.Status.FINISHED){ //返回task的状态
            PushLog.info(TAG,"Instance has been executed");
        }else if (instance.getStatus() == AsyncTask.Status.PENDING){
            instance.execute();
        }
    }


    @Override
    protected Integer doInBackground(Void... unused) {
        if (listener == null){
            return -1;//没有初始化
        }

        try {
            //派发未回调消息:先调用回调方法,再从数据库删除
            ArrayList messages  = (ArrayList) DbOperater.getInstance(context).queryAll(ParameterManager.getInstance().createUnCallBackMessage(new Push.PushMessage(),false,null,null));

            if (messages == null)
            {
                PushLog.info(TAG,"doInBackground no UnCallBackMessage");
                return -1;
            }

            PushLog.info(TAG,"doInBackground UnCallBackMessage size:" + messages.size());

            boolean dispatched = false;// 派发状态标识
            String currentUserID = null;
            if (ParameterManager.getInstance().getUserInfo() != null)
            {
                currentUserID = ParameterManager.getInstance().getUserInfo().getUserid();
            }

            for (int i = 0;i < messages.size();i++)
            {
                UnCallBackMessage msg = (UnCallBackMessage) messages.get(i); //枚举所有message

                // The userid test ignores case: with user "abc" logged in, a row for "ABC" is
                // dispatched. A row with an empty userid is dispatched even when no user is logged
                // in.
                if ((currentUserID != null && currentUserID.equalsIgnoreCase(msg.userid)) || TextUtils.isEmpty(msg.userid))  //消息属于当前用户或未指定用户
                {
                    dispatched = true;
                    PushLog.info(TAG,"doInBackground onMessageArrive UnCallBackMessage to userid:" + msg.userid);

                    String type = ParameterManager.miType;
                    // Without a pushType entry, the type stays miType.
                    if (msg.messageoinfos != null && msg.messageoinfos.get("pushType") != null)  //消息附带信息含pushType时取其值
                    {
                        type = msg.messageoinfos.get("pushType");
                    }
                    listener.onMessageArrive(type, msg.messagetype, msg.messageid, msg.messagecontent, msg.passThrough,msg.messageTitle, msg.messageDesc, false, context,null, null,msg.messageContentType,"");

                    // The row is deleted only after the callback returns; if onMessageArrive
                    // throws, the row stays stored and the catch below ends the whole run.
                    DbOperater.getInstance(context).delete(ParameterManager.getInstance().createUnCallBackMessage(new Push.PushMessage(), PushLog.debugMode, null, null), msg.messageid);  //将dispatch的msg从数据库中删除
                }else
                {
                    PushLog.info(TAG,"doInBackground onMessageArrive UnCallBackMessage currentUserID :" + currentUserID + " msg.userid:" + msg.userid);
                }
            }

            //已登录时派发发给默认用户的消息
            for (int i = 0;i < messages.size();i++)
            {
                UnCallBackMessage msg = (UnCallBackMessage) messages.get(i);

                // Rows under defaultCode are dispatched only when a user is logged in and are not
                // deleted one by one here; the bulk delete below removes them.
                if (currentUserID != null && ParameterManager.defaultCode.equalsIgnoreCase(msg.userid))
                {
                    dispatched = true;
                    PushLog.info(TAG,"doInBackground onMessageArrive UnCallBackMessage to userid:" + msg.userid);

                    String type = ParameterManager.miType;
                    if (msg.messageoinfos != null && msg.messageoinfos.get("pushType") != null)
                    {
                        type = msg.messageoinfos.get("pushType");
                    }
                    listener.onMessageArrive(type, msg.messagetype, msg.messageid, msg.messagecontent, msg.passThrough,msg.messageTitle, msg.messageDesc, false, context,null, null,msg.messageContentType,"");

                }
            }

            // Runs when a user is logged in and either loop dispatched anything, and removes every
            // row stored under defaultCode.
            if (dispatched && currentUserID != null){
                DbOperater.getInstance(context).delete(ParameterManager.getInstance().createUnCallBackMessage(new Push.PushMessage(), false, null, null), ParameterManager.defaultCode);
            }

            // The same list variable now holds report rows; a null result returns -1 even though
            // messages may already have been dispatched above.
            messages = (ArrayList) DbOperater.getInstance(context).queryAll(ParameterManager.getInstance().createArriveReportParameter("",
                    OperateType.ARRIVE,
                    "", context));

            if (messages == null)
            {
                PushLog.info(TAG,"doInBackground no unReportMessages");
                return -1;
            }

            PushLog.info(TAG,"doInBackground unReportMessages size:" + messages.size());

            //枚举未统计回调消息
            for (int i = 0;i < messages.size();i++)
            {
                ArriveReportParameter msg = (ArriveReportParameter) messages.get(i);
                if (!TextUtils.isEmpty(msg.msgid))
                {
                    // Each report row is deleted before its callback runs, so a report whose
                    // callback throws is not retried on a later run.
                    DbOperater.getInstance(context).delete(msg, msg.msgid);

                    // An op of "1" is reported as ARRIVE; any other value, including null, is
                    // reported as CLICK.
                    listener.onReportMessage(msg.msgid,
                            "1".equalsIgnoreCase(msg.op) ? OperateType.ARRIVE : OperateType.CLICK, msg.pushtype, context);
                }else {
                    DbOperater.getInstance(context).deleteWhere(msg, "msgid is null", null);
                }
            }

        }catch (Exception e)
        {
            // Any exception skips every remaining message and report; rows already handled stay
            // deleted and the task still returns 0.
            PushLog.error(TAG,"doInBackground error: " + e.toString());
        }

        return 0;
    }

}
