/*
 * Boots the app: it reads the config.json asset into a Config and a SnappiiAppModule, then takes
 * the Play licence key from it and starts PurchaseHelper's billing setup. The user's purchases are
 * loaded into PurchasesInfo only once that setup reports success. The static sInstance lets other
 * code reach these objects without a Context. If config.json can't be read, onCreate stops early,
 * so UserInfo, PurchaseHelper and PurchasesInfo stay null.
 */
package com.solrafen.snappii;

import android.app.Application;

import com.solrafen.snappii.application.AppInfo;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.UserInfo;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.iap.PurchasesInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import timber.log.Timber;

public class SnappiiApplication extends Application {

    /**
     * Set at the start of onCreate, so it is null only before the platform has created the
     * application; getConfig checks for that case.
     */
    private static SnappiiApplication sInstance;

    private Config mConfig;
    private SnappiiAppModule mAppModule;
    private UserInfo mUserInfo;
    private PurchaseHelper mPurchaseHelper;
    private PurchasesInfo mPurchasesInfo;

    public static SnappiiApplication getInstance() {
        return sInstance;
    }

    public static Config getConfig() {
        return sInstance == null ? null : sInstance.mConfig;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the config is read, so getInstance returns this object even when reading
        // fails.
        sInstance = this;
        Timber.plant(new Timber.DebugTree());

        String licenceKey;
        // The asset needs "purchases" (read by Config), "appInfo" and "googlePlayLicenceKey"; any
        // missing key throws JSONException. mConfig is assigned first, so a missing "appInfo"
        // leaves mConfig set but mAppModule null.
        try (InputStream in = getAssets().open("config.json")) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            mConfig = new Config(json);
            mAppModule = new SnappiiAppModule(new AppInfo(json.getJSONObject("appInfo")));
            licenceKey = json.getString("googlePlayLicenceKey");
        } catch (IOException | JSONException e) {
            Timber.e(e, "The app's config can't be read");
            return;
        }
        mUserInfo = new UserInfo();

        mPurchaseHelper = new PurchaseHelper(this, licenceKey);
        // loadPurchasesInfo runs only after a successful setup; a failed setup is logged and
        // leaves getPurchasesInfo null.
        mPurchaseHelper.startSetup(result -> {
            Timber.i("In-app billing setup: " + result);
            if (result.isSuccess()) {
                loadPurchasesInfo();
            }
        });
    }

    /**
     * Loads the user's purchases and the SKU details again, and keeps them as {@link #getPurchasesInfo()}.
     */
    public void loadPurchasesInfo() {
        // When updatePurchaseInfo throws IabAsyncInProgressException, this logs it and nothing is
        // reloaded, so the previous PurchasesInfo (or null) stays.
        try {
            mPurchaseHelper.updatePurchaseInfo((result, purchasesInfo) -> {
                Timber.i("Purchase info: " + result);
                if (result.isSuccess()) {
                    // Replaced only on success; a failed query keeps the earlier value.
                    mPurchasesInfo = purchasesInfo;
                }
            });
        } catch (PurchaseHelper.IabAsyncInProgressException e) {
            Timber.e(e, "Purchase info not loaded");
        }
    }

    public PurchaseHelper getPurchaseHelper() {
        return mPurchaseHelper;
    }

    /**
     * Null until the first successful load.
     */
    public PurchasesInfo getPurchasesInfo() {
        return mPurchasesInfo;
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public SnappiiAppModule getAppModule() {
        return mAppModule;
    }
}
