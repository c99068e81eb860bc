/*
 * Immutable pair of a soj string and a string array, both set once in the constructor; getData
 * returns that same array reference, not a copy.
 */
package com.android.gmacs.event;

public class SendSojEvent {

    private final String soj;
    private final String[] data;

    public SendSojEvent(String soj, String[] data) {
        this.soj = soj;
        this.data = data;
    }

    public String getSoj() {
        return soj;
    }

    public String[] getData() {
        return data;
    }
}
