package com.dortefen.xxzl.common.net.request;

import com.dortefen.xxzl.common.net.bean.RequestBean;
import com.dortefen.xxzl.common.net.bean.RequestResult;

public interface BridgeCallback {
	 void onComplete(RequestBean requestBean
			,RequestResult requestResultBean,Object obj);
}
