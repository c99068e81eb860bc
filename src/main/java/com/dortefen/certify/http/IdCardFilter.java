package com.dortefen.certify.http;

import android.text.InputFilter;
import android.text.Spanned;

/** Lets only digits and X into an ID-number field; a typed x becomes X. */
public class IdCardFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isDigit(c) || c == 'x' || c == 'X') {
                kept.append(Character.toUpperCase(c));
            }
        }
        return kept.length() == end - start && kept.toString().contentEquals(source.subSequence(start, end)) ? null : kept;
    }
}
