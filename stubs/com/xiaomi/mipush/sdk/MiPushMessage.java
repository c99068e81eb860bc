// Stand-in for Xiaomi MiPush's message: what the vendor hands the app's receiver.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
    private final String messageId;
    private final String content;
    private final String title;
    private final String description;
    private String topic;
    private String alias;

    public MiPushMessage(String messageId, String content, String title, String description) {
        this.messageId = messageId;
        this.content = content;
        this.title = title;
        this.description = description;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getTopic() {
        return topic;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public String toString() {
        return "messageId={" + messageId + "},title={" + title + "},description={" + description
                + "},content={" + content + "}";
    }
}
