/*
 * Robolectric calls onSetupApplicationState as it sets up each test's application; clearing the
 * static instance then makes the next getInstance build a new manager.
 */
package com.rf.otg;

import java.lang.reflect.Field;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Gives each test a new LocalBroadcastManager. Its instance is static, so without this the
 * receivers of earlier tests' applications (RFService, SessionRenewal) would answer this test's
 * broadcasts.
 */
public class FreshBroadcastsPlugin implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // The field is static, so the object argument is null; any reflection failure, such as
            // a missing field, stops setup with IllegalStateException.
            instance.set(null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
