// Stand-in for an OPPO push message, under the name the code uses.
package com.coloros.mcssdk.e;

public class d {
    private final String content;

    public d(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "content:" + content;
    }
}
