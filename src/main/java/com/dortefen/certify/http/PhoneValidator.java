package com.dortefen.certify.http;

/** A mobile number: 1 and ten more digits. */
public class PhoneValidator extends InputValidator {
    @Override
    protected boolean check(String value) {
        return value.matches("1\\d{10}");
    }
}
