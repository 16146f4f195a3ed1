/*
 * Checks the static Elrenor calls that Unity makes by reading back the elrenor preferences file,
 * where the Elrenor class keeps its values. Each test gives UnityPlayer.currentActivity a fresh
 * activity and opens that file through it; the EULA test also uses the dialog Robolectric
 * recorded.
 */
package com.elrenor.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ElrenorUnityManagerTest {

    private SharedPreferences stored;

    @Before
    public void start() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        stored = UnityPlayer.currentActivity.getSharedPreferences("elrenor", Context.MODE_PRIVATE);
    }

    @Test
    public void userSegments() {
        // Trace: adding a and b gives {a, b}; update c replaces the set with {c}; adding d then
        // removing c leaves {d}; clear leaves an empty set, not a missing key.
        ElrenorUnityManager.addUserSegment("a");
        ElrenorUnityManager.addUserSegment("b");
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), stored.getStringSet("userSegments", null));
        ElrenorUnityManager.updateUserSegment("c");
        assertEquals(Collections.singleton("c"), stored.getStringSet("userSegments", null));
        ElrenorUnityManager.addUserSegment("d");
        ElrenorUnityManager.removeUserSegment("c");
        assertEquals(Collections.singleton("d"), stored.getStringSet("userSegments", null));
        ElrenorUnityManager.clearUserSegment("d");
        assertTrue(stored.getStringSet("userSegments", null).isEmpty());
    }

    @Test
    public void identify() {
        ElrenorUnityManager.identify("player-1");
        assertEquals("player-1", stored.getString("userId", null));
    }

    @Test
    public void eula() {
        ElrenorUnityManager.showEULA();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(stored.getBoolean("eulaAccepted", false));
        // The flag stays false while the dialog is only shown; the click's listener runs once the
        // main looper is idled.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stored.getBoolean("eulaAccepted", false));

        // Clearing the file first means eulaAccepted below can only come from
        // userAcceptedCustomEULA.
        stored.edit().clear().commit();
        ElrenorUnityManager.useCustomEULA();
        assertTrue(stored.getBoolean("customEULA", false));
        ElrenorUnityManager.userAcceptedCustomEULA();
        assertTrue(stored.getBoolean("eulaAccepted", false));
    }

    @Test
    public void googlePlayInstall() {
        // Robolectric starts with no installer name, so this is false; once the Play Store's
        // package name is set as installer, it is true.
        assertFalse(ElrenorUnityManager.isGooglePlayInstall());
        UnityPlayer.currentActivity.getPackageManager()
                .setInstallerPackageName(UnityPlayer.currentActivity.getPackageName(), "com.android.vending");
        assertTrue(ElrenorUnityManager.isGooglePlayInstall());
    }

    @Test
    public void incognito() {
        ElrenorUnityManager.setIncognito(true);
        // Incognito on writes all three collect flags false, and off writes them true.
        assertEquals(Arrays.asList(false, false, false), collecting());
        ElrenorUnityManager.setIncognito(false);
        assertEquals(Arrays.asList(true, true, true), collecting());
    }

    /**
     * Defaults of true mean that a flag never written fails the all-false check.
     */
    private java.util.List<Boolean> collecting() {
        return Arrays.asList(stored.getBoolean("collectDeviceID", true), stored.getBoolean("collectIMEI", true),
                stored.getBoolean("collectMACAddress", true));
    }
}
