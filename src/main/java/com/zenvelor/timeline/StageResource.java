package com.zenvelor.timeline;

/**
 * 已登记的媒体资源。
 */
public class StageResource {
    public String id;
    public String type;
    public String path;
}
