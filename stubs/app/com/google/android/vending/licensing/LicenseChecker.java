/*
 * Stand-in for com.google.android.vending.licensing.LicenseChecker of the store's License
 * Verification Library (LVL), which is not served as a Maven artifact. The store's licensing
 * service cannot be reached here, so the store's answer is NOT_LICENSED (unpaid). Only a test may
 * change that answer, through setTestAnswer; the app never calls it.
 */
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Asks the store whether the user has paid for the app and hands the answer, through the policy,
 * to a LicenseCheckerCallback.
 */
public class LicenseChecker {

    private static volatile int testAnswer = Policy.NOT_LICENSED;

    private final Policy policy;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.policy = policy;
    }

    /**
     * For tests only: the answer the store gives from now on. Policy.LICENSED, NOT_LICENSED or
     * RETRY go through the policy; any other value is passed to applicationError as error code.
     */
    public static void setTestAnswer(int answer) {
        testAnswer = answer;
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        int answer = testAnswer;
        if (answer != Policy.LICENSED && answer != Policy.NOT_LICENSED && answer != Policy.RETRY) {
            callback.applicationError(answer);
            return;
        }
        policy.processServerResponse(answer);
        if (policy.allowAccess()) {
            callback.allow(answer);
        } else {
            callback.dontAllow(answer);
        }
    }

    /**
     * Releases the connection to the store's licensing service; the stand-in holds none.
     */
    public synchronized void onDestroy() {
    }
}
