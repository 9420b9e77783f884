/*
 * Declares the alarm's storage keys through StorageKey.newInstance, each with the default that is
 * returned before anything is stored: both flags off and level 0.
 */
package unnamed;

import com.telnolin.android.internal.utils.storage.BooleanStorageKey;
import com.telnolin.android.internal.utils.storage.IntegerStorageKey;
import com.telnolin.android.internal.utils.storage.StorageKey;
import com.telnolin.android.internal.utils.storage.StringStorageKey;

/**
 * Stored state of the alarm, read to restart a persistent alarm after boot.
 */
public final class AlarmSettings {

    public static final BooleanStorageKey persistentAlarmKey = StorageKey.newInstance("alarm.persistent", false);
    public static final BooleanStorageKey alarmActiveKey = StorageKey.newInstance("alarm.active", false);
    public static final IntegerStorageKey alarmLevelKey = StorageKey.newInstance("alarm.level", 0);
    public static final StringStorageKey alarmSoundKey = StorageKey.newInstance("alarm.sound", "");
}
