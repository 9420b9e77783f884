/*
 * Runs an in-app purchase flow that links the Google Play Billing client with a chain of server
 * loaders. startInApp loads a server SKU list, which drives detail and purchase queries for in-app
 * and subscription SKUs. An owned one-time purchase goes straight to consumption; otherwise the
 * user picks a SKU from a dialog, or a web upgrade page opens when none is offered. A picked SKU
 * is prepared on the server, bought, verified, consumed if in-app, processed, and confirmed by a
 * license check. LicenseController holds the state shared between steps, and one progress dialog
 * stays up between steps until destroyLoaders or launchBillingFlow hides it.
 */
package com.melnozo.mymobilesecurity.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.analytics.AnalyticsUtils;
import com.melnozo.mymobilesecurity.controller.LicenseController;
import com.melnozo.mymobilesecurity.loader.LicenseCheckLoader;
import com.melnozo.mymobilesecurity.loader.PrepareTxLoader;
import com.melnozo.mymobilesecurity.loader.ProcessTxLoader;
import com.melnozo.mymobilesecurity.loader.SkuListLoader;
import com.melnozo.mymobilesecurity.loader.VerifyTxLoader;
import com.melnozo.mymobilesecurity.model.LicenseStatusResponse;
import com.melnozo.mymobilesecurity.model.ServerResponse;
import com.melnozo.mymobilesecurity.model.inapp.PrepareTxResponse;
import com.melnozo.mymobilesecurity.model.inapp.SkuListResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * progressDialog, billingDialogFragment and licenseController are assigned in onViewCreated, while
 * skuListResponse and billingClient are assigned only when the SKU list loads, so methods using
 * them must run after those points.
 */
public class BillingFragment extends BaseFragment {
    /**
     * Details for each SKU returned by the in-app and subscription queries, keyed by SKU id; put
     * overwrites an earlier entry with the same id, and launchBillingFlow looks the chosen SKU up
     * here.
     */
    public Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    public ProgressDialog progressDialog;
    public BillingDialogFragment billingDialogFragment;

    public SkuListResponse skuListResponse;
    public LicenseController licenseController;

    public BillingClient billingClient;

    /**
     * Called by the billing dialog with the chosen list position; a negative position is ignored.
     * The position is stored on LicenseController because later steps read it back through
     * getSelectedSkuPosition to pick entries out of the purchase lists.
     */
    private void onSkuSelected(final int position) {
        if (position >= 0) {
            // The log indexes the server SKU list with the same position as the dialog.
            Log.d("MMS", "SKU selected:" + skuListResponse.getSkuList().get(position));

            licenseController.setSelectedSkuPosition(position);

            billingDialogFragment.dismiss();
            startPrepareTxLoader();
        }
    }

    /**
     * Replaces the progress dialog with a fresh SKU picker whose buy button routes the chosen
     * position to onSkuSelected; getActivity() is used unchecked, so the fragment must be
     * attached.
     */
    public void displayBillingDialog() {
        progressDialog.dismiss();
        billingDialogFragment = new BillingDialogFragment();
        billingDialogFragment.setBuyInAppButtonListener(position -> onSkuSelected(position));
        billingDialogFragment
                .show(getActivity().getSupportFragmentManager(), "BillingFragment.Dialog");
    }

    /**
     * Ends the current purchase attempt by hiding the progress dialog and dropping every loader id
     * the flow uses. initLoader reuses an existing loader with the same id and redelivers its last
     * result, so destroying them lets the next attempt send new requests. Does nothing while
     * detached, and nothing before onViewCreated has created progressDialog.
     */
    public final void destroyLoaders() {
        if (getActivity() == null || !isAdded()) {
            return;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            getLoaderManager().destroyLoader(R.id.in_app_loader);
            getLoaderManager().destroyLoader(R.id.get_licence_loader);
            getLoaderManager().destroyLoader(R.id.process_tx_loader);
            getLoaderManager().destroyLoader(R.id.verify_tx_loader);
            getLoaderManager().destroyLoader(R.id.prepare_tx_loader);
        }
    }

