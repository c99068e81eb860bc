package com.dortefen.certify.http;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * An 18-character resident ID number: 17 digits, a valid birth date at 7-14 and the ISO 7064
 * MOD 11-2 check character (0-9 or X) last. As a filter it keeps the field to 18 characters.
 */
public class IdCardWatcher extends InputValidator {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK = "10X98765432";

    private final InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(18);

    @Override
    protected boolean check(String value) {
        if (!value.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        int month = Integer.parseInt(value.substring(10, 12));
        int day = Integer.parseInt(value.substring(12, 14));
        if (month < 1 || month > 12 || day < 1 || day > 31) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (value.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECK.charAt(sum % 11) == Character.toUpperCase(value.charAt(17));
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        return lengthFilter.filter(source, start, end, dest, dstart, dend);
    }
}
