/*
 * Callbacks the presenter uses to deliver loaded media or errors and to reach its activity.
 */
package com.rentafen.video;

import android.app.Activity;

import java.util.ArrayList;

/**
 *
 * 文件选择委托接口
 */
public interface IMediaSelectorView {
    void onLoadedFileList(ArrayList<? extends FileInfo> fileInfos);

    void onError(int code, String msg);

    Activity getActivity();
}
