// Stand-in for an OPPO push message, under the name the code uses.
package com.coloros.mcssdk.e;

public class b {
    private final String content;

    public b(String content) {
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
