package com.LorsaLin.everydayjigsaw;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Lets a test pay for a purchase flow; the billing stand-in alone never takes payment. */
@Implements(BillingClient.class)
public class ShadowBillingClient {
    static boolean paid = false;

    @Implementation
    protected boolean paymentMade(ProductDetails product) {
        return paid;
    }
}
