package unnamed;

import com.telnolin.android.internal.utils.storage.BooleanStorageKey;
import com.telnolin.android.internal.utils.storage.StringStorageKey;

/**
 * Stored settings of the SMS remote control.
 */
public final class RemoteControlSettings {

    public static final StringStorageKey MESSAGE_SEPARATOR =
            new StringStorageKey("remotecontrol.message_separator", "*");
    /** Originator of the last command SMS, the recipient of its answer. */
    public static final StringStorageKey SENDER = new StringStorageKey("remotecontrol.sender", "");
    public static final BooleanStorageKey DEVICE_ADMINISTRATOR_REQUIRED =
            new BooleanStorageKey("remotecontrol.device_administrator_required", false);
}
