/*
 * Calls the Amazon purchasing plugin, then the Elrenor manager, in a fixed order and prints each
 * result. Status is read both before and after runMainLooper. PurchasingManager posts its answers
 * to the main looper, so a read straight after a call shows the state before any answer has
 * arrived.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.alvolin.inapp.amazon.Plugin;
import com.elrenor.unity.ElrenorUnityManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Unity's part under Robolectric. It builds the activity, hands it to both plugins
 * as Unity does, runs the main looper while the SDK answers, and prints each result.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // printElrenor reads the preferences through this field, so it must be set before the
        // Elrenor calls; ElrenorUnityManagerTest sets it the same way before each test.
        UnityPlayer.currentActivity = activity;

        Plugin plugin = new Plugin(activity);
        print("Status()", plugin.Status());
        runMainLooper();
        print("Status()", plugin.Status());
        print("IsReady()", plugin.IsReady());
        // PurchasingManager answers every purchase as FAILED with no receipt, so PluginTest
        // expects GetEntitled to give back the default -1 here.
        plugin.BuyItem("com.example.sword");
        runMainLooper();
        print("GetEntitled(com.example.sword, -1)", plugin.GetEntitled("com.example.sword", -1));
        print("GetConsumable(com.example.coins)", plugin.GetConsumable("com.example.coins"));
        print("ConsumeItem(com.example.coins, 2)", plugin.ConsumeItem("com.example.coins", 2));
        print("GetDeviceID()", plugin.GetDeviceID());
        plugin.Pause();
        plugin.Resume();
        // Resume moves Status to logging at once, as PluginTest checks; the next read, after the
        // looper, is back at ready.
        print("Status() after Resume()", plugin.Status());
        runMainLooper();
        print("Status()", plugin.Status());
        plugin.Shutdown();
        print("Status() after Shutdown()", plugin.Status());

        // By the rules ElrenorUnityManagerTest checks, update replaces the whole set, so these
        // four calls leave players and buyers.
        ElrenorUnityManager.updateUserSegment("players");
        ElrenorUnityManager.addUserSegment("buyers");
        ElrenorUnityManager.addUserSegment("testers");
        ElrenorUnityManager.removeUserSegment("testers");
        ElrenorUnityManager.identify("player-1");
        printElrenor();
        ElrenorUnityManager.showEULA();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        print("EULA dialog showing", dialog.isShowing());
        // The click reaches its listener through the main looper, so runMainLooper comes before
        // eulaAccepted can show in the next print.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runMainLooper();
        ElrenorUnityManager.useCustomEULA();
        ElrenorUnityManager.userAcceptedCustomEULA();
        ElrenorUnityManager.setIncognito(true);
        printElrenor();
        ElrenorUnityManager.setIncognito(false);
        ElrenorUnityManager.clearUserSegment("");
        printElrenor();
        print("isGooglePlayInstall()", ElrenorUnityManager.isGooglePlayInstall());
    }

    /**
     * Ten rounds of idle with a 50 ms sleep between them, about half a second in all. Unlike
     * PluginTest, this run leaves the AsyncTask executor as it is, so work on other threads can
     * still post to the main looper after the first idle.
     */
    private static void runMainLooper() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void printElrenor() {
        print("Elrenor keeps", UnityPlayer.currentActivity.getSharedPreferences("elrenor", Context.MODE_PRIVATE).getAll());
    }

    private static void print(String call, Object result) {
        System.out.println("UNITY> " + call + " = " + result);
    }
}
