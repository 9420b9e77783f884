/*
 * Checks the device-locker password store and the device-admin guard on lock and wipe. The
 * password test reads the stored values through IkarusDeviceLockerPassword.password's hashedKey
 * and notHashedKey to see what is actually kept. The lock test switches the shadow
 * DevicePolicyManager's active admin on, so that lock and wipe are first refused and then carried
 * out.
 */
package com.telnolin.android.theftprotection;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.melnozo.mymobilesecurity.FreshAppRunner;
import com.melnozo.mymobilesecurity.activity.DeviceLockerInformationActivity;
import com.telnolin.android.internal.utils.password.NoIkarusPasswordAvailableException;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshAppRunner.class)
public class IkarusDeviceLockerTest {

    @Test
    public void passwordIsLegalWithoutEdgeSpacesAndIsStoredSaltedAndHashed() {
        Application app = Device.install();
        // With nothing saved, comparing throws instead of returning false.
        assertThrows(NoIkarusPasswordAvailableException.class,
                () -> IkarusDeviceLockerPassword.equalsSavedPassword(app, "my pw"));
        // An empty password, or one with a leading or trailing blank, is rejected; a blank inside
        // is allowed.
        for (String illegal : new String[]{"", " my pw", "my pw "}) {
            assertThrows(IllegalIkarusDeviceLockerPasswordException.class,
                    () -> IkarusDeviceLockerPassword.savePassword(app, illegal));
        }
        assertFalse(IkarusDeviceLockerPassword.isPasswordSaved(app));

        IkarusDeviceLockerPassword.savePassword(app, "my pw");
        // Reads the stored value directly to check that the plain text does not appear in it.
        String stored = IkarusDeviceLockerPassword.password.hashedKey.get(app);
        assertFalse(stored.contains("my pw"));
        assertTrue(IkarusDeviceLockerPassword.equalsSavedPassword(app, "my pw"));
        // Comparison is exact: a trailing blank or a change of case does not match.
        assertFalse(IkarusDeviceLockerPassword.equalsSavedPassword(app, "my pw "));
        assertFalse(IkarusDeviceLockerPassword.equalsSavedPassword(app, "My pw"));
        IkarusDeviceLockerPassword.savePassword(app, "my pw");
        // Saving the same password again stores a different value, yet it still matches, so each
        // save uses a fresh salt.
        assertNotEquals(stored, IkarusDeviceLockerPassword.password.hashedKey.get(app));
        assertTrue(IkarusDeviceLockerPassword.equalsSavedPassword(app, "my pw"));

        // A password kept in plain text by an older version still counts until the next save.
        IkarusDeviceLockerPassword.clearPassword(app);
        assertFalse(IkarusDeviceLockerPassword.isPasswordSaved(app));
        // Writes straight into the plain-text slot, the way older stored data would look.
        IkarusDeviceLockerPassword.password.notHashedKey.set(app, "old pw");
        assertTrue(IkarusDeviceLockerPassword.equalsSavedPassword(app, "old pw"));
        // The cleared hashed password no longer matches; only the plain-text one does.
        assertFalse(IkarusDeviceLockerPassword.equalsSavedPassword(app, "my pw"));
    }

    @Test
    public void lockAndWipeNeedDeviceAdmin() throws Exception {
        Application app = Device.install();
        IkarusDeviceLocker.initialize(app, DeviceLockerInformationActivity.class);
        DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Without an active admin, lock and wipe both throw, and neither starts an activity nor
        // calls wipe.
        assertThrows(IkarusNotDeviceAdministratorException.class, IkarusDeviceLocker::lock);
        assertThrows(IkarusNotDeviceAdministratorException.class,
                () -> IkarusDeviceWiper.wipeDevice(app, IkarusDeviceWiper.Scope.EVERYTHING));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, shadowOf(policy).getWipeCalledTimes());

        // Makes the locker's own receiver component the active admin, which is what lock and wipe
        // check for.
        shadowOf(policy).setActiveAdmin(new ComponentName(app, IkarusDeviceLocker.Receiver.class));
        IkarusDeviceLocker.lock();
        // Lock starts the activity class that was passed to initialize.
        assertEquals(DeviceLockerInformationActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        IkarusDeviceWiper.wipeDevice(app, IkarusDeviceWiper.Scope.EVERYTHING);
        // The count is exactly one because the first attempt was refused.
        assertEquals(1, shadowOf(policy).getWipeCalledTimes());
    }
}
