package com.dortefen.certify.http;

/** A bank card or account number: 12 to 19 digits. */
public class BankCardValidator extends InputValidator {
    @Override
    protected boolean check(String value) {
        return value.matches("\\d{12,19}");
    }
}
