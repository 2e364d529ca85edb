/*
 * Connects the app to the Play billing client to query product details, launch purchases,
 * acknowledge and consume them, and report each outcome to native code through StaticCallProxy as
 * strings delimited by '&&' and '##'. The constructor stores itself in the static m_instance,
 * which every static method reads, so a BillingManager must be constructed before any of them
 * runs. Connection state lives in the static m_bIsServiceConnected, and executeServiceRequest
 * either runs a request at once or reconnects first and runs it from the setup callback.
 * makePurchase looks products up in the list and offer token that getProductsInfo saved, so that
 * query must succeed first. Owned purchases are cached in two strings that share one lock and are
 * refreshed by asynchronous query callbacks.
 */
package com.LorsaLin.everydayjigsaw;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registered as the client's purchase listener, so the results of flows started by makePurchase
 * arrive in onPurchasesUpdated rather than at the launch call.
 */
public class BillingManager implements PurchasesUpdatedListener {

	// Public class access variable
	public static final int	    BILLING_MANAGER_NOT_INITIALIZED = -1;

	// Private class work variables
	private static final String		TAG = "BillingManager: ";
	
	// Private class work object
	private  	static BillingManager m_instance = null;
	
	/**
	 * Static, so setup callbacks of any instance share it: it is set true only by an OK setup
	 * result, set false when the service disconnects, and read by executeServiceRequest.
	 */
	private 	static boolean 			 	m_bIsServiceConnected = false;
	private 	BillingClient m_billingClient = null;
	/**
	 * Stays -1 until the first setup callback, then holds the last setup response code, whether or
	 * not that code was OK.
	 */
	private 	int m_billingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
	/**
	 * Set from each successful getProductsInfo response, which replaces the whole list rather than
	 * merging into it, and searched by makePurchase.
	 */
	private 	List<ProductDetails> m_productDetailsList = null;	

	
	/**
	 * Serves only as the lock object that guards the two owned-purchase strings below.
	 */
	private final String m_ownedPurchasesSync = "";
	/**
	 * Holds records of the form 'productId&&orderId&&purchaseToken' written by purchase and query
	 * callbacks and returned by retrieveOwnedPurchases; it is empty until a purchase is seen.
	 */
	private String m_ownedPurchasesSubscription = "";
	private String m_ownedPurchasesManaged  = "";
	/**
	 * Offer token of a subscription offer that has no offer id, saved by getProductsInfo and
	 * passed by makePurchase for subscription products.
	 */
	private String m_subscriptionOfferToken;

	// Main constructor
	public BillingManager() {
		// Prepare class instance variable
		MyActivity.LogMessage( TAG + "Creating Billing client.");
		// Static methods work on whichever instance was constructed last.
		m_instance = this;
		
		// Instantiate purchase service
		m_billingClient = BillingClient.newBuilder(MyActivity.getInstance()).enablePendingPurchases()
				.setListener(this).build();

		// Connect to Google Play
		MyActivity.LogMessage( TAG + "Starting setup.");
		
		// Runs only if setup succeeds and refreshes both owned-purchase caches; the strings
		// returned here are discarded because the query results arrive later.
		startServiceConnection(new Runnable()
		{
            @Override
            public void run()
            {    
            	// Get what we already own up to this moment 
            	retrieveOwnedPurchases(true); // Get subscription purchases
            	retrieveOwnedPurchases(false); // Get managed in-app purchases
            }
		});
	}