    /**
     * Loads the server's SKU list for the license serial number, then opens a billing connection
     * and runs the chained detail and purchase queries below.
     */
    public LoaderManager.LoaderCallbacks<SkuListResponse> skuListLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<SkuListResponse>() {
                // Listener for billing flow results. It picks the purchase from the returned list
                // by the selected SKU position, not by matching SKU ids, stores it as the product,
                // and starts server verification.
                private void onPurchaseFinished(BillingResult billingResult,
                                                List<Purchase> purchases) {
                    Timber.i("onIabPurchaseFinished result: %s", billingResult);
                    Timber.i("onIabPurchaseFinished purchase: %s",
                            purchases.get(licenseController.getSelectedSkuPosition()));

                    Purchase purchase = purchases.get(licenseController
                            .getSelectedSkuPosition());
                    licenseController.setInAppProduct(purchase);
                    getLoaderManager().initLoader(R.id.verify_tx_loader, null, verifyTxLoaderCallbacks);
                }

                @Override
                public Loader<SkuListResponse> onCreateLoader(int id, Bundle args) {
                    return new SkuListLoader(getActivity(), licenseController.getLicense()
                            .getSerialNumber());
                }

                @Override
                public void onLoadFinished(Loader<SkuListResponse> loader,
                                           SkuListResponse response) {
                    // A null response ends the step without building a client or hiding the
                    // progress dialog.
                    if (response == null) {
                        return;
                    }
                    skuListResponse = response;

                    // A new client is built for each loaded list; the Billing library requires
                    // enablePendingPurchases before build.
                    billingClient = BillingClient.newBuilder(getContext())
                            .setListener((billingResult, purchases) -> {
                                onPurchaseFinished(billingResult, purchases);
                            })
                            .enablePendingPurchases()
                            .build();

                    billingClient.startConnection(new BillingClientStateListener() {
                        // Last link of the startup chain. When both purchase queries succeeded,
                        // each known SKU with a matching purchase is examined: an owned
                        // non-subscription SKU is stored as the product and consumed through
                        // queryPurchases, which ends the method without a dialog; an owned
                        // subscription SKU is added to the controller's SKU details. Afterwards,
                        // controller SKU details open the picker, and an empty set opens web
                        // payment.
                        private void processPurchases(List<Purchase> inAppPurchasesList, BillingResult inAppPurchResult, List<SkuDetails> skuDetailsList, BillingResult subsPurchResult, List<Purchase> subsPurchasesList) {
                            List<Purchase> purchaseList = new ArrayList<>();
                            purchaseList.addAll(inAppPurchasesList);
                            purchaseList.addAll(subsPurchasesList);
                            // If either purchase query failed, matching is skipped and only the
                            // controller's current SKU details decide between the dialog and web
                            // payment.
                            if (inAppPurchResult.getResponseCode() == BillingClient.BillingResponseCode.OK && subsPurchResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                for (SkuDetails skuDetail : skuDetailsList) {
                                    // Only SKUs that one of the detail queries returned are
                                    // matched against purchases.
                                    if (skuDetailsMap.containsKey(skuDetail.getSku())) {
                                        for (Purchase purchase : purchaseList) {
                                            if (purchase.getSkus().contains(skuDetail.getSku())) {
                                                Timber.i("MMS %s Adding :", skuDetail.getSku());

                                                // Example: an owned purchase listing SKU "x" whose
                                                // details type is inapp is consumed at once; if the
                                                // type is subs, it is added to the controller and
                                                // the loop goes on.
                                                if (!skuDetail.getType().equals(
                                                        BillingClient.SkuType.SUBS)) {
                                                    // handleConsumeResult keeps a product that is
                                                    // already set and only falls back to the queried
                                                    // list when none is.
                                                    queryPurchases();
                                                    Timber.i("We have the sku. verify it:" +
                                                            purchase.getSignature() + ", SKU:" + skuDetail.getSku());
                                                    licenseController
                                                            .setInAppProduct(purchase);
                                                    return;
                                                } else {
                                                    licenseController.addSkuDetails(skuDetail);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            Timber.i("IaB OK!");
                            if (licenseController.getSkuDetails().size() > 0) {
                                displayBillingDialog();
                            } else {
                                startWebPayment();
                            }
                        }

                        // Third link: queries owned subscriptions and hands both purchase lists
                        // plus the merged details to processPurchases.
                        private void querySubsPurchases(List<SkuDetails> skuDetailsList, BillingResult inAppPurchResult, List<Purchase> inAppPurchasesList) {
                            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (subsPurchResult, subsPurchases) ->
                                    processPurchases(inAppPurchasesList, inAppPurchResult, skuDetailsList, subsPurchResult, subsPurchases));
                        }

                        // Second link, with both detail results. Only if both succeeded is every
                        // returned SKU put in skuDetailsMap, the controller's SKUs reset and owned
                        // in-app purchases queried; if either failed, the user is sent to web
                        // payment instead.
                        private void processInAppPurchases(BillingResult inAppDetailsResult, List<SkuDetails> inAppDetailsList, BillingResult subsDetailsResult, List<SkuDetails> subsDetailsList) {
                            if (inAppDetailsResult.getResponseCode() == BillingClient.BillingResponseCode.OK && subsDetailsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                List<SkuDetails> allSkuDetails = new ArrayList<>();
                                allSkuDetails.addAll(inAppDetailsList);
                                allSkuDetails.addAll(subsDetailsList);
                                for (SkuDetails skuDetail : allSkuDetails) skuDetailsMap.put(skuDetail.getSku(), skuDetail);

                                licenseController.resetSkus();
                                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (inAppPurchResult, inAppPurchases) ->
                                        querySubsPurchases(allSkuDetails, inAppPurchResult, inAppPurchases));

                            } else {
                                startWebPayment();
                            }
                        }

                        // First link after setup: queries subscription details for the same server
                        // SKU ids and passes both results on.
                        private void querySubsDetails(BillingResult inAppDetailsResult, List<SkuDetails> inAppDetailsList) {
                            SkuDetailsParams subParams = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS).setSkusList(skuListResponse.getSkuList()).build();
                            billingClient.querySkuDetailsAsync(subParams, (subsDetailsResult, subsDetailsList) ->
                                    processInAppPurchases(inAppDetailsResult, inAppDetailsList, subsDetailsResult, subsDetailsList));
                        }

                        // The query chain starts only on an OK setup; any other result leaves it
                        // unstarted, so no dialog or web page opens.
                        @Override
                        public void onBillingSetupFinished(@NonNull BillingResult setupResult) {
                            if (setupResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // The billing client is ready. You can query purchases here.
                                SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(skuListResponse.getSkuList()).build();

                                billingClient.querySkuDetailsAsync(params, (inAppDetailsResult, inAppDetailsList) ->
                                        querySubsDetails(inAppDetailsResult, inAppDetailsList));
                            }
                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                        }
                    });
                }

                @Override
                public void onLoaderReset(Loader<SkuListResponse> loader) {
                    Timber.i("onLoaderReset");
                }
            };

    /**
     * Asks the server to prepare a transaction for the selected SKU, sending its id, the license
     * serial number, and its price in micros with the currency code. A returned payload is kept on
     * LicenseController for verification and processing, then the Play purchase screen opens; a
     * null response fails the attempt.
     */
    public LoaderManager.LoaderCallbacks<PrepareTxResponse> prepareTxLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<PrepareTxResponse>() {

                @Override
                public void onLoaderReset(Loader<PrepareTxResponse> arg0) {
                }

                @Override
                public void onLoadFinished(Loader<PrepareTxResponse> loader,
                                           PrepareTxResponse response) {
                    if (response != null) {
                        licenseController.setPayload(response.getPayload());

                        launchBillingFlow(licenseController.
                                getSkuDetailSelected().getSku());
                    } else {
                        onBillingFailed(getString(R.string.msg_server_error));
                    }
                }

                @Override
                public Loader<PrepareTxResponse> onCreateLoader(int id, Bundle args) {
                    return new PrepareTxLoader(getActivity(),
                            licenseController.getSkuDetailSelected().getSku(),
                            licenseController.getLicense().getSerialNumber(),
                            licenseController.getSkuDetailSelected().getPriceAmountMicros(),
                            licenseController.getSkuDetailSelected().getPriceCurrencyCode());
                }
            };

    /**
     * Sends the purchased product and the stored payload to the server for verification after the
     * billing flow reports a purchase. Status code 0 counts as success: an in-app SKU is then
     * consumed through queryPurchases, whose consume callback starts processing, while any other
     * type goes straight to processing. A null response or any other code fails the attempt.
     */
    public LoaderManager.LoaderCallbacks<ServerResponse> verifyTxLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<ServerResponse>() {
                @Override
                public void onLoaderReset(Loader<ServerResponse> arg0) {
                    Timber.i("onLoaderReset");
                }

                @Override
                public void onLoadFinished(Loader<ServerResponse> loader,
                                           ServerResponse serverResponse) {
                    if (serverResponse != null) {
                        Timber.i("Got server response: " + serverResponse);
                    }

                    if (serverResponse != null && serverResponse.getStatusCode() == 0) {
                        Timber.i("LicenseController state: " + licenseController);
                        if (licenseController.getSkuDetailSelected().getType().equals(BillingClient.SkuType.INAPP)) {
                            Timber.i("consumeItem() called");
                            queryPurchases();
                            // will launch proccess tx loader in queryPurchases
                        } else {
                            Timber.i("launchProcessTxLoader() called");
                            startProcessTxLoader();
                        }
                    } else {
                        onBillingFailed(getString(R.string.msg_server_error));
                    }
                }

                @Override
                public Loader<ServerResponse> onCreateLoader(int id, Bundle args) {
                    progressDialog.show();

                    Loader<ServerResponse> loader = new VerifyTxLoader(getActivity(),
                            licenseController.getPurchasesProduct(),
                            licenseController.getPayload());
                    Timber.i("onCreateLoader: " + loader);
                    return loader;
                }

            };

    /**
     * Sends the product, serial number and payload to be processed; status code 0 moves on to the
     * license status check, while null or any other code fails.
     */
    public LoaderManager.LoaderCallbacks<ServerResponse> processTxLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<ServerResponse>() {

                @Override
                public void onLoaderReset(Loader<ServerResponse> arg0) {
                }

                @Override
                public void onLoadFinished(Loader<ServerResponse> loader,
                                           ServerResponse serverResponse) {
                    if (serverResponse != null) {
                        Timber.i("ProcessTxLoader - got server response: " + serverResponse);
                    }
                    if (serverResponse != null && serverResponse.getStatusCode() == 0) {
                        loadLicenseStatus();
                    } else {
                        onBillingFailed(getString(R.string.msg_server_error));
                    }
                }

                @Override
                public Loader<ServerResponse> onCreateLoader(int id, Bundle args) {
                    progressDialog.show();

                    return new ProcessTxLoader(getActivity(), licenseController.getPurchasesProduct(),
                            licenseController.getLicense().getSerialNumber(),
                            licenseController.getPayload());
                }
            };


    /**
     * Final step: reloads the license for the serial number. Codes 0 and 10 both update the
     * license without scheduling and report success; null or any other code fails.
     */
    public LoaderManager.LoaderCallbacks<LicenseStatusResponse> licenseStatusLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<LicenseStatusResponse>() {
                @Override
                public void onLoaderReset(Loader<LicenseStatusResponse> arg0) {
                }

                @Override
                public void onLoadFinished(Loader<LicenseStatusResponse> arg0,
                                           LicenseStatusResponse licenseStatusResponse) {
                    if (licenseStatusResponse != null &&
                            (licenseStatusResponse.getStatusCode() == 0 ||
                                    licenseStatusResponse.getStatusCode() == 10)) {

                        licenseController.updateLicenseStatusWithoutScheduling(licenseStatusResponse);

                        onBillingSuccess();
                    } else {
                        onBillingFailed(getString(R.string.msg_server_error));
                    }
                }

                @Override
                public Loader<LicenseStatusResponse> onCreateLoader(int arg0,
                                                                    Bundle arg1) {
                    progressDialog.show();

                    return new LicenseCheckLoader(getActivity(), licenseController.getLicense()
                            .getSerialNumber());
                }

            };

    /**
     * Queries the purchases and consumes the selected one.
     */
    public final void queryPurchases() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        // Only in-app purchases are queried here, since only non-subscription SKUs reach
        // consumption.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (queryPurchasesResult, purchasesList) ->
                handlePurchasesResult(queryPurchasesResult, purchasesList));
    }

    /**
     * Consumes the purchase at the selected SKU position when the query succeeds. A user cancel
     * just ends the attempt without a message, and any other code shows the server error.
     */
    private void handlePurchasesResult(BillingResult queryPurchasesResult, List<Purchase> purchasesList) {
        switch (queryPurchasesResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:

                // The token comes from the list entry at the selected position, so that index must
                // fall within the returned list.
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchasesList.get(licenseController.getSelectedSkuPosition()).getPurchaseToken())
                                .build();

                billingClient.consumeAsync(consumeParams, (billingResult, outToken) ->
                        handleConsumeResult(purchasesList, billingResult, outToken));
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                destroyLoaders();
                break;
            default:
                //other errors
                onBillingFailed(getActivity().getString(R.string.msg_server_error));
        }
    }

