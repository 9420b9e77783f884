/*
 * These tests cover the privacy rating. They store three weights, READ_SMS 6, CAMERA 3 and
 * com.other.INTERNET 1 (10 in all), with thresholds 0.2 and 0.5. An app's rating is the sum of the
 * weights of its granted system permissions, matched by the last segment of the name, divided by
 * the sum of all weights. The tests also check that stored weights reload, that the updater leaves
 * newer stored data alone, and that the availability check reports an error when the server has no
 * data.
 */
package com.telnolin.android.privacycontrol;

import android.Manifest.permission;
import android.app.Application;
import android.os.Looper;

import com.melnozo.mymobilesecurity.FreshAppRunner;
import com.telnolin.android.internal.privacycontrol.WeightedPermission;
import com.telnolin.android.internal.privacycontrol.WeightsManager;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import host.Device;

import static com.melnozo.mymobilesecurity.activity.PrivacyControlActivityTest.installApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshAppRunner.class)
public class IkarusPrivacyRatingTest {

    static void storeWeights(Application app, long timestamp) throws Exception {
        // initialize runs before updateDatabase, which stores and applies the three weights and
        // both thresholds with the given timestamp.
        IkarusPrivacyControl.initialize(app);
        WeightsManager.updateDatabase(Arrays.asList(new WeightedPermission("android.permission.READ_SMS", 6),
                new WeightedPermission("android.permission.CAMERA", 3), new WeightedPermission("com.other.INTERNET", 1)),
                0.2, 0.5, timestamp);
    }

    @Test
    public void ratingSumsWeightsOfGrantedSystemPermissionsByLastNameOverAllWeights() throws Exception {
        Application app = Device.install();
        storeWeights(app, 5);
        // READ_SMS and INTERNET (weight of "com.other.INTERNET") granted, VIBRATE granted without weight,
        // a custom permission granted, CAMERA requested but not granted.
        installApp(app, "com.example.app", "App", 4, permission.READ_SMS, permission.INTERNET, permission.VIBRATE,
                "com.example.permission.READ_SMS", permission.CAMERA);

        // The granted READ_SMS gives 6 and the granted INTERNET matches com.other.INTERNET for 1,
        // so the sum is 7. CAMERA is not granted, VIBRATE has no weight and the custom READ_SMS is
        // not a system permission, so 7 / 10 = 0.7.
        assertEquals(7 / 10.0, new IkarusPrivacyRating(app, "com.example.app").getNormalized(), 1e-9);
        Map<String, Double> expected = new HashMap<>();
        expected.put("READ_SMS", 6.0);
        expected.put("INTERNET", 1.0);
        expected.put("VIBRATE", null);
        // Ratings are keyed by the last name segment. VIBRATE is present with a null weight, while
        // the ungranted CAMERA and the custom permission are absent.
        assertEquals(expected, IkarusAppPermissionRetriever.retrievePermissionRatings(app, "com.example.app"));
        assertEquals(0.2, IkarusPrivacyRatingThresholds.getSafe(app), 0);
        assertEquals(0.5, IkarusPrivacyRatingThresholds.getDangerous(app), 0);
    }

    @Test
    public void storedWeightsAreLoadedAgainOnStart() throws Exception {
        Application app = Device.install();
        storeWeights(app, 5);
        // Applying an empty list with zeros clears the weights in memory, so only the stored copy
        // can bring them back.
        WeightsManager.apply(Collections.<WeightedPermission>emptyList(), 0, 0, 0);

        WeightsManager.initialize(app);

        assertEquals(10, WeightsManager.getSum(), 0);
        assertEquals(6.0, WeightsManager.getAllPermissions().get("READ_SMS"), 0);
        assertEquals(0.5, IkarusPrivacyRatingThresholds.getDangerous(app), 0);
        assertEquals(5, WeightsManager.getLastUpdateTimestamp());
    }

    @Test
    public void serverDataNotNewerThanStoredLeavesWeightsAlone() throws Exception {
        Application app = Device.install();
        // With Long.MAX_VALUE as the stored timestamp, no served data can be newer.
        storeWeights(app, Long.MAX_VALUE);
        final PrivacyControlUpdateResult[] result = new PrivacyControlUpdateResult[1];
        final int[] stored = new int[1];
        IkarusPrivacyControlUpdater.registerListener(new IkarusPrivacyControlUpdaterListener() {
            public void onPrivacyControlUpdateStarted(PrivacyControlUpdateEvent event) {
            }

            public void onPrivacyControlUpdateProgress(PrivacyControlUpdateEvent event) {
                stored[0]++;
            }

            public void onPrivacyControlUpdateCompleted(PrivacyControlUpdateResult r, PrivacyControlUpdateEvent event) {
                result[0] = r;
            }
        });
        IkarusPrivacyControlUpdater.start(app, "mymobilesecurity", null);
        // The loop makes at most 200 rounds of 50 ms, pumping the main looper, until the
        // completion callback sets a result.
        for (int i = 0; i < 200 && result[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The result is UPDATED, yet no progress was reported and the sum is still 10. SEND_SMS,
        // absent from the stored weights, is still absent, so the served data was not applied.
        assertEquals(PrivacyControlUpdateResult.UPDATED, result[0]);
        assertEquals(0, stored[0]);
        assertEquals(10, WeightsManager.getSum(), 0);
        assertNull(WeightsManager.getAllPermissions().get("SEND_SMS"));
    }

    @Test
    public void availabilityCheckReportsAnErrorWhenTheServerHasNothingToDeliver() throws Exception {
        Application app = Device.install();
        final String[] answer = new String[1];
        String data = System.getProperty("stubserver.data");
        // An empty temporary directory as the server's data leaves nothing to deliver; the finally
        // block restores the original directory.
        System.setProperty("stubserver.data", Files.createTempDirectory("no-weights").toString());
        try {
            IkarusPrivacyControlUpdater.startAvailabilityCheck(app, "mymobilesecurity",
                    new IkarusPrivacyControlUpdater.AvailabilityCheckResultHandler() {
                        public void doHandleResult(boolean updateAvailable) {
                            answer[0] = "available: " + updateAvailable;
                        }

                        public void doHandleError() {
                            answer[0] = "error";
                        }
                    });
            // The loop waits at most 200 rounds of 50 ms for either handler method to set the
            // answer.
            for (int i = 0; i < 200 && answer[0] == null; i++) {
                Thread.sleep(50);
            }
        } finally {
            System.setProperty("stubserver.data", data);
        }
        assertEquals("error", answer[0]);
    }
}
