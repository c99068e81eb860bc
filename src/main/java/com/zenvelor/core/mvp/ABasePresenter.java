package com.zenvelor.core.mvp;

import android.os.Bundle;

/**
 * 界面的Presenter基类。
 */
public abstract class ABasePresenter<VIEW> {
    protected VIEW mView;

    public void attachView(VIEW view) {
        mView = view;
    }

    public void detachView() {
        mView = null;
    }

    public abstract void onCreate(Bundle savedInstanceState);

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onDestroy();
}
