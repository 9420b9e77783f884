/*
 * Reduces several controller checks to one SecurityState by returning at the first check that
 * fails, in the enum's worst-first order, and SAFE when every check passes.
 */
package com.melnozo.mymobilesecurity.state;

import android.content.Context;

import com.melnozo.mymobilesecurity.controller.AntiVirusController;
import com.melnozo.mymobilesecurity.controller.AntiVirusDatabaseController;

/**
 * Derives the security state: unignored infections first, then a missing database, then
 * real-time or link protection switched off.
 */
public class SecurityStateStrategy {

    public static SecurityState getSecurityState(Context context) {
        AntiVirusController antiVirusController = AntiVirusController.getInstance(context);
        AntiVirusDatabaseController databaseController = AntiVirusDatabaseController.getInstance(context);
        // Infections are counted only once the engine reports it is initialized; before that this
        // check falls through to the database test.
        if (antiVirusController.isIkarusInitialized() && antiVirusController.getUnignoredInfectionCount() > 0) {
            return SecurityState.VIRUS_INFECTION_FOUND;
        }
        if (!databaseController.hasDatabase()) {
            return SecurityState.NO_DATABASE;
        }
        // Either switch being off is enough, so SAFE needs both real-time protection and
        // malicious-link protection on.
        if (!antiVirusController.isRealTimeProtectionEnabled() || !antiVirusController.isMaliciousLinksEnabled()) {
            return SecurityState.PROTECTION_OFF;
        }
        return SecurityState.SAFE;
    }
}
