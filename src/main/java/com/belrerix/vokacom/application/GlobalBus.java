/*
 * Lazily creates one Otto Bus on the first request and returns that same instance on every later
 * call.
 */
package com.belrerix.vokacom.application;

import com.squareup.otto.Bus;

public class GlobalBus {
    private static Bus sBus;
    public static Bus getsBus() {
        if (sBus == null) {
            sBus = new Bus();
        }
        return sBus;
    }
}
