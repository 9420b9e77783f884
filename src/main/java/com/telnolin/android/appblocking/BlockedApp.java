package com.telnolin.android.appblocking;

/**
 * An app that app blocking knows of. {@code unlocked} marks a blocked app that was unlocked by
 * password until the next screen off.
 */
public final class BlockedApp {
    public final String appPackageName;
    public final String appName;
    public final boolean systemApp;
    public boolean blocked;
    public boolean unlocked;

    public BlockedApp(String appPackageName, String appName, boolean systemApp, boolean blocked, boolean unlocked) {
        this.appPackageName = appPackageName;
        this.appName = appName;
        this.systemApp = systemApp;
        this.blocked = blocked;
        this.unlocked = unlocked;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public String getAppName() {
        return appName;
    }

    public boolean isSystemApp() {
        return systemApp;
    }

    public boolean isBlocked() {
        return blocked;
    }
}
