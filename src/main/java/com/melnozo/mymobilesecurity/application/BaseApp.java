/*
 * Application entry point that prepares shared state before any screen runs. onCreate returns
 * early in the LeakCanary analyzer process. Otherwise it stores the application context
 * statically, records upgrade and recreation flags, disables the device lock receiver until the
 * EULA is accepted, installs the default font and Paper storage, then runs initIkarus and finally
 * installs leak watching. initIkarus sets up the SIM registry and, only after the EULA is
 * accepted, schedules licence updates, optionally auto-starts the antivirus stack through
 * initIkarusAntiVirus, and enables process restarts. Flavour subclasses get this whole sequence
 * through super.onCreate.
 */
package com.melnozo.mymobilesecurity.application;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.telnolin.android.continuousexecution.IkarusProcessRestarter;
import com.telnolin.android.privacycontrol.IkarusPrivacyControl;
import com.telnolin.android.theftprotection.IkarusDeviceLocker;
import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteControl;
import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.controller.AntiTheftController;
import com.melnozo.mymobilesecurity.controller.AntiVirusController;
import com.melnozo.mymobilesecurity.controller.AntiVirusDatabaseController;
import com.melnozo.mymobilesecurity.controller.LicenseController;
import com.melnozo.mymobilesecurity.controller.LogController;
import com.melnozo.mymobilesecurity.controller.NotificationController;
import com.melnozo.mymobilesecurity.controller.SimChangeController;
import com.melnozo.mymobilesecurity.preferences.AntivirusPreferencesHelper;
import com.melnozo.mymobilesecurity.preferences.GeneralPreferencesHelper;
import com.melnozo.mymobilesecurity.preferences.LicensePreferencesHelper;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.paperdb.Paper;

/**
 * This the base class for the application, each flavour should extends this
 * to define its own custom functionality.
 */
public abstract class BaseApp extends Application {

    /**
     * Assigned in onCreate. It is null before that and stays null in the analyzer process.
     */
    public static Context appContext;

    public RefWatcher refWatcher;

    /**
     * Static access for code that holds no Context. It returns null if called before onCreate.
     */
    public static Context getCtx() {
        return appContext;
    }
    
    /**
     * The cast succeeds only when the running Application is a BaseApp subclass.
     */
    public static BaseApp getInstance(Context context) {
        return (BaseApp) context.getApplicationContext();
    }

    /**
     * Null until LeakCanary.install runs at the end of onCreate, and always null in the analyzer
     * process.
     */
    public static RefWatcher getRefWatcher(Context context) {
        BaseApp application = (BaseApp) context.getApplicationContext();
        return application.refWatcher;
    }

    /**
     * Disable deviceLockReceiver from the Android subsystem,
     */
    public final void disableDeviceLockReceiver(){
        // Names the library's device locker receiver inside this package so PackageManager can
        // switch that component off.
        ComponentName deviceLockReceiver = new ComponentName(this,
                IkarusDeviceLocker.Receiver.class);
        PackageManager pm = getPackageManager();
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        pm.setComponentEnabledSetting(deviceLockReceiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public void initIkarus(){
        LogController.log("Application started");

        // Initialize whole sim registry
        SimChangeController.getInstance(this).initialize();

        LogController.log("[isEULAAccepted] " + LicensePreferencesHelper.getInstance(this).isEULAAccepted());
        if( LicensePreferencesHelper.getInstance(this).isEULAAccepted() ) {

            // Initialize whole EULA registry
            GeneralPreferencesHelper.getInstance(this).initializeEulaDependencies();

            // Reached only after EULA acceptance, so no licence update is scheduled for a user who
            // has not agreed.
            LicenseController.getInstance(this).scheduleLicenceUpdate();
            if (GeneralPreferencesHelper.getInstance(this).isAutoStart()) {
                initIkarusAntiVirus();
            }
            IkarusProcessRestarter.enable(this, false);
        }
    }

    public void initIkarusAntiVirus() {
        // Initialize all libraries
        IkarusRemoteControl.initialize(this);
        IkarusPrivacyControl.initialize(this);

        AntiVirusController.getInstance(this).initialize();
        AntiVirusDatabaseController.getInstance(this).initialize();
        // If the antivirus engine did not come up, the app is stopped and the anti-theft and
        // notification setup below are skipped.
        if (!AntiVirusController.getInstance(this).isIkarusInitialized()){
            AntivirusPreferencesHelper.getInstance(this).stopApp(true);
            return;
        }
        AntiTheftController.getInstance(this).initialize();
        NotificationController.getInstance(this).refreshNotificationStatus();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LeakCanary's heap analysis runs in a process of its own, which needs none of the setup.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }

        appContext = getApplicationContext();

        // Record whether the app was updated from phase one
        if (!GeneralPreferencesHelper.getInstance(this).contains(GeneralPreferencesHelper.KEY_UPDATED_FROM_PHASE_ONE)) {
            // Written only while the key is absent, so the value is fixed on the first launch that
            // runs this code; an install that is not a first install is marked as updated.
            GeneralPreferencesHelper.getInstance(this).setUpdatedFromPhaseONE(!GeneralPreferencesHelper.getInstance(this).isFirstInstall());
        }

        if(!LicensePreferencesHelper.getInstance(this).isEULAAccepted()) {
            // Disable device lock receiver
            disableDeviceLockReceiver();
        }
        // Set on each process start that passes the analyzer check.
        GeneralPreferencesHelper.getInstance(this).setAppRecreated(true);

        // Applies the default font path to inflated views through ViewPump; layouts can override
        // it with the fontPath attribute.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/DINPro-Regular.otf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // Paper is initialised before initIkarus runs.
        Paper.init(getApplicationContext());

        initIkarus();

        // Installed last, so refWatcher is still null during the rest of startup.
        refWatcher = LeakCanary.install(this);

    }

}
