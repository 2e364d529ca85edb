/*
 * Gives each test class a Robolectric base that, before every test, empties the recorded native
 * calls, marks native code as present, turns payment off, clears the billing catalogue and owned
 * purchases, and clears the log. Subclasses start MyActivity with launch() and read log text by
 * tag with logged().
 */
package com.LorsaLin.everydayjigsaw;

import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Starts each test with the native side present, an empty store, and no log. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final Context context = RuntimeEnvironment.getApplication();
    /**
     * Refers to the same list object as ShadowStaticCallProxy.calls when the test object is built,
     * so the clear in resetHost also empties this list.
     */
    protected final List<String> nativeCalls = ShadowStaticCallProxy.calls;

    @Before
    public void resetHost() {
        // This state is static and outlives each test, so resetting it here keeps one test's
        // calls, purchases or missing-native flag out of the next.
        ShadowStaticCallProxy.calls.clear();
        ShadowStaticCallProxy.nativeMissing = false;
        ShadowBillingClient.paid = false;
        BillingClient.catalogue.clear();
        BillingClient.ownedPurchases.clear();
        ShadowLog.clear();
    }

    /** Launches MyActivity as the launcher does, through the manifest's launcher intent. */
    protected ActivityController<MyActivity> launch() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MyActivity.class, intent).setup();
    }

    /**
     * Joins each message logged under the tag and ends each with a newline, so messages "a" and
     * "b" give "a\nb\n"; nothing logged gives an empty string.
     */
    protected static String logged(String tag) {
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            all.append(item.msg).append('\n');
        }
        return all.toString();
    }
}
