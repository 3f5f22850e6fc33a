/*
 * Stand-in for com.google.android.vending.licensing.ValidationException of the store's License
 * Verification Library (LVL), which is not served as a Maven artifact.
 */
package com.google.android.vending.licensing;

/**
 * Thrown when an obfuscated value cannot be read back: it was not made by the obfuscator with
 * the same salt, application id, device id and key.
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
