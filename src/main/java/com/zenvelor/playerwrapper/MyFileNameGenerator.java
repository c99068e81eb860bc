package com.zenvelor.playerwrapper;

import android.net.Uri;

import com.zenvelor.videocache.file.FileNameGenerator;

import java.util.UUID;

public class MyFileNameGenerator implements FileNameGenerator {

    @Override
    public String generate(String url) {
        // A url without a videoId parameter is named by the md5 of the whole url, so each such url has its own file.
        String videoId = Uri.parse(url).getQueryParameter("videoId");
        if (videoId == null) {
            videoId = UUID.nameUUIDFromBytes(url.getBytes()).toString();
        }
        return videoId+".mp4";
    }
}
