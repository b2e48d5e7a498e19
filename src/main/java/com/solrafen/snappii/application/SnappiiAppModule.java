/*
 * Holds the AppInfo that SnappiiApplication builds from the "appInfo" object of config.json.
 */
package com.solrafen.snappii.application;

/**
 * The app module that the app runs: here, the app info that its data give.
 */
public class SnappiiAppModule {

    private final AppInfo mAppInfo;

    public SnappiiAppModule(AppInfo appInfo) {
        mAppInfo = appInfo;
    }

    public AppInfo getAppInfo() {
        return mAppInfo;
    }
}
