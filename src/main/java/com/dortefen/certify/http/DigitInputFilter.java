package com.dortefen.certify.http;

import android.text.InputFilter;
import android.text.Spanned;

/** Lets only digits into a field. */
public class DigitInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            if (source.charAt(i) >= '0' && source.charAt(i) <= '9') {
                kept.append(source.charAt(i));
            }
        }
        return kept.length() == end - start ? null : kept;
    }
}
