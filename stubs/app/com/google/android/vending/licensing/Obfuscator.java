/*
 * Stand-in for com.google.android.vending.licensing.Obfuscator of the store's License
 * Verification Library (LVL), which is not served as a Maven artifact.
 */
package com.google.android.vending.licensing;

/**
 * Turns values into a form that can only be read back with the same obfuscator, so that values
 * stored on the device cannot be made or changed by hand.
 */
public interface Obfuscator {

    /**
     * @param original the value to hide
     * @param key the name the value is stored under; it is bound into the result
     */
    String obfuscate(String original, String key);

    /**
     * @throws ValidationException when the value was not made by this obfuscator for this key
     */
    String unobfuscate(String obfuscated, String key) throws ValidationException;
}
