/*
 * Connects a Unity game to the Play Billing client and reports every result back to Unity through
 * UnitySendMessage as delimited strings, since billing calls finish asynchronously and return
 * nothing useful directly. Initialize connects and picks the query style, QueryInventory fills the
 * product caches, StartPurchase launches a purchase from those caches, and Consume spends a
 * purchase that the shared purchase listener stored earlier. One PurchasesUpdatedListener handles
 * both fresh purchase results and the purchases replayed by QueryPurchases. Each public operation
 * does nothing unless the client exists and is ready. Most steps also send a "[split]"-joined
 * status record to Unity.
 */
package com.evnofen.googleiab;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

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
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.evnofen.notification.LogUtil;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public class IapHelper {
	private static final String LOG_TAG = "GRJL JIAP";
	private BillingClient billingClient;
	private Activity currentActivity;
	/**
	 * Set only by StartPurchase and never cleared, so these hold the last attempted product and
	 * order. A failure callback that carries no purchases uses them to say which order failed.
	 */
	private String mBuyingSku = null;
	private String mBuyingPayload = null;
	/**
	 * Every UnitySendMessage call in this class targets the Unity object with this name.
	 */
	static final String unityEventListenerObjectName = "GoogleJykIABEventLisener";
	/**
	 * Empty until a product query succeeds; once set, it is never overwritten.
	 */
	private String mPriceCurrencyCode = "";

	/**
	 * Registered on the client in Initialize and also called directly by QueryPurchases. Owned
	 * purchases that are replayed therefore go through the same caching and reporting as new ones.
	 */
	private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {

		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			LogUtil.d(LOG_TAG, "onPurchasesUpdated");
			// A null result is dropped without any message to Unity.
			if (billingResult != null) {
				try{
					LogUtil.d(LOG_TAG, "onPurchasesUpdated billingResult != null");
					int code = billingResult.getResponseCode();
					// Stays "-" for purchased items; it becomes "Unknown" or "Pending" for other
					// states and a code name on failure.
					String errorStr = "-";
					if(code == BillingClient.BillingResponseCode.OK && purchases != null) {
						LogUtil.d(LOG_TAG, "onPurchasesUpdated code == BillingResponseCode.OK && purchases != null");
						LogUtil.d(LOG_TAG, "onPurchasesUpdated to be handled purchases: " + String.valueOf(purchases.size()));
						for (Purchase purchase : purchases) {
							int state = purchase.getPurchaseState();
							LogUtil.d(LOG_TAG, "onPurchasesUpdated state: " + String.valueOf(state));
							// Cached by the Play order ID so that Consume can find its purchase
							// token later. Unity gets the full eight-field success string.
							if(state == 1) {//PurchaseState.PURCHASED
								mPurchases.put(purchase.getOrderId(), purchase);
								LogUtil.d(LOG_TAG,"onPurchasesUpdated OnPurchaseSuccess for orderID: " + purchase.getOrderId());
								UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "onIabPurchaseFinished", purchase2String(0, purchase));
							} else {
								// 0: Unknown, 1: Purchased, 2: Pending
								LogUtil.d(LOG_TAG, "onPurchasesUpdated (0:Unknown, 1:Purchased, 2:Pending) state: " + state);
								// Unknown and pending purchases both send code -3 with empty
								// fields, so Unity never gets their order details from this
								// message.
								if(state == 0) {//PurchaseState.UNSPECIFIED_STATE
									LogUtil.d(LOG_TAG, "onPurchasesUpdated state unspecified for orderID: " + purchase.getOrderId());
									errorStr = "Unknown";
								} else if(state == 2) {//PurchaseState.PENDING
									LogUtil.d(LOG_TAG, "onPurchasesUpdated state pending for orderID: " + purchase.getOrderId());
									errorStr = "Pending";
									LogUtil.d(LOG_TAG, "onPurchasesUpdated Purchased pending(purchase pending...)");
								}
								UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "onIabPurchaseFinished", purchase2String(-3, null));
							}

							if (purchase.getAccountIdentifiers() != null) {
								LogUtil.d(LOG_TAG, "onPurchasesUpdated PostAndroidPurchaseBlog, payload: " + purchase.getAccountIdentifiers().getObfuscatedAccountId());
								PostAndroidPurchaseBlog(purchase.getSkus().get(0), purchase.getAccountIdentifiers().getObfuscatedAccountId(), "success", errorStr);
							} else {
								LogUtil.d(LOG_TAG, "onPurchasesUpdated PostAndroidPurchaseBlog, no payload, orderID: " + purchase.getOrderId());
								PostAndroidPurchaseBlog(purchase.getSkus().get(0), purchase.getOrderId(), "success", errorStr);
							}
						}
					} else {
						LogUtil.d(LOG_TAG, "onPurchasesUpdated code != BillingResponseCode.OK or purchases == null");

						// These names are used only for logging and the fallback record below;
						// Unity gets the numeric code. For example, a user cancel gives code 1,
						// errorStr "USER_CANCELED", and Unity receives "&&&&&&1&0".
						if(code == 3) {
							errorStr = "BILLING_UNAVAILABLE";//Billing API version is not supported for the type requested
						} else if(code == 5) {
							errorStr = "DEVELOPER_ERROR";//Invalid arguments provided to the API.
											/*For example, if app did not implement onBillingSetupFinished() or if any mandatory field is missing in the purchasing URL.*/
						} else if(code == 6) {
							errorStr = "FATAL_ERROR";//A fatal error occurred during the API action
						} else if(code == -2) {
							errorStr = "FEATURE_NOT_SUPPORTED";//Requested feature is not supported by Play Store on the current device
						} else if(code == 7) {
							errorStr = "ITEM_ALREADY_OWNED";
							LogUtil.d(LOG_TAG, "onPurchasesUpdated Purchased failed: " + errorStr);
						} else if(code == 8) {
							errorStr = "ITEM_NOT_OWNED";//Failure to consume since item is not owned
						} else if(code == 4) {
							errorStr = "ITEM_UNAVAILABLE";//Requested product is not available for purchase
						} else if(code == 12) {
							errorStr = "NETWORK_ERROR";//A network error occurred during the operation.
									/*This error indicates that there is an issue with the network connection while the request was being performed.
									  It means that the request couldn't be sent/processed.*/
						} else if(code == -1) {
							errorStr = "SERVICE_DISCONNECTED";//Play Store service is not connected now - potentially transient state
						} else if(code == -3) {
							errorStr = "SERVICE_TIMEOUT";//The request has reached the maximum timeout before Google Play responds
						} else if(code == 2) {
							errorStr = "SERVICE_UNAVAILABLE";//Network connection is down
						} else if(code == 1) {
							errorStr = "USER_CANCELED";//Transaction was canceled by the user
						}

						LogUtil.d(LOG_TAG, "onPurchasesUpdated Purchased failed: " + errorStr);
						UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "onIabPurchaseFinished", purchase2String(code, null));
						// When the failure still carries purchases, each one gets a record with
						// the numeric code as its reason.
						if(purchases != null) {
							LogUtil.d(LOG_TAG, "onPurchasesUpdated Purchased failed, purchase is not null");
							for (Purchase purchase : purchases) {
								if (purchase.getAccountIdentifiers() != null) {
									PostAndroidPurchaseBlog(purchase.getSkus().get(0), purchase.getAccountIdentifiers().getObfuscatedAccountId(), "failed", ""+code);
								} else {
									if (code == 7) {//ITEM_ALREADY_OWNED
										LogUtil.d(LOG_TAG, "onPurchasesUpdated Purchased failed(purchase pending...)");
									}
									PostAndroidPurchaseBlog(purchase.getSkus().get(0), purchase.getOrderId(), "failed", ""+code);
								}
							}
						} else {
							// Already owned with no purchase list: QueryPurchases forwards any
							// owned purchases it finds to this same listener. There they can be
							// cached and reported as successes, which lets Consume reach them.
							if (code == 7) {//ITEM_ALREADY_OWNED：重新查询已购项目
								LogUtil.d(LOG_TAG, "onPurchasesUpdated Purchased failed, purchase is null, ITEM_ALREADY_OWNED - QueryPurchases again");
								QueryPurchases();
							}
							// Falls back to the last StartPurchase values; if no purchase has been
							// started, no record is sent.
							if (mBuyingSku != null && mBuyingPayload != null) {
								LogUtil.d(LOG_TAG, "onPurchasesUpdated Purchased failed, purchase is null, use buying info: mBuyingSku: " + mBuyingSku + " mBuyingPayload: " + mBuyingPayload);
								PostAndroidPurchaseBlog(mBuyingSku, mBuyingPayload, "failed", errorStr);
							} else {
								LogUtil.d(LOG_TAG, "onPurchasesUpdated Purchased failed, purchase is null, can't PostAndroidPurchaseBlog because no order info!!!");
							}
						}
					}
				}catch (Throwable t){
					LogUtil.e(LOG_TAG,t.getMessage());
					t.printStackTrace();
				}
			}
		}
	};

	/**
	 * Legacy SkuDetails keyed by SKU, filled only when the newer API flag is false.
	 */
	private HashMap<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();
	/**
	 * ProductDetails keyed by product ID, filled only on the newer API path; StartPurchase checks
	 * it first.
	 */
	private HashMap<String, ProductDetails> mSkuDetailsNew = new HashMap<String, ProductDetails>();
	/**
	 * Purchases keyed by Play order ID. Entries are added or overwritten by the listener and never
	 * removed, even after a consume.
	 */
	private HashMap<String, Purchase> mPurchases = new HashMap<String, Purchase>();
	/**
	 * Set true only by a successful setup and cleared on disconnect. The methods here check
	 * billingClient.isReady() instead.
	 */
	public boolean mSetupDone = false;
	/**
	 * Decides between the ProductDetails and SkuDetails paths in both queries. It stays false
	 * until setup succeeds.
	 */
	private  boolean isSupportNewApi = false;

	/**
	 * Returns "" until a query has returned at least one product.
	 */
	public String getPriceCurrencyCode(){
		LogUtil.d(LOG_TAG,"getPriceCurrencyCode=="+mPriceCurrencyCode);
		return mPriceCurrencyCode;
	}

	private void setPriceCurrencyCode(String priceCurrencyCode) {
		mPriceCurrencyCode = priceCurrencyCode;
	}

	/**
	 * Only stores the activity. Initialize must run first, or every other method finds
	 * billingClient null and does nothing.
	 */
	public IapHelper(Activity activity) {
		currentActivity = activity;
	}
	
	/**
	 * Builds the client with the shared purchase listener and pending purchases enabled, so
	 * pending states (2) can reach it. The connection is asynchronous, and Unity learns the
	 * outcome only through "onIABSetupFinish".
	 */
	public void Initialize() {
		LogUtil.d(LOG_TAG, "Initialize");
		try {
			billingClient = BillingClient.newBuilder(currentActivity)
					.setListener(purchasesUpdatedListener)
					.enablePendingPurchases()
					.build();
			billingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					LogUtil.d(LOG_TAG, "Initialize onBillingSetupFinished");
					int code = billingResult.getResponseCode();
					if(code == BillingClient.BillingResponseCode.OK) {
						LogUtil.d(LOG_TAG, "Initialize onBillingSetupFinished OK");
						mSetupDone = true;
						// 检查设备是否支持 ProductDetails 新接口
						isSupportNewApi = billingClient.isFeatureSupported("fff").getResponseCode() ==  0;
						LogUtil.d(LOG_TAG, "isSupportNewApi :" + isSupportNewApi);
						UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "onIABSetupFinish", "0");
					} else {
						LogUtil.d(LOG_TAG, "Initialize onBillingSetupFinished failed: " + code);
						mSetupDone = false;
						// On failure Unity gets "errcode: " plus the code, for example "errcode:
						// 3"; success sends "0".
						UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "onIABSetupFinish", "errcode: " + code);
					}
				}

				@Override
				public void onBillingServiceDisconnected() {
					LogUtil.d(LOG_TAG, "onBillingServiceDisconnected");
					// Only the flag is cleared here, and nothing in this class reconnects.
					mSetupDone = false;
				}
			});
		}catch (Throwable t){
			LogUtil.e(LOG_TAG,t.getMessage());
			t.printStackTrace();
		}
	}

	/**
	 * Queries the given IDs as in-app products and caches the details. It reports
	 * "id!formattedPrice|price" entries joined by '#', or the bare response code on failure.
	 * Nothing is sent if the client isn't ready. An OK result with no products sends an empty
	 * string.
	 */
	public void QueryInventory(List<String> skuList) {
		LogUtil.d(LOG_TAG, "QueryInventory");
		try {
			if (billingClient != null && billingClient.isReady()) {

				if (isSupportNewApi) {
					List<QueryProductDetailsParams.Product> list;
					// Streams need API 24 (N); older devices build the same list with a loop.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
						list = skuList.stream().map(s -> QueryProductDetailsParams.Product.newBuilder()
								.setProductId(s)
								.setProductType(BillingClient.SkuType.INAPP)
								.build()).collect(Collectors.toList());
					} else {
						list = new ArrayList<>();
						for (String s : skuList) {
							list.add(QueryProductDetailsParams.Product.newBuilder()
									.setProductId(s)
									.setProductType(BillingClient.SkuType.INAPP)
									.build());					}
					}
					QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(list).build();
					billingClient.queryProductDetailsAsync(
							queryProductDetailsParams,
							new ProductDetailsResponseListener() {
								@Override
								public void onProductDetailsResponse(
										BillingResult billingResult,
										List<ProductDetails> productDetailsList) {
									if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
										StringBuilder sb = new StringBuilder();
										for (int i = 0; i < productDetailsList.size(); i++) {
											if (i != 0)
												sb.append('#');
											ProductDetails sd = productDetailsList.get(i);
											LogUtil.d(LOG_TAG, "QueryInventory onQueryInventoryFinished OK, mSkuDetails put: " + sd.getProductId() + " cnt: "
													+ mSkuDetails.size());
											mSkuDetailsNew.put(sd.getProductId(), sd);

											ProductDetails.OneTimePurchaseOfferDetails d = sd.getOneTimePurchaseOfferDetails();
											// Micros to currency units: 1990000 becomes 1.99.
											double price_value = d.getPriceAmountMicros() /1000000d ;

											sb.append(sd.getProductId());
											sb.append('!');
											sb.append(d.getFormattedPrice());
											sb.append("|");
											sb.append(price_value);
											// Only the first product of the first successful query
											// sets the currency code.
											if (TextUtils.isEmpty(mPriceCurrencyCode)) {
												LogUtil.d(LOG_TAG, "SkuDetails local: " + currentActivity.getResources().getConfiguration().locale.getCountry());
												setPriceCurrencyCode(d.getPriceCurrencyCode());
												LogUtil.d(LOG_TAG,"setPriceCurrencyCode=="+mPriceCurrencyCode);
											}
										}
										String retSuccess = sb.toString();
										LogUtil.d(LOG_TAG, "QueryInventory onQueryInventoryFinished OK, sb: " + retSuccess);
										UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "onQueryInventoryFinished", retSuccess);
									} else {
										LogUtil.d(LOG_TAG, "QueryInventory onQueryInventoryFinished Failed: " + billingResult.getResponseCode());

										// Failure sends only the code, for example "6", so Unity
										// must tell it apart from a product list by its content.
										UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "onQueryInventoryFinished", "" + billingResult.getResponseCode());
									}
								}
							}
					);
				} else {
					final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
					params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
					billingClient.querySkuDetailsAsync(params.build(),
							new SkuDetailsResponseListener() {
								@Override
								public void onSkuDetailsResponse(BillingResult billingResult,
																 List<SkuDetails> skuDetailsList) {
									// Process the result.
									if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
										StringBuilder sb = new StringBuilder();
										for (int i = 0; i < skuDetailsList.size(); i++) {
											if (i != 0)
												sb.append('#');
											SkuDetails sd = skuDetailsList.get(i);
											LogUtil.d(LOG_TAG, "QueryInventory onQueryInventoryFinished OK, mSkuDetails put: " + sd.getSku() + " cnt: "
													+ mSkuDetails.size());
											mSkuDetails.put(sd.getSku(), sd);

											// The number comes from the original price amount,
											// while the text comes from getPrice().
											long price_micros = sd.getOriginalPriceAmountMicros();
											double price_value = price_micros / 1000000.d;
											sb.append(sd.getSku());
											sb.append('!');
											sb.append(sd.getPrice());
											sb.append("|");
											sb.append(price_value);

											if (TextUtils.isEmpty(mPriceCurrencyCode)) { // 已经赋值了的，别改
												LogUtil.d(LOG_TAG, "SkuDetails local: " + currentActivity.getResources().getConfiguration().locale.getCountry());
												setPriceCurrencyCode(sd.getPriceCurrencyCode());
												LogUtil.d(LOG_TAG,"setPriceCurrencyCode=="+mPriceCurrencyCode);
											}
										}
										String retSuccess = sb.toString();
										LogUtil.d(LOG_TAG, "QueryInventory onQueryInventoryFinished OK, sb: " + retSuccess);
										UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "onQueryInventoryFinished", retSuccess);
									} else {
										LogUtil.d(LOG_TAG, "QueryInventory onQueryInventoryFinished Failed: " + billingResult.getResponseCode());

										UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "onQueryInventoryFinished", "" + billingResult.getResponseCode());
									}
								}
							});
				}
			}
		}catch (Throwable throwable){
			LogUtil.e(LOG_TAG,throwable.getMessage());
			throwable.printStackTrace();
		}
	}

	/**
	 * Both branches forward the owned in-app purchases to the shared listener. Each unconsumed
	 * purchase is cached and reported to Unity again every time this runs.
	 */
	public void QueryPurchases() {
		LogUtil.d(LOG_TAG, "QueryPurchases");
		try {
			if (billingClient != null && billingClient.isReady()) {
				if (isSupportNewApi) {
					//因为已经验证newApi可用，故不再判断后续结果
					billingClient.queryPurchasesAsync(
							QueryPurchasesParams.newBuilder()
									.setProductType(BillingClient.ProductType.INAPP)
									.build(),
							new PurchasesResponseListener() {
								@Override
								public void onQueryPurchasesResponse(
										BillingResult billingResult,
										List<Purchase> purchases) {
									purchasesUpdatedListener.onPurchasesUpdated(billingResult, purchases);
								}
							}
					);
				} else {
					billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
							new PurchasesResponseListener() {
								@Override
								public void onQueryPurchasesResponse(BillingResult billingResult,
																	 List<Purchase> purchases) {
									purchasesUpdatedListener.onPurchasesUpdated(billingResult, purchases);
								}
							}
					);
				}
			}
		}catch (Throwable throwable){
			LogUtil.e(LOG_TAG,throwable.getMessage());
			throwable.printStackTrace();
		}
	}

	/**
	 * The "start" record and the buying info are set before the readiness check. So a call with no
	 * ready client still logs a start but never sends onIabPurchaseFinished.
	 */
	public void StartPurchase(String skuID, String orderID) {
		LogUtil.d(LOG_TAG, "StartPurchase, skuId: " + skuID + " payload: " + orderID);
		PostAndroidPurchaseBlog(skuID, orderID, "start", "-");
		mBuyingSku = skuID;
		mBuyingPayload = orderID;

		try {
			if (billingClient != null && billingClient.isReady()) {
				// The ProductDetails cache is tried first and the SkuDetails cache second. A
				// product missing from both gets code 404 and an "INIT_FAILED" record, so
				// QueryInventory must have returned it earlier.
				if (mSkuDetailsNew.containsKey(skuID)) {
					ProductDetails skuDetails = mSkuDetailsNew.get(skuID);
					BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
					List<BillingFlowParams.ProductDetailsParams> list = new ArrayList<>();
					if (skuDetails != null) {
						productDetailsParamsBuilder.setProductDetails(skuDetails);
						list.add(productDetailsParamsBuilder.build());
						BillingFlowParams.Builder p = BillingFlowParams.newBuilder().setProductDetailsParamsList(list)
								.setObfuscatedAccountId(orderID)//与服务端约定该位置透传订单号，而非GPA.xxx
								.setIsOfferPersonalized(true);
						// Only the launch result is checked here; the purchase outcome arrives
						// later through purchasesUpdatedListener.
						BillingResult billingResult = billingClient.launchBillingFlow(currentActivity, p.build());
						// Handle the result.
						int code = billingResult.getResponseCode();
						if (code == BillingClient.BillingResponseCode.OK) {
							LogUtil.d(LOG_TAG, "launchBillingFlow OK");
						} else {
							LogUtil.d(LOG_TAG, "launchBillingFlow failed: " + code);
						}
					} else {
						UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "onIabPurchaseFinished", purchase2String(404, null));
						LogUtil.d(LOG_TAG, "StartPurchase failed: " + skuID + ": ID not exist");
						PostAndroidPurchaseBlog(skuID, orderID, "failed", "INIT_FAILED");
					}
				} else if (mSkuDetails.containsKey(skuID)) {
					SkuDetails skuDetails = mSkuDetails.get(skuID);
					// Legacy path; unlike the newer path, it does not mark the offer as
					// personalized.
					BillingFlowParams flowParams = BillingFlowParams.newBuilder()
							.setSkuDetails(skuDetails)
							.setObfuscatedAccountId(orderID)
							.build();
					BillingResult billingResult = billingClient.launchBillingFlow(currentActivity, flowParams);
					// Handle the result.
					int code = billingResult.getResponseCode();
					if (code == BillingClient.BillingResponseCode.OK) {
						LogUtil.d(LOG_TAG, "launchBillingFlow OK");
					} else {
						LogUtil.d(LOG_TAG, "launchBillingFlow failed: " + code);
					}
				} else {
					UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "onIabPurchaseFinished", purchase2String(404, null));
					LogUtil.d(LOG_TAG, "StartPurchase failed: " + skuID + ": ID not exist");
					PostAndroidPurchaseBlog(skuID, orderID, "failed", "INIT_FAILED");
				}
			}
		}catch (Throwable throwable){
			LogUtil.e(LOG_TAG,throwable.getMessage());
			throwable.printStackTrace();
		}
	}

	/**
	 * The key is the Play order ID that the listener stored, which is the second field of the
	 * success string, not the order ID passed to StartPurchase. For an unknown key or a client
	 * that isn't ready, Unity hears nothing.
	 */
	public void Consume(String orderID) {
		LogUtil.d(LOG_TAG, "Consume orderID: " + orderID);
		try {
			if (billingClient != null && billingClient.isReady()) {
				if (mPurchases.containsKey(orderID)) {
					Purchase purchase = mPurchases.get(orderID);//mPurchases是onPurchasesUpdated的purchases
					ConsumeParams consumeParams = ConsumeParams.newBuilder()
							.setPurchaseToken(purchase.getPurchaseToken())
							.build();
					ConsumeResponseListener listener = new ConsumeResponseListener() {
						@Override
						public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
							int code = billingResult.getResponseCode();
							if (code == BillingClient.BillingResponseCode.OK) {
								LogUtil.d(LOG_TAG, "Consume OK for orderID: " + orderID);
								// Unity gets "Consuming OK: " plus the first product ID, or
								// "Consuming Failed: id: code-N". Either way the entry stays in
								// mPurchases.
								UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "onIabConsumeFinished", "Consuming OK: " + String.valueOf(purchase.getSkus().get(0)));
							} else {
								LogUtil.d(LOG_TAG, "Consume failed for orderID: " + orderID + " errcode: " + code);
								UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "onIabConsumeFinished",
										"Consuming Failed: " + String.valueOf(purchase.getSkus().get(0)) + ": code-" + code);
							}
						}
					};
					billingClient.consumeAsync(consumeParams, listener);
				}
			}
		}catch (Throwable throwable){
			LogUtil.e(LOG_TAG,throwable.getMessage());
			throwable.printStackTrace();
		}
	}

	/**
	 * Both forms have eight '&'-separated fields, and field seven is the code. Success gives
	 * accountId&orderId&sku&signature&json&token&0&seconds; an error such as 404 gives
	 * "&&&&&&404&0".
	 */
	private String purchase2String(int errcode, Purchase purchase) {
		StringBuilder sb = new StringBuilder();
		if(errcode == 0) {
			// Code 0 requires a purchase with account identifiers. The listener passes 0 only
			// together with a purchased Purchase.
			sb.append(purchase.getAccountIdentifiers().getObfuscatedAccountId());
			sb.append('&');
			sb.append(purchase.getOrderId());
			sb.append('&');
			sb.append(purchase.getSkus().get(0));
			sb.append('&');
			sb.append(purchase.getSignature());
			sb.append('&');
			sb.append(purchase.getOriginalJson());
			sb.append('&');
			sb.append(purchase.getPurchaseToken());
			sb.append("&0&");
			// Purchase time is in milliseconds, so 1234567 becomes 1234 seconds, with the
			// remainder dropped.
			sb.append(String.valueOf(purchase.getPurchaseTime() / 1000));//sec
		} else {
			sb.append('&');//1
			sb.append('&');//2
			sb.append('&');//3
			sb.append('&');//4
			sb.append('&');//5
			sb.append('&');//6
			sb.append(String.valueOf(errcode));
			sb.append("&0");
		}

		return sb.toString();
	}
	/**
	 * Sends four fields joined by "[split]", with a null or empty field replaced by "-". For
	 * example, ("gem1", null, "start", "-") becomes "gem1[split]-[split]start[split]-". The
	 * statuses used are "start", "success" and "failed".
	 */
	private void PostAndroidPurchaseBlog(String productId, String accountid, String purchasestatus, String failedreason) {
		LogUtil.d(LOG_TAG, "PostAndroidPurchaseBlog skuId: " + productId + " payload: " + accountid + " purchasestatus: " + purchasestatus + " failedreason: " + failedreason);
		try{
			StringBuilder strresult = new StringBuilder();

			if(productId != null && productId.length() > 0) {
				strresult.append(productId);
			} else {
				strresult.append("-");
			}
			strresult.append("[split]");
			if(accountid != null && accountid.length() > 0) {
				strresult.append(accountid);
			} else {
				strresult.append("-");
			}
			strresult.append("[split]");
			if(purchasestatus != null && purchasestatus.length() > 0) {
				strresult.append(purchasestatus);
			} else {
				strresult.append("-");
			}
			strresult.append("[split]");
			if(failedreason != null && failedreason.length() > 0) {
				strresult.append(failedreason);
			} else {
				strresult.append("-");
			}

			UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "PostAndroidPurchaseBlog", strresult.toString());
		}catch (Throwable throwable){
			LogUtil.e(LOG_TAG,throwable.getMessage());
			throwable.printStackTrace();
		}
	}
}
