/*
 * Stand-in for com.google.android.vending.licensing.LicenseCheckerCallback of the store's License
 * Verification Library (LVL), which is not served as a Maven artifact.
 */
package com.google.android.vending.licensing;

/**
 * Receives the answer of LicenseChecker.checkAccess: exactly one of the three methods is called.
 */
public interface LicenseCheckerCallback {

    /** The policy allows access; reason is the store's answer (a Policy code). */
    void allow(int reason);

    /** The policy refuses access; reason is the store's answer (a Policy code). */
    void dontAllow(int reason);

    /** The check itself could not be made, for a reason on the app's side. */
    void applicationError(int errorCode);
}
