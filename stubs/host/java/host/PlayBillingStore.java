/*
 * A billing client that answers from a local product file and holds no purchases. Unlike the
 * library's client, which talks to Google Play, it makes every purchase flow end cancelled and
 * every consume find the item not owned.
 */
package host;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play billing store, which needs Google Play on a device and cannot be had
 * here: the library's client builder hands out this client (the library's own client cannot be
 * instrumented by Robolectric). It connects at once; SKU details of the asked type and SKUs come
 * from the product list in stubs/host/products.json (system property host.products); it holds no
 * purchase of this install, so it answers unpaid: a billing flow ends cancelled and a consume
 * finds the item not owned. Answers come on the main thread, as the library's do.
 */
public class PlayBillingStore extends BillingClient {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    PlayBillingStore(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        // Always reports setup OK, where the library's client can report a failed or unavailable
        // connection.
        main.post(() -> listener.onBillingSetupFinished(result(BillingClient.BillingResponseCode.OK)));
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            // A missing or malformed product file throws IllegalStateException here, where the
            // library's client reports errors to the listener as a response code.
            JSONArray products = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("host.products"))),
                    StandardCharsets.UTF_8));
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                if (product.getString("type").equals(params.getSkuType())
                        && params.getSkusList().contains(product.getString("productId"))) {
                    details.add(new SkuDetails(product.toString()));
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("product list unreadable", e);
        }
        main.post(() -> listener.onSkuDetailsResponse(result(BillingClient.BillingResponseCode.OK), details));
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        main.post(() -> listener.onQueryPurchasesResponse(result(BillingClient.BillingResponseCode.OK), new ArrayList<>()));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen opens; the listener always gets USER_CANCELED with a null list.
        main.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null));
        return result(BillingClient.BillingResponseCode.OK);
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        main.post(() -> listener.onConsumeResponse(result(BillingClient.BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken()));
    }

    @Override
    public boolean isReady() {
        // This and the methods below throw, where the library's client returns a state or calls
        // back.
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public int getConnectionState() {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public void endConnection() {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
                                                  PriceChangeConfirmationListener listener) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        throw new UnsupportedOperationException("not used by the app");
    }

    /**
     * The library's client builder, made to hand out the store's client. Registered in
     * robolectric.properties.
     */
    @Implements(BillingClient.Builder.class)
    public static class Builder {

        @RealObject
        private BillingClient.Builder builder;
        private PurchasesUpdatedListener listener;

        @Implementation
        public BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return builder;
        }

        @Implementation
        public BillingClient build() {
            return new PlayBillingStore(listener);
        }
    }
}
