package com.telnolin.android.internal.theftprotection;

import com.telnolin.android.internal.utils.storage.BooleanStorageKey;
import com.telnolin.android.internal.utils.storage.StringStorageKey;

/**
 * Stored state of the SIM-change detection.
 */
public final class SimChangePreferenceKeys {

    /**
     * Set until the first initialization on Android 10 or later, which stores a new baseline
     * because the SIM id readable there differs from the one stored before.
     */
    public static final BooleanStorageKey SIM_UPDATE_ANDROID10 =
            new BooleanStorageKey("simchange.update_android10", true);
    public static final BooleanStorageKey SIM_CHANGE_DETECTION_INITIALIZED =
            new BooleanStorageKey("simchange.detection_initialized", false);
    /** Id of the SIM last seen, see {@link CurrentSim}. */
    public static final StringStorageKey PREVIOUS_SIM_CARD_ID =
            new StringStorageKey("simchange.previous_sim_card_id", "");
    public static final BooleanStorageKey SIM_CHANGE_DETECTION_ENABLED =
            new BooleanStorageKey("simchange.detection_enabled", false);
}
