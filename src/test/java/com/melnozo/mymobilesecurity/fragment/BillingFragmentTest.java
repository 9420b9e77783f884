/*
 * Tests the premium gate and the billing fragment. Premium actions on the scan and anti-theft
 * screens show a dialog tagged DIALOG until a paid licence is stored, and the upgrade path fetches
 * store product details and opens the web payment page. Anti-theft options are chosen by clicking
 * list rows in the fragment held in enter_anti_theft_password_container, idling the main looper so
 * the click's work runs. The purchase test drives BillingFragment's loaders directly: it preloads
 * product details, waits for the preparation loader to give the controller a payload, hands over a
 * purchase as the listener would, then runs the verify loader against the stub server, which does
 * not find the purchase paid.
 */
package com.melnozo.mymobilesecurity.fragment;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.melnozo.mymobilesecurity.FreshAppRunner;
import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.activity.AntiTheftOptionsActivity;
import com.melnozo.mymobilesecurity.activity.AntiTheftRemoteLocateActivity;
import com.melnozo.mymobilesecurity.activity.AntiVirusScanOptionActivity;
import com.melnozo.mymobilesecurity.activity.LicenseReminderActivity;
import com.melnozo.mymobilesecurity.controller.LicenseController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import host.Device;
import stubserver.BackendHandler;

import static com.melnozo.mymobilesecurity.controller.LicenseTestSupport.await;
import static com.melnozo.mymobilesecurity.controller.LicenseTestSupport.register;
import static com.melnozo.mymobilesecurity.controller.LicenseTestSupport.storePaidLicence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshAppRunner.class)
public class BillingFragmentTest {

    /**
     * Fragment tag under which the premium dialog is shown and looked up.
     */
    static final String DIALOG = "LicenseManager.Dialog";

    static AntiTheftOptionsActivity antiTheftOptions() {
        return Robolectric.buildActivity(AntiTheftOptionsActivity.class).setup().get();
    }

    /**
     * The position is the row index in the options list; the tests use rows 1 and 4 as premium
     * actions, and once the licence is paid row 1 opens remote locate.
     */
    static void clickOption(AntiTheftOptionsActivity screen, int position) {
        ListView list = (ListView) screen.getSupportFragmentManager()
                .findFragmentById(R.id.enter_anti_theft_password_container).getView();
        // No row view is passed; the position doubles as the item id.
        list.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Dismisses the premium dialog if it is shown; true when it was.
     */
    static boolean closePremiumDialog(FragmentActivity screen) {
        // Null when no premium dialog was added, which callers read as the action going through
        // without the gate.
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(DIALOG);
        if (dialog == null) {
            return false;
        }
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        return true;
    }

    @Test
    public void premiumActionsShowPremiumDialogUntilLicenceIsPaid() {
        Application app = Device.install();
        register("Ann", "ann.premium@example.org");
        AntiVirusScanOptionActivity scanOptions = Robolectric.buildActivity(AntiVirusScanOptionActivity.class).setup().get();
        scanOptions.findViewById(R.id.custom_scan_button).performClick();
        ShadowLooper.idleMainLooper();
        // For a free user, custom scan is gated behind the premium dialog.
        assertTrue(closePremiumDialog(scanOptions));

        AntiTheftOptionsActivity screen = antiTheftOptions();
        clickOption(screen, 1);
        assertTrue(closePremiumDialog(screen));
        clickOption(screen, 4);
        assertTrue(closePremiumDialog(screen));
        // Clears activities started so far, so the next started activity is the one opened after
        // paying.
        shadowOf(app).clearNextStartedActivities();

        // With a paid licence, row 1 opens remote locate directly and shows no dialog.
        storePaidLicence(app);
        clickOption(screen, 1);
        assertFalse(closePremiumDialog(screen));
        assertEquals(AntiTheftRemoteLocateActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upgradeGetsStoreDetailsOwnsNothingAndOpensWebPaymentWithLicenceFree() throws Exception {
        Application app = Device.install();
        register("Ann", "ann.upgrade@example.org");
        // Clears the activities started by registration, so the next one is the payment page.
        shadowOf(app).clearNextStartedActivities();
        AntiTheftOptionsActivity screen = antiTheftOptions();
        clickOption(screen, 4);
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(DIALOG);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts the upgrade, which adds a billing fragment tagged billing as
        // a child of the options fragment.
        ShadowLooper.idleMainLooper();

        BillingFragment billing = (BillingFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.enter_anti_theft_password_container).getChildFragmentManager().findFragmentByTag("billing");
        // Waiting for a started activity means the store query has finished and the page is open.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent page = shadowOf(app).getNextStartedActivity();
        // The product list must match BackendHandler.SKUS in order: the first is a one-off product
        // and the second a subscription.
        assertEquals(Arrays.asList(BackendHandler.SKUS), billing.skuListResponse.getSkuList());
        assertEquals("inapp", billing.skuDetailsMap.get(BackendHandler.SKUS[0]).getType());
        assertEquals("subs", billing.skuDetailsMap.get(BackendHandler.SKUS[1]).getType());
        // The page opens as a plain VIEW intent on the controller's upgrade URI, under the app's
        // server_url.
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(LicenseController.getInstance(app).getLicenseUpgradeUri(), page.getData());
        assertTrue(page.getDataString().startsWith(app.getString(R.string.server_url) + "/"));
        // Once the page opens, the progress dialog is closed, no billing error dialog is shown,
        // and the licence stays free because nothing is owned.
        assertFalse(billing.progressDialog.isShowing());
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("BillingFragment.Dialog"));
        assertFalse(LicenseController.getInstance(app).allowPremiumFeatures());
    }

    @Test
    public void purchaseThatServerFindsUnpaidEndsInErrorWithFreeLicence() throws Exception {
        Application app = Device.install();
        // The reminder screen hosts the billing fragment directly.
        LicenseReminderActivity screen = Robolectric.buildActivity(LicenseReminderActivity.class).setup().get();
        BillingFragment billing = screen.reminderFragment;
        LicenseController controller = LicenseController.getInstance(app);
        // Preloading one product and selecting position 0 gives the preparation loader its
        // product.
        controller.addSkuDetails(new SkuDetails("{\"productId\":\"premium_one_year\",\"type\":\"inapp\","
                + "\"price\":\"EUR 9.99\",\"price_amount_micros\":9990000,\"price_currency_code\":\"EUR\"}"));
        controller.setSelectedSkuPosition(0);
        billing.startPrepareTxLoader();
        // The preparation loader obtains a transaction payload; the test waits until it is stored
        // on the controller.
        await(() -> controller.getPayload() != null);

        // The store's answer to the billing flow, as the purchase listener hands it on.
        controller.setInAppProduct(new Purchase("{\"productId\":\"premium_one_year\",\"purchaseToken\":\"t1\"}", "sig"));
        // Starts verification as the billing flow would after the store's answer.
        billing.getLoaderManager().initLoader(R.id.verify_tx_loader, null, billing.verifyTxLoaderCallbacks);
        // The stub server does not confirm the purchase, so the fragment shows the server-error
        // toast.
        await(() -> app.getString(R.string.msg_server_error).equals(ShadowToast.getTextOfLatestToast()));

        // The verify request sent to the server contains the payload obtained during preparation.
        assertTrue(BackendHandler.lastRequest("/inapp/verify").contains(controller.getPayload()));
        assertFalse(billing.progressDialog.isShowing());
        // After the failed verification, the reminder screen stays open and premium stays off.
        assertFalse(screen.isFinishing());
        assertFalse(controller.allowPremiumFeatures());
    }
}
