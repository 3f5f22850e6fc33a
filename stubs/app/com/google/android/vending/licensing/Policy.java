/*
 * Stand-in for com.google.android.vending.licensing.Policy of the store's License Verification
 * Library (LVL), which is not served as a Maven artifact.
 */
package com.google.android.vending.licensing;

/**
 * Decides from the store's answers whether the app may be used.
 */
public interface Policy {

    /** The store says the user has paid for the app. */
    int LICENSED = 0x0100;

    /** The store says the user has not paid for the app. */
    int NOT_LICENSED = 0x0231;

    /** The store could not be asked (no connection, no store answer). */
    int RETRY = 0x0123;

    void processServerResponse(int response);

    boolean allowAccess();
}
