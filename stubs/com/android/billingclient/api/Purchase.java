// Stand-in for Google Play's billing client library; the billing service is not rebuilt.
// A purchase that the account owns.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final String productId;
    final String productType;
    private final String orderId;
    private final String purchaseToken;
    private final boolean autoRenewing;
    /**
     * acknowledgePurchase flips this on the object already handed out; the library's Purchase is a
     * fixed snapshot.
     */
    boolean acknowledged;

    Purchase(String productId, String productType, String orderId, String purchaseToken, boolean autoRenewing) {
        this.productId = productId;
        this.productType = productType;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.autoRenewing = autoRenewing;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
