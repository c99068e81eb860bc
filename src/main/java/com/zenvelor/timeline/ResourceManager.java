package com.zenvelor.timeline;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 按Json中的资源id（如"#1"）登记媒体文件。
 */
public class ResourceManager {
    private static final ResourceManager instance = new ResourceManager();

    private final ConcurrentHashMap<String, StageResource> resources = new ConcurrentHashMap<>();

    public static ResourceManager getInstance() {
        return instance;
    }

    public void registerVideo(String id, String path) {
        register(id, "video", path);
    }

    public void registerImage(String id, String path) {
        register(id, "image", path);
    }

    private void register(String id, String type, String path) {
        StageResource resource = new StageResource();
        resource.id = id;
        resource.type = type;
        resource.path = path;
        resources.put(id, resource);
    }

    public StageResource getResource(String id) {
        return id == null ? null : resources.get(id);
    }
}
