/*
 * Hosts one page of the web app. onCreateView builds the WebView, a PluginManager bound to the
 * activity's Engine, and a JsBridge, then loads the "url" argument as resolved by Engine.getUrl.
 * Lifecycle steps are forwarded to plugins as events, and startPage stacks a new WebFragment for
 * another URL.
 */
package com.dortefen.xxzl.common.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dortefen.xxzl.common.KolkieActivity;
import com.dortefen.xxzl.common.R;
import com.dortefen.xxzl.common.kolkie.JsBridge;
import com.dortefen.xxzl.common.kolkie.PageInterface;
import com.dortefen.xxzl.common.kolkie.PluginManager;
import com.dortefen.xxzl.common.kolkie.plugin.KolkieCore;
import com.dortefen.xxzl.common.utils.LogWritter;

public class WebFragment extends BaseFragment implements PageInterface {

    private WebView webView;
    private PluginManager pluginManager;
    private JsBridge bridge;

    public void loadUrl(final String url)
    {
        LogWritter.d("url", url);
        // WebView calls must run on the UI thread, and loadUrl may be called from other threads.
        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                webView.loadUrl(url);
            }
        });
        LogWritter.d("url", "load workspace");
    }
    
    @Override
    public boolean canGoBack() {
        // Back is handled here only if the core plugin exists and its onBack returns true.
        KolkieCore core = pluginManager.getKolkieCore();
        return core !=null && core.onBack();
    }

    @Override
    public JsBridge getBridgeEngine() {
        return bridge;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the two codes are forwarded, e.g. {"requestCode":3,"resultCode":-1}; the intent
        // data is not.
        pluginManager.sendEvent("onActivityResult",
                String.format("{\"requestCode\":%d,\"resultCode\":%d}", requestCode, resultCode));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogWritter.d("url", "onCreateView");
        View view= inflater.inflate(R.layout.xa_web, container, false);
        webView = (WebView) view.findViewById(R.id.xa_web);
        pluginManager = new PluginManager(((KolkieActivity)getActivity()).getEngine(),this);
        bridge = new JsBridge(pluginManager);
        bridge.attachWebView(webView);

        // A restored fragment skips this initial load.
        if(savedInstanceState == null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                String url = bundle.getString("url");
                webView.loadUrl(((KolkieActivity)getActivity()).getEngine().getUrl(url));
            }
        }
        return view;
    }
    
    @Override
    public void onDestroy() {
        // Plugins are notified before the bridge destroys the WebView.
        pluginManager.sendEvent("onDestroy",null);
        super.onDestroy();
        bridge.destroy();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        pluginManager.sendEvent("onPause",null);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        LogWritter.d("url", "onResume");
        pluginManager.sendEvent("onResume",null);
    }

    @Override
    public void startPage(String url) {
        WebFragment fragment = new WebFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url",url);
        // The timestamp tag makes each page unique, so showFragment never skips it as a duplicate,
        // and each page gets its own back-stack entry.
        showFragment(fragment,"web"+System.currentTimeMillis(),bundle);
    }
}
