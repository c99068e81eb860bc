package com.rentafen.mobile.pushclient.socket;

/**
 * Keys of the push broadcast that WeiLiaoReceiver reads: the body extra and the fields of its JSON.
 */
public class SocketConsts {

	public static final String BROADCAST_COLUMN_BODY = "body";

	public static final String BROADCAST_COLUMN_BODY_TITLE = "title";

	public static final String BROADCAST_COLUMN_BODY_CONTENT = "content";
}
