package com.zenvelor.playerwrapper;

import android.net.Uri;

import com.zenvelor.videocache.file.FileNameGenerator;

public class MyFileNameGenerator implements FileNameGenerator {

    @Override
    public String generate(String url) {
        // A url without a videoId parameter becomes "null.mp4", so all such urls map to one file.
        String videoId = Uri.parse(url).getQueryParameter("videoId");
        return videoId+".mp4";
    }
}
