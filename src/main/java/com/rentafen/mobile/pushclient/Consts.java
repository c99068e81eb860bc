/*
 * Shared constants for the push client: server hosts, API base URLs, packet status and type
 * strings, intent extra keys, broadcast actions and a time span. All of them are compile-time
 * constants, so Java inlines them into the classes that use them. Changing one means recompiling
 * those classes.
 */
package com.rentafen.mobile.pushclient;

/**
 * 常量定义
 * 
 */
public class Consts {

	public static final String PUSH_VERSION = "1.1";

	// 连接推送服务器使用的域名
	public static final String DEV_ENVIRONMENT_HOST = "10.249.6.28";

	// 连接推送服务器使用的IP
	public static final String DEV_ENVIRONMENT_IP = "10.249.6.28";

	// push服务器地址
	public static final String PUSH_HOST_DEBUG = "192.168.1.24";

	public static final String PUSH_HOST_RELEASE = "push1.company.example";
	public static final String PUSH_HOST_RELEASE_20 = "push20.company.example";
	public static final String PUSH_HOST_PG = "app20-011.i.companydns.example";

	// api服务器地址
	@Deprecated
	public static final String API_HOST_DEV = "http://chatapi.dev.company.example:80";
	public static final String API_HOST_RELEASE = "https://api.company.example";
	/**
	 * Each product's release API host is the release base plus a path segment, so changing
	 * API_HOST_RELEASE moves all three.
	 */
	public static final String API_HOST_HAOZU_RELEASE = API_HOST_RELEASE
			+ "/haozu";
	public static final String API_HOST_JINPU_RELEASE = API_HOST_RELEASE
			+ "/jinpu";

	public static final String API_HOST_WEILIAO_DEBUG = "http://api.company-test.example/weiliao";

	public static final String API_HOST_WEILIAO_RELEASE = API_HOST_RELEASE
			+ "/weiliao";
	public static final String API_HOST_PG = "http://api.company-test.example";

	// push写包头的结果是否成功的标志
	public static final String STATUS_OK = "OK";
	public static final String STATUS_ERROR = "ERROR";

	// 从服务器读取内容的包类型
	public static final String RESULT_INITED = "INITED";
	public static final String RESULT_BYE = "BYE";
	public static final String RESULT_TIMEOUT = "TIMEOUT";
	public static final String RESULT_MSG_SYNC = "MSG_SYNC";
	public static final String RESULT_DUPLICATE_QUIT = "DUPLICATE_QUIT";
	public static final String RESULT_PONG = "PONG";
    public static final String RESULT_QUIT = "QUIT";
    public static final String RESULT_SELF_CLOSE = "SELF_CLOSE";

    public static final String RESULT_QUIT_OVER = "com.rentafen.mobile.pushclient.quit";


    // Broadcast消息常量
	public static final String BROADCAST_BROKER_DELEGATE = "com.rentafen.mobile.pushclient.brokerdelegate";

	// Intent的extras
	public static final String EXTRA_APP_NAME = "app_name";
	/**
	 * Intent extra keys: the sender and the receiver must use the same strings, so renaming one
	 * breaks the handoff.
	 */
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_PARAM = "param";
	public static final String EXTRA_HOST = "host";
	public static final String EXTRA_DEVICE_ID = "device_id";

	// 推送包类型的关键字
	public static final String MSG_TYPE = "msgType";
	public static final String MSG_GUID = "guid";
	public static final String COMM_PARAM = "comm_param";
	public static final String MSG_BODY = "body";

	// 推送包类型的常量
	public static final String MSG_TYPE_WENDA = "qa_new_answer";
	public static final String MSG_TYPE_BROKER_DELEGATE = "broker_delegate";
	public static final String MSG_TYPE_BROKER_SPREAD = "broker_spread";
	public static final String MSG_TYPE_CHAT = "chat";
	public static final String MSG_TYPE_PUSH = "push";
	public static final String MSG_TYPE_DYNAMIC = "dynamic";
	// 新推送的类型
	public static final String MSG_TYPE_LOUPAN_DYNAMIC = "loupan_dynamic";

	// 动态消息接收的action
	public static final String DYNAMIC_UPDATE = "com.rentafen.mobile.pushclient.dynamic";
	/**
	 * This action has a different prefix from DYNAMIC_UPDATE, and actions match by exact string,
	 * so a receiver for one does not get the other.
	 */
	public static final String DYNAMIC_UPDATE_LOUPAN = "com.android.rentafen.app.follow.dynamic.loupan";

	// 是否是开发环境
	public static final boolean IS_DEV_ENVIRONMENT = false;

	// PushService的广播
	public static final String ACTION_STOP = "com.rentafen.mobile.pushservice.stop";

	// 时间常量
	public static final int FIVE_MINUTE = 5 * 60 * 1000;

}
