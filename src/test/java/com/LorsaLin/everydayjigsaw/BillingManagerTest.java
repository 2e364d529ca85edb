/*
 * Drives BillingManager through a launched MyActivity and checks what it hands to native code:
 * product info strings, purchase results, owned-purchase lists and consume results. Helpers put
 * in-app or subscription products into BillingClient.catalogue before any query, and buy() starts
 * a purchase and returns the last native call it produced. Whether a purchase flow is paid follows
 * ShadowBillingClient.paid, so a test can run an unpaid flow and then a paid one.
 */
package com.LorsaLin.everydayjigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

public class BillingManagerTest extends AppTestBase {

    /**
     * Adds an in-app product whose title is the id in upper case and whose description is "About "
     * plus the id; the price is in millionths, so 990000 is shown as 0.99.
     */
    private static void list(String id, long priceMicros, String currency) {
        BillingClient.catalogue.add(new ProductDetails(id, BillingClient.ProductType.INAPP, id.toUpperCase(), "About " + id,
                new ProductDetails.OneTimePurchaseOfferDetails(priceMicros, currency), null));
    }

    /**
     * Adds a subscription with two offers: a base offer with no id, token "base-token" and 4990000
     * micros, and an "intro" offer at 990000 micros.
     */
    private static void listSubscription(String id) {
        BillingClient.catalogue.add(new ProductDetails(id, BillingClient.ProductType.SUBS, "Monthly", "Every puzzle", null, Arrays.asList(
                new ProductDetails.SubscriptionOfferDetails(null, "base-token", Arrays.asList(new ProductDetails.PricingPhase(4990000, "USD"))),
                new ProductDetails.SubscriptionOfferDetails("intro", "intro-token", Arrays.asList(new ProductDetails.PricingPhase(990000, "USD"))))));
    }

    /**
     * Reads MyActivity's private m_billingManager field by reflection.
     */
    private static BillingManager billingManager(ActivityController<MyActivity> controller) {
        return ReflectionHelpers.getField(controller.get(), "m_billingManager");
    }

    /**
     * Clears the calls first, so the last entry is the result of this purchase; an empty list
     * makes get throw IndexOutOfBoundsException.
     */
    private String buy(String id) {
        nativeCalls.clear();
        BillingManager.makePurchase(id);
        return nativeCalls.get(nativeCalls.size() - 1);
    }

    @Test
    public void launchConnectsAndAsksForOwnedPurchases() {
        ActivityController<MyActivity> controller = launch();

        assertEquals(BillingClient.BillingResponseCode.OK, billingManager(controller).getBillingClientResponseCode());
        String log = logged(MyActivity.LOG_TAG);
        // Launch queries owned purchases both ways; the later test shows true returns
        // subscriptions and false returns in-app products.
        assertTrue(log.contains("BillingManager: retrieveOwnedPurchases(true)"));
        assertTrue(log.contains("BillingManager: retrieveOwnedPurchases(false)"));
    }

    @Test
    public void productsInfoListsTheStoresProductsWithTheirPrices() {
        launch();
        list("a", 990000, "EUR");
        list("b", 1500000, "USD");
        listSubscription("monthly");

        // Ids absent from the catalogue are skipped; each found product becomes
        // id##title##description##price and is followed by &&, so 990000 EUR micros reads 0.99
        // EUR.
        BillingManager.getProductsInfo("a&&missing&&b&&monthly", false);
        BillingManager.getProductsInfo("monthly", true);

        assertEquals("purchasesInfo:a##A##About a##0.99 EUR&&b##B##About b##1.50 USD&&", nativeCalls.get(0));
        assertEquals("purchasesInfo:monthly##Monthly##Every puzzle##4.99 USD&&", nativeCalls.get(1));
        // Reads the private static instance to check that the subscription's base offer token was
        // kept, not the intro offer's.
        assertEquals("base-token", ReflectionHelpers.getField(ReflectionHelpers.getStaticField(BillingManager.class, "m_instance"), "m_subscriptionOfferToken"));
    }

    @Test
    public void anUnpaidPurchaseSendsNothingAndAPaidOneIsAcknowledgedAndCached() {
        launch();
        list("a", 990000, "EUR");
        BillingManager.getProductsInfo("a", false);

        // An unpaid flow reports purchaseDone with an empty payload, and no purchase becomes
        // owned.
        assertEquals("purchaseDone:", buy("a"));
        assertTrue(BillingClient.ownedPurchases.isEmpty());

        ShadowBillingClient.paid = true;
        String done = buy("a");
        Purchase purchase = BillingClient.ownedPurchases.get(0);
        // The paid result and the cached owned list use the same form, id&&orderId&&token.
        String info = "a&&" + purchase.getOrderId() + "&&" + purchase.getPurchaseToken();
        assertEquals("purchaseDone:" + info, done);
        assertTrue(purchase.isAcknowledged());
        assertEquals(info, BillingManager.retrieveOwnedPurchases(false));
        assertTrue(logged("FirebaseAnalytics").contains("purchase_done purchase_id=a"));
    }

    @Test
    public void ownedPurchasesAreRetrievedByTypeAndInAppOnesConsumed() {
        launch();
        list("a", 990000, "EUR");
        list("b", 1500000, "USD");
        listSubscription("monthly");
        ShadowBillingClient.paid = true;
        BillingManager.getProductsInfo("a&&b", false);
        buy("a");
        buy("b");
        BillingManager.getProductsInfo("monthly", true);
        buy("monthly");
        // Index 2 is the third purchase, monthly, which was bought after a and b.
        Purchase monthly = BillingClient.ownedPurchases.get(2);

        assertEquals("monthly&&" + monthly.getOrderId() + "&&" + monthly.getPurchaseToken(), BillingManager.retrieveOwnedPurchases(true));
        nativeCalls.clear();
        BillingManager.consumeOwnedPurchases();

        // There is one consumeDone with an empty payload for each in-app purchase, and only the
        // subscription is left owned.
        assertEquals("[consumeDone:, consumeDone:]", nativeCalls.toString());
        assertEquals(Arrays.asList(monthly), BillingClient.ownedPurchases);
    }

    @Test
    public void destroyingTheActivityEndsTheConnection() {
        ActivityController<MyActivity> controller = launch();
        BillingClient client = ReflectionHelpers.getField(billingManager(controller), "m_billingClient");

        // Runs the activity's teardown in lifecycle order, so the destroy step can close the
        // billing connection.
        controller.pause().stop().destroy();

        assertFalse(client.isReady());
    }
}
