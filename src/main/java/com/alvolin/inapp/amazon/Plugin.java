/*
 * Wraps the Amazon in-app purchasing library for a host app. The constructor registers a
 * PurchaseObserver, which answers the library's callbacks, sets the current user and writes
 * purchases into that user's SharedPreferences. The query methods here read and decrement those
 * entries under the observer's getKey. A status shared by all instances moves from initialising
 * through logging to ready, and the queries read stored data only once it is ready.
 */
package com.alvolin.inapp.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.HashMap;
import java.util.Map;

public class Plugin {

    private static final String TAG = "InAppPluginAmazon";
    /**
     * Maps each purchase request id to the SKU it was bought for, so a response carrying only the
     * id can name the SKU.
     */
    public Map<String, String> mRequestIds;
    /**
     * Static, so the status is shared by all Plugin instances and their observers.
     */
    public static Status mStatus = Status.initialising;
    Activity activity;
    private PurchaseObserver mPurchaseObserver;
    private String mCurrentUser;

    public Plugin(Activity activity) {
        this.activity = activity;
        Log.d(TAG, "Plugin created. Activity used: " + activity.toString());
        mRequestIds = new HashMap<String, String>();

        mPurchaseObserver = new PurchaseObserver(this);
        PurchasingManager.registerObserver(mPurchaseObserver);
    }

    public boolean IsReady() {
        return mStatus == Status.ready;
    }

    public void Pause() {
    }

    /**
     * Starts a fresh user id lookup; the answer arrives in the observer's onGetUserIdResponse,
     * which moves the status to ready or nouser.
     */
    public void Resume() {
        SetStatus(Status.logging);
        PurchasingManager.initiateGetUserIdRequest();
    }

    public void Shutdown() {
        if (mStatus != Status.shut) {
            SetStatus(Status.shut);
        }
    }

    public void BuyItem(String sku) {
        String requestId = PurchasingManager.initiatePurchaseRequest(sku);
        storeRequestId(requestId, sku);
        Log.d(TAG, "buying: " + sku + " requestId: " + requestId);
    }

    /**
     * Removes number units and returns number, or returns 0 and changes nothing when too few are
     * held: with a balance of 3, consuming 2 stores 1 and returns 2, while consuming 5 returns 0.
     */
    public int ConsumeItem(String sku, int number) {
        SharedPreferences preferences = getSharedPreferencesForCurrentUser();
        String key = mPurchaseObserver.getKey(sku);
        int balance = preferences.getInt(key, 0);
        
        Log.d(TAG, "consuming " + number + " items of " + balance);

        if (number <= balance) {
            SharedPreferences.Editor editor = getSharedPreferencesEditor();
            editor.putInt(key, balance - number);
            editor.commit();
        } else {
            Log.e(TAG, "Not enough items to consume (" + balance + " but requested " + number + ")");
            return 0;
        }

        return number;
    }

    private void storeRequestId(String requestId, String sku){
        mRequestIds.put(requestId, sku);
    }

    /**
     * Returns 1 only when ready and the SKU's entitlement flag is set; otherwise it hands back the
     * caller's waiting value unchanged.
     */
    public int GetEntitled(String sku, int waiting) {
        if (mStatus == Status.ready) {
            SharedPreferences preferences = getSharedPreferencesForCurrentUser();
            String key = mPurchaseObserver.getKey(sku);
            if (preferences.getBoolean(key, false)) return 1;
        }
        return waiting;
    }

    /**
     * Consumes the whole balance at once: a balance of 4 returns 4 and leaves 0.
     */
    public int GetConsumable(String sku) {
        if (mStatus == Status.ready) {
            SharedPreferences preferences = getSharedPreferencesForCurrentUser();
            String key = mPurchaseObserver.getKey(sku);
            int balance = preferences.getInt(key, 0);
            if (balance > 0) {
                Log.d(TAG, "We have " + balance + " " + sku + " to consume");
                return ConsumeItem(sku, balance);
            }
        }

        return 0;
    }

    public String Status() {
        return mStatus.name();
    }

    /**
     * When no ANDROID_ID is available, it falls back to an underscore followed by 13 digits, each
     * the length modulo 10 of one Build field; a BOARD of seven characters contributes 7.
     */
    public String GetDeviceID() {
        String android_id = Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (android_id == null) {
            android_id = "_" +
                    (Build.BOARD.length()%10) +
                    (Build.BRAND.length()%10) +
                    (Build.CPU_ABI.length()%10) +
                    (Build.DEVICE.length()%10) +
                    (Build.DISPLAY.length()%10) +
                    (Build.HOST.length()%10) +
                    (Build.ID.length()%10) +
                    (Build.MANUFACTURER.length()%10) +
                    (Build.MODEL.length()%10) +
                    (Build.PRODUCT.length()%10) +
                    (Build.TAGS.length()%10) +
                    (Build.TYPE.length()%10) +
                    (Build.USER.length()%10);
        }
        return android_id;
    }

    public void SetStatus(Status status) {
        Plugin.mStatus = status;
        Log.v(TAG, "New status = " + this.Status());
    }

    /**
     * The user id is the preferences file name, so each user has a separate store; call it only
     * after setCurrentUser.
     */
    SharedPreferences getSharedPreferencesForCurrentUser() {
        return activity.getSharedPreferences(this.mCurrentUser, Context.MODE_PRIVATE);
    }

    SharedPreferences.Editor getSharedPreferencesEditor() {
        return this.getSharedPreferencesForCurrentUser().edit();
    }

    String getCurrentUser() {
        return this.mCurrentUser;
    }

    void setCurrentUser(String userId) {
        this.mCurrentUser = userId;
        SetStatus(Status.ready);
    }

    public enum Status {
        initialising,
        logging,
        ready,
        nouser,
        unsupported,
        shut
    }

}
