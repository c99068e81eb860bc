package com.dortefen.certify.http;

import android.text.Spanned;

/**
 * A company's registration number or credit code: 15 to 18 letters or digits. As a filter it lets
 * only letters and digits in, at most 18.
 */
public class AlphaNumFilter extends InputValidator {

    private static final int MAX = 18;

    @Override
    protected boolean check(String value) {
        return value.matches("[0-9A-Za-z]{15," + MAX + "}");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c < 128 && Character.isLetterOrDigit(c)) {
                kept.append(c);
            }
        }
        int room = MAX - (dest.length() - (dend - dstart));
        if (kept.length() > room) {
            kept.setLength(Math.max(room, 0));
        } else if (kept.length() == end - start) {
            return null;
        }
        return kept;
    }
}
