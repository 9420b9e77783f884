/*
 * These tests cover JSONConverter. It reads the permission weights, the low and high thresholds
 * and the timestamp, both from the JSON the stub server serves and from its own convertToJSON
 * output. Malformed input must raise an IOException rather than return partial data.
 */
package com.telnolin.android.internal.privacycontrol;

import com.melnozo.mymobilesecurity.FreshAppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(FreshAppRunner.class)
public class JSONConverterTest {

    @Test
    public void readsWeightsThresholdsAndTimestampAsServedAndAsStored() throws Exception {
        // The served file is privacycontrol.json in the stub data directory, which defaults to
        // "stubs/server/data" when the property is unset.
        String served = new String(Files.readAllBytes(Paths.get(System.getProperty("stubserver.data",
                "stubs/server/data"), "privacycontrol.json")), StandardCharsets.UTF_8);
        List<WeightedPermission> weights = JSONConverter.convertJSONtoWeightedPermission(served);
        // The served file holds 22 weights, and the first is READ_SMS with weight 8.0.
        assertEquals(22, weights.size());
        assertEquals("android.permission.READ_SMS", weights.get(0).permission);
        assertEquals(8.0, weights.get(0).weight, 0);
        assertEquals(0.1, JSONConverter.extractThreshLow(served), 0);
        assertEquals(0.25, JSONConverter.extractThreshHigh(served), 0);
        assertEquals(1765843200L, JSONConverter.extractTimestamp(served));

        // One weight, two thresholds and a timestamp go through convertToJSON and must read back
        // unchanged.
        String stored = JSONConverter.convertToJSON(Arrays.asList(new WeightedPermission("android.permission.CAMERA", 2.5)),
                0.2, 0.6, 42L);
        List<WeightedPermission> back = JSONConverter.convertJSONtoWeightedPermission(stored);
        assertEquals("android.permission.CAMERA", back.get(0).permission);
        assertEquals(2.5, back.get(0).weight, 0);
        assertEquals(0.2, JSONConverter.extractThreshLow(stored), 0);
        assertEquals(0.6, JSONConverter.extractThreshHigh(stored), 0);
        assertEquals(42L, JSONConverter.extractTimestamp(stored));
    }

    @Test
    public void malformedDataIsAnIOException() {
        // The rejected cases are non-JSON text, JSON without weights, a weight given as a string,
        // and an entry without a permission.
        String[] bad = {"<html>Server error</html>", "{\"timestamp\":1}",
                "{\"weights\":[{\"permission\":\"android.permission.CAMERA\",\"weight\":\"high\"}]}",
                "{\"weights\":[{\"weight\":1}]}"};
        for (String json : bad) {
            try {
                JSONConverter.convertJSONtoWeightedPermission(json);
                fail("parsed " + json);
            } catch (IOException expected) {
            }
        }
        // A missing threshHigh key is an IOException too, even when threshLow is present.
        try {
            JSONConverter.extractThreshHigh("{\"threshLow\":0.1}");
            fail("no threshHigh");
        } catch (IOException expected) {
        }
    }
}
