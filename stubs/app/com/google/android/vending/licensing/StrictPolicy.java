/*
 * Stand-in for com.google.android.vending.licensing.StrictPolicy of the store's License
 * Verification Library (LVL), which is not served as a Maven artifact.
 */
package com.google.android.vending.licensing;

/**
 * Allows access only while the store's last answer was LICENSED; nothing is cached on the device.
 */
public class StrictPolicy implements Policy {

    private int lastResponse = RETRY;

    @Override
    public void processServerResponse(int response) {
        lastResponse = response;
    }

    @Override
    public boolean allowAccess() {
        return lastResponse == LICENSED;
    }
}