    /**
     * After a successful consume, the product falls back to the list entry at the selected
     * position only if none was stored yet, then processing starts; a failed consume ends the
     * attempt with an error.
     */
    private void handleConsumeResult(List<Purchase> purchasesList, BillingResult billingResult, String outToken) {
        if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)) {

            if (licenseController.getPurchasesProduct() == null) {
                licenseController.setInAppProduct(
                        purchasesList.get(licenseController.getSelectedSkuPosition()));
            }

            startProcessTxLoader();

        } else {
            onBillingFailed(getActivity().getString(R.string
                    .msg_server_error));
        }
    }

    /**
     * Ends the attempt through destroyLoaders, which also hides the progress dialog, then shows
     * the message briefly.
     */
    public void onBillingFailed(String failureMessage) {
        destroyLoaders();
        Toast.makeText(getActivity(), failureMessage,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Called by the license status step after the license is updated; it clears the loaders so a
     * later purchase starts fresh.
     */
    public void onBillingSuccess() {
        AnalyticsUtils.trackEvent(getActivity(), "");

        destroyLoaders();
        Toast.makeText(getActivity(), "Success!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_billing, container, false);
    }

    /**
     * Loaders are dropped and the client reference is cleared; destroyLoaders returns early once
     * the fragment is detached.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyLoaders();
        billingClient = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shared state is prepared here before any flow method runs: the LicenseController
        // instance, the progress dialog and an initial picker dialog.
        licenseController = LicenseController.getInstance(getActivity());

        // The dialog is created indeterminate and already showing, restyled with the custom layout
        // and a transparent background, made cancelable, then dismissed so it starts hidden; each
        // step shows it again.
        progressDialog = ProgressDialog.show(getActivity(), null, null, true, false);
        progressDialog.setContentView(R.layout.progress_layout);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setCancelable(true);
        progressDialog.dismiss();

        billingDialogFragment = new BillingDialogFragment();


    }

    /**
     * Loads the license status from the server.
     */
    public final void loadLicenseStatus() {
        // show is skipped when the dialog is already up, because the same instance spans
        // consecutive steps.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        // If loader already exists, it will reconnect to callback.
        getLoaderManager()
                .initLoader(R.id.get_licence_loader, null, licenseStatusLoaderCallbacks);
    }

    /**
     * Called after a SKU is picked; the loader is built from the controller's selected SKU, so the
     * position must be stored first.
     */
    public final void startPrepareTxLoader() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        getLoaderManager().initLoader(R.id.prepare_tx_loader, null, prepareTxLoaderCallbacks);
    }

    /**
     * Reached from a completed consume or from a verified purchase whose SKU is not in-app.
     */
    public final void startProcessTxLoader() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        getLoaderManager().initLoader(R.id.process_tx_loader, null, processTxLoaderCallbacks);
    }

    /**
     * Entry point of the purchase flow: shows progress and loads the SKU list. If an in_app_loader
     * still exists, initLoader reuses it and redelivers its last result instead of reloading.
     */
    public void startInApp() {
        AnalyticsUtils.trackEvent(getActivity(), "");

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        getLoaderManager().initLoader(R.id.in_app_loader, null, skuListLoaderCallbacks);
    }

    /**
     * Fallback when no SKU can be offered or the detail queries fail: ends the attempt and opens
     * the license upgrade URI with ACTION_VIEW, only while the fragment is attached.
     */
    public void startWebPayment() {
        destroyLoaders();
        if (getActivity() != null && isAdded()) {
            Intent i = new Intent(android.content.Intent.ACTION_VIEW);
            i.setData(licenseController.getLicenseUpgradeUri());
            startActivity(i);
        }
    }

    /**
     * Opens the Play purchase screen for the SKU using its cached details; with an empty map
     * nothing launches. The progress dialog is hidden either way, since the purchase result
     * arrives later through the client's listener.
     */
    public final void launchBillingFlow(String sku) {
        if (skuDetailsMap.size() > 0) {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetailsMap.get(sku))
                    .build();
            billingClient.launchBillingFlow(getActivity(), flowParams);
        }
        progressDialog.dismiss();
    }


}
