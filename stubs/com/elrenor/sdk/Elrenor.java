// Small working replacement for the Elrenor SDK, whose server can't be had here: it keeps what it
// is told in the context's SharedPreferences and shows the EULA in a dialog.
package com.elrenor.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class Elrenor {

    private static final String PREFERENCES = "elrenor";
    private static final String SEGMENTS = "userSegments";
    private static final String USER_ID = "userId";
    private static final String CUSTOM_EULA = "customEULA";
    private static final String EULA_ACCEPTED = "eulaAccepted";
    private static final String COLLECT_DEVICE_ID = "collectDeviceID";
    private static final String COLLECT_IMEI = "collectIMEI";
    private static final String COLLECT_MAC_ADDRESS = "collectMACAddress";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static Set<String> segments(Context context) {
        return new HashSet<String>(preferences(context).getStringSet(SEGMENTS, new HashSet<String>()));
    }

    private static void putSegments(Context context, Set<String> segments) {
        preferences(context).edit().putStringSet(SEGMENTS, segments).commit();
    }

    private static void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).commit();
    }

    public static void updateUserSegment(Context context, String userSegment) {
        Set<String> segments = new HashSet<String>();
        segments.add(userSegment);
        putSegments(context, segments);
    }

    public static void addUserSegment(Context context, String userSegment) {
        Set<String> segments = segments(context);
        segments.add(userSegment);
        putSegments(context, segments);
    }

    public static void removeUserSegment(Context context, String userSegment) {
        Set<String> segments = segments(context);
        segments.remove(userSegment);
        putSegments(context, segments);
    }

    public static void clearUserSegment(Context context) {
        putSegments(context, new HashSet<String>());
    }

    public static void identify(Context context, String userId) {
        preferences(context).edit().putString(USER_ID, userId).commit();
    }

    public static void showEULA(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("End-user licence agreement")
                .setMessage("Accept the end-user licence agreement to go on.")
                .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        putBoolean(context, EULA_ACCEPTED, true);
                    }
                })
                .show();
    }

    public static void useCustomEULA(Context context) {
        putBoolean(context, CUSTOM_EULA, true);
    }

    public static void userAcceptedCustomEULA(Context context) {
        putBoolean(context, EULA_ACCEPTED, true);
    }

    public static boolean isGooglePlayInstall(Context context) {
        return "com.android.vending".equals(
                context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }

    public static void setCollectDeviceID(Context context, boolean collect) {
        putBoolean(context, COLLECT_DEVICE_ID, collect);
    }

    public static void setCollectIMEI(Context context, boolean collect) {
        putBoolean(context, COLLECT_IMEI, collect);
    }

    public static void setCollectMACAddress(Context context, boolean collect) {
        putBoolean(context, COLLECT_MAC_ADDRESS, collect);
    }
}