	// Define service connection
	public void startServiceConnection(final Runnable executeOnSuccess) 
	{
		m_billingClient.startConnection(new BillingClientStateListener() 
		{
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				int billingClientResponseCode = billingResult.getResponseCode();
				
				MyActivity.LogMessage(TAG + "Setup finished. Response code: " + billingClientResponseCode);
				
				// On any code other than OK the runnable is dropped and this listener makes no
				// retry.
				if (billingClientResponseCode == BillingClient.BillingResponseCode.OK)
				{
					m_bIsServiceConnected = true;
					
					if (executeOnSuccess != null) 
					{
						executeOnSuccess.run();
					}
				}
				// The code is recorded after executeOnSuccess has returned, so the runnable still
				// sees the previous code through getBillingClientResponseCode.
				BillingManager.this.m_billingClientResponseCode = billingClientResponseCode;
			}
			
			@Override
			public void onBillingServiceDisconnected() 
			{
				// After a disconnect, later requests made through executeServiceRequest reconnect
				// before they run.
				m_bIsServiceConnected = false;
			}
		});
	}
	
	// Get the list of products details
	public static void getProductsInfo(final String skusParam, final boolean isSubscription) 
	{
		MyActivity.LogMessage( TAG + "getProductsInfo() skus = " + skusParam + " isSubscription = " + isSubscription );
		
		// Attempt to retrieve information
		executeServiceRequest(new Runnable() 
        {
            @Override
            public void run()
            {      
            	// Convert string into list of SKUs
            	final String[] arrSkuList = skusParam.split("&&");
        		// Builds one product entry per id split from skusParam, all of the same type; for
        		// example 'a&&b' with isSubscription false gives two INAPP products.
        		List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        		for (String skuItem : arrSkuList) {
        			QueryProductDetailsParams.Product.Builder newProduct = QueryProductDetailsParams.Product.newBuilder();
        			newProduct.setProductId(skuItem);
        			newProduct.setProductType(isSubscription ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP);
        			productList.add(newProduct.build());
        		}
            			
            	QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
            	params.setProductList(productList);
                m_instance.m_billingClient.queryProductDetailsAsync(
                		params.build(), 
                		new ProductDetailsResponseListener() 
                		{
                			public void onProductDetailsResponse(BillingResult billingResult,List<ProductDetails> productDetailsList) 
                			{
                				int billingResultCode = billingResult.getResponseCode();
                				MyActivity.LogMessage( TAG + "getProductsInfo() onProductDetailsResponse billingResultCode = " + billingResultCode );
                				
                				StringBuilder result = new StringBuilder();
                				
                				// Native code is still notified when the query fails, but with an
                				// empty string.
                				if (billingResultCode != BillingClient.BillingResponseCode.OK)
                				{
                					StaticCallProxy.callPurchasesInfoNotification( result.toString() );
                					return;
                				}
                				
                				// Saved for makePurchase, which can only buy products returned by
                				// the latest successful query.
                				m_instance.m_productDetailsList = productDetailsList;
                				// Process the result.
                				for (ProductDetails productDetails : productDetailsList) 
                				{
                					MyActivity.LogMessage( TAG + "getProductsInfo() onProductDetailsResponse productDetails = " + productDetails );
                					
                					String productId = productDetails.getProductId();
                					String title = productDetails.getTitle();
                					String description = productDetails.getDescription();
                					// Stays '0' when the product has neither a one-time offer nor
                					// a subscription offer without an offer id.
                					String cost = "0";
                					// Prices arrive in micros, and Locale.ENGLISH keeps a dot as
                					// the decimal separator, so 1990000 micros in USD becomes
                					// '1.99 USD'.
                					if( productDetails.getOneTimePurchaseOfferDetails()!=null )
                						cost = String.format(Locale.ENGLISH,"%.2f", 
        		        					(double)productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros()/(1000*1000) ) + " " + 
        		        					productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode(); // Converting micros to decimal
                					
                					if(productDetails.getSubscriptionOfferDetails()!=null)
                					{
                						// Only offers with a null offer id are used; if several
                						// match, the last one sets both the saved token and the
                						// cost, which is taken from its first pricing phase.
                						for(ProductDetails.SubscriptionOfferDetails subOfferDetails:productDetails.getSubscriptionOfferDetails())
                						{
                							// Non personalized prices are valid one
                							if(subOfferDetails.getOfferId() == null)
                							{
                								m_instance.m_subscriptionOfferToken = subOfferDetails.getOfferToken();
                								cost = String.format(Locale.ENGLISH,"%.2f", 
            		        							(double)subOfferDetails.getPricingPhases().getPricingPhaseList().
        		        									get(0).getPriceAmountMicros()/(1000*1000) ) + " " +  
        		        									subOfferDetails.getPricingPhases().getPricingPhaseList().
    		        											get(0).getPriceCurrencyCode(); // Converting micros to decimal
                							}
                						}
                					}

                					// Append result
                					result.append( productId ).append( "##" ).append( title ).append( "##" ).
                						append( description ).append( "##" ).append( cost ).append( "&&" );
                				}

                				// The string holds one record of the form
                				// 'productId##title##description##cost&&' per product, including a
                				// trailing '&&', and is empty when the list is empty.
                				MyActivity.LogMessage( TAG + "getProductsInfo() onSkuDetailsResponse resultString = " + result );
                				// Send response
            					StaticCallProxy.callPurchasesInfoNotification( result.toString() );
                			}
                		});
            }
        });
	}


	// Make product purchase
	public static void makePurchase(final String productId) {
		MyActivity.LogMessage( TAG + "makePurchase(" + productId + ")" );
		executeServiceRequest(new Runnable() {
			@Override
		    public void run() {
				// Needs a list from an earlier successful getProductsInfo; the requested id must
				// equal a saved product id exactly.
				for (ProductDetails productDetails : m_instance.m_productDetailsList) 
				{
					// Check if this is our product
					if(productDetails.getProductId().compareTo(productId) == 0)
					{
						BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = 
						  BillingFlowParams.ProductDetailsParams.newBuilder();
						productDetailsParamsBuilder.setProductDetails(productDetails);
						// For One-time products, "setOfferToken" method shouldn't be called.
						// For subscriptions, the offer token of the non personalized offer is used
						if(productDetails.getProductType().compareTo(BillingClient.ProductType.SUBS) == 0 )
						{
							// The token comes from the single saved field, which the last
							// getProductsInfo set while scanning subscription offers.
							productDetailsParamsBuilder.setOfferToken(m_instance.m_subscriptionOfferToken);
						}
						
						List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
						productDetailsParamsList.add(productDetailsParamsBuilder.build());

						BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
								.setProductDetailsParamsList(productDetailsParamsList)
								.build();
			
						// Only the launch result is returned here; the outcome of the purchase
						// arrives later in onPurchasesUpdated.
						BillingResult billingResult = m_instance.m_billingClient.launchBillingFlow(MyActivity.getInstance(), billingFlowParams);
						MyActivity.LogMessage( TAG + "makePurchase m_billingClient.launchBillingFlow responseCode = " + 
						billingResult.getResponseCode() );
						
						return;
					}
				}
				// When the id is not found, native code gets no callback.
				MyActivity.LogMessage( TAG + "makePurchase productId not found" );
		    }
		});
	}

	/**
	 * A cancel or any other error sends an empty string to native code, while an OK result sends
	 * one notification per purchase and none when the list is null.
	 */
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		int responseCode = billingResult.getResponseCode();
		MyActivity.LogMessage( TAG + "onPurchasesUpdated responseCode = " + responseCode + " billingResult = " + billingResult.getDebugMessage() );
		final BillingManager billingManager = m_instance;
		switch (responseCode) {
			case BillingClient.BillingResponseCode.OK:
				MyActivity.LogMessage( TAG + "onPurchasesUpdated purchases = " + purchases );
				if (purchases != null) 
				{
					for (Purchase purchase : purchases)
					{
						// Process the result.
						MyActivity.LogMessage( TAG + "onPurchasesUpdated purchase = " + purchase );
						// Unacknowledged purchases are acknowledged here, and the result of the
						// acknowledgement is only logged.
						if (!purchase.isAcknowledged()) {
							AcknowledgePurchaseParams acknowledgePurchaseParams =
									AcknowledgePurchaseParams.newBuilder()
											.setPurchaseToken(purchase.getPurchaseToken())
											.build();
							m_instance.m_billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
								@Override
								public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
									MyActivity.LogMessage( TAG + "acknowledgePurchase() onAcknowledgePurchaseResponse billingResult.getResponseCode() = " + billingResult.getResponseCode() );
								}
							});
						}

						// Only the first product id of each purchase is reported, giving a record
						// such as 'p1&&orderId&&token'.
						String productId = purchase.getProducts().get(0);
						String purchaseInfo = productId + "&&" + purchase.getOrderId() + "&&" + purchase.getPurchaseToken();

						// synchronize data
						synchronized (m_ownedPurchasesSync) {
							// Remember immediately purchased product
							if (purchase.isAutoRenewing()) {
								// Auto-renewing purchases go to the subscription cache and all
								// others to the managed cache, replacing what was stored there
								// before.
								billingManager.m_ownedPurchasesSubscription = purchaseInfo;
							} else { // Managed purchase
								billingManager.m_ownedPurchasesManaged = purchaseInfo;
							}
						}

						// Log analytics event
						MyActivity.AnalyticsCustomEvent("purchase_done", "purchase_id", productId );

						// Pass the result to native code
						try {
							// Catching UnsatisfiedLinkError means a native method that isn't
							// linked does not stop the loop over purchases.
							StaticCallProxy.callPurchaseDoneNotification(purchaseInfo);
						} catch (UnsatisfiedLinkError e) {
							// do nothing
						}
					}
				}
				break;
			case BillingClient.BillingResponseCode.USER_CANCELED:
				// Handle an error caused by a user cancelling the purchase flow.
				MyActivity.LogMessage( TAG + "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
				// Pass the empty result to native code
				try {
					StaticCallProxy.callPurchaseDoneNotification("");
				} catch (UnsatisfiedLinkError e) {
					// do nothing
				}
				break;
			default:
				// Handle any other error codes.
				MyActivity.LogMessage( TAG + "onPurchasesUpdated() got unknown responseCode: " + responseCode);
				// Pass the empty result to native code
				try {
					StaticCallProxy.callPurchaseDoneNotification("");
				} catch (UnsatisfiedLinkError e) {
					// do nothing
				}
				break;
		}
	}

	// Retrieve info for previously purchased items
	public static String retrieveOwnedPurchases(final boolean isSubscription)
	{
		MyActivity.LogMessage( TAG + "retrieveOwnedPurchases(" + isSubscription + ")" );

		QueryPurchasesParams.Builder params = QueryPurchasesParams.newBuilder();
		params.setProductType(isSubscription ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP);
		// The query is asynchronous, and its callback updates the cache only after this method may
		// already have returned.
		m_instance.m_billingClient.queryPurchasesAsync(params.build(), new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
				MyActivity.LogMessage( TAG + "retrieveOwnedPurchases queryPurchases responseCode = " + billingResult.getResponseCode() 
						+ " list = " + purchaseList );

				// An OK response with an empty list leaves the cache unchanged, so purchases
				// stored earlier are still reported.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !purchaseList.isEmpty()) {
					StringBuilder data = new StringBuilder();
					for (Purchase purchase : purchaseList) {
						// Process the result.
						MyActivity.LogMessage( TAG + "retrieveOwnedPurchases purchase = " + purchase );
						String productId = purchase.getProducts().get(0);
						String orderId = purchase.getOrderId();
						String purchaseToken = purchase.getPurchaseToken();

						// Append result
						data.append(productId).append("&&").append(orderId).append("&&").append(purchaseToken);
					}
					// The whole cache for the requested type is replaced by the records appended
					// above.
					synchronized (m_instance.m_ownedPurchasesSync) {
						// save acquired result
						if (isSubscription) {
							m_instance.m_ownedPurchasesSubscription = data.toString();
						} else {
							m_instance.m_ownedPurchasesManaged = data.toString();
						}
					}
				}
			}
		});

		// Return the result
		synchronized (m_instance.m_ownedPurchasesSync) {
			if (!isSubscription) { // We request managed purchases
				MyActivity.LogMessage( TAG + "retrieveOwnedPurchases(" + isSubscription + ") returns "  + m_instance.m_ownedPurchasesManaged );
				return m_instance.m_ownedPurchasesManaged;
			} else {
				MyActivity.LogMessage( TAG + "retrieveOwnedPurchases(" + isSubscription + ") returns "  + m_instance.m_ownedPurchasesSubscription );
				return m_instance.m_ownedPurchasesSubscription;
			}
		}
	}

	// Consume previously purchased items
	public static void consumeOwnedPurchases() {
		MyActivity.LogMessage( TAG + "consumeOwnedPurchases()" );

		QueryPurchasesParams.Builder params = QueryPurchasesParams.newBuilder();
		// Only INAPP purchases are queried and consumed here; subscriptions are left untouched.
		params.setProductType(BillingClient.ProductType.INAPP);
		m_instance.m_billingClient.queryPurchasesAsync(params.build(), new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

					MyActivity.LogMessage(TAG + "consumeOwnedPurchases() onQueryPurchasesResponse billingResult.getResponseCode() = BillingClient.BillingResponseCode.OK");
					MyActivity.LogMessage(TAG + "consumeOwnedPurchases() onQueryPurchasesResponse list = " + purchaseList);
					// Process the result.
					for (Purchase purchase : purchaseList) {
						MyActivity.LogMessage(TAG + "consumeOwnedPurchases() purchase = " + purchase);
						// Specify the type of product
						ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

						// Consume the purchase
						m_instance.m_billingClient.consumeAsync(params, new ConsumeResponseListener() {
							@Override
							public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
								MyActivity.LogMessage( TAG + "consumeOwnedPurchases() onConsumeResponse billingResult.getResponseCode() = " + billingResult.getResponseCode() + " purchaseToken = " + purchaseToken );
								try
								{
									// Sent once per consume callback, whatever its result code; no
									// notification is sent when the query fails or finds no
									// purchases.
									StaticCallProxy.callConsumeDoneNotification();
								}
								catch (UnsatisfiedLinkError e)
								{
									// do nothing
								}
							}
						});
					}
				} else {
					MyActivity.LogMessage( TAG + "consumeOwnedPurchases() onQueryPurchasesResponse billingResult.getResponseCode() = " + billingResult.getResponseCode());
				}
			}
		});
	}

	// Destroy billing connection
	public void destroy() 
	{
		MyActivity.LogMessage( TAG + "Destroying the manager." );
		
		// When the client is not ready, the connection is not ended and the reference is kept.
		if (m_billingClient != null && m_billingClient.isReady())
		{
			m_billingClient.endConnection();
			m_billingClient = null;
		}
	}
	
	// Get current status
	public int getBillingClientResponseCode() 
	{
		return m_billingClientResponseCode;
	}

	/**
	 * Runs the request at once when connected; otherwise it starts a new connection that runs the
	 * request only if setup succeeds, so a failed setup drops it.
	 */
	private static void executeServiceRequest(Runnable runnable) 
	{
		if (m_bIsServiceConnected)
		{
			runnable.run();
		}
		else 
		{
			// If billing service was disconnected, we try to reconnect 1 time.
			m_instance.startServiceConnection(runnable);
		}
	}
}
