/*
 * Completion callback that receives the finished HttpTask, its HttpResponse and a result object.
 */
package com.dortefen.xxzl.common.net.request;

import com.dortefen.xxzl.common.net.task.HttpTask;
import com.dortefen.xxzl.common.net.http.HttpResponse;

public interface BridgeCallback {
	 void onComplete(HttpTask requestBean
			,HttpResponse requestResultBean,Object obj);
}
