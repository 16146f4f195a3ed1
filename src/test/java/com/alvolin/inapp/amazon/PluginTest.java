/*
 * Exercises Plugin against PurchasingManager. Each test starts from a fresh activity and Plugin,
 * with AsyncTask work made inline and the static state reset, then calls run() to deliver the
 * answers posted to the main looper. Paid purchases and restores come only from answers the tests
 * build and hand to the captured observer. Results are read through the plugin's getters and from
 * the SharedPreferences file named after each user, which holds az_-prefixed SKU keys and the
 * offset.
 */
package com.alvolin.inapp.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    private static final String USER = "sandboxUser";
    private Activity activity;
    private Plugin plugin;
    private BasePurchasingObserver observer;

    @Before
    public void start() {
        // With the inline executor, AsyncTask work runs on the calling thread, so one idle of the
        // main looper shows its result.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Plugin.mStatus is static, so without this reset a value left by an earlier test would
        // carry into the new Plugin.
        Plugin.mStatus = Plugin.Status.initialising;
        // signedInUser is static and some tests change it, so it is set back before each test.
        PurchasingManager.signedInUser = USER;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new Plugin(activity);
        observer = PurchasingManager.observer;
    }

    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences preferences(String user) {
        return activity.getSharedPreferences(user, Context.MODE_PRIVATE);
    }

    /**
     * The request id "answer" matches no BuyItem request, since PurchasingManager's ids read
     * request-N, so these answers carry their SKU only in the receipt.
     */
    private void answer(PurchaseRequestStatus status, String user, String sku, Item.ItemType type) {
        observer.onPurchaseResponse(new PurchaseResponse("answer", user, status, new Receipt(sku, type, null)));
        run();
    }

    /**
     * Delivers one page of purchase updates straight to the observer, then idles the looper so any
     * request the plugin makes in reply is answered too.
     */
    private void updates(String user, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts,
            Set<String> revoked, String offset, boolean more) {
        observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse("updates", user, status, receipts,
                revoked, Offset.fromString(offset), more));
        run();
    }

    /**
     * Counts the messages under the plugin's tag that start with this prefix as written, one per
     * updates page the plugin received.
     */
    private int updatesReceived() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InAppPluginAmazon")) {
            if (item.msg.startsWith("onPurchaseUpdatesRecived")) count++;
        }
        return count;
    }

    @Test
    public void startsAndLogsInThenAsksForUpdates() {
        assertEquals("initialising", plugin.Status());
        run();
        assertTrue(plugin.IsReady());
        assertEquals(USER, plugin.getCurrentUser());
        // PurchasingManager echoes the requested offset in an empty page, so the stored BEGINNING
        // shows that the plugin asked for this user's updates from the beginning.
        assertEquals(Offset.BEGINNING.toString(), preferences(USER).getString("offset", null));
    }

    @Test
    public void failedUserIdGivesNoUser() {
        PurchasingManager.signedInUser = null;
        run();
        assertEquals("nouser", plugin.Status());
        assertFalse(plugin.IsReady());
    }

    @Test
    public void lifecycle() {
        run();
        plugin.Pause();
        assertEquals("ready", plugin.Status());
        plugin.Resume();
        assertEquals("logging", plugin.Status());
        run();
        assertEquals("ready", plugin.Status());
        plugin.Shutdown();
        assertEquals("shut", plugin.Status());
    }

    @Test
    public void buyFlagsEntitledAndAddsConsumable() {
        run();
        plugin.BuyItem("sword");
        assertEquals("sword", plugin.mRequestIds.values().iterator().next());
        run();
        // PurchasingManager's own answer is FAILED with no receipt, so sword is still unset and
        // the default -1 comes back.
        assertEquals(-1, plugin.GetEntitled("sword", -1));
        answer(PurchaseRequestStatus.SUCCESSFUL, USER, "sword", Item.ItemType.ENTITLED);
        answer(PurchaseRequestStatus.SUCCESSFUL, USER, "coins", Item.ItemType.CONSUMABLE);
        answer(PurchaseRequestStatus.SUCCESSFUL, USER, "coins", Item.ItemType.CONSUMABLE);
        assertEquals(1, plugin.GetEntitled("sword", -1));
        // Two consumable answers make 2 coins. The first GetConsumable returns them and the second
        // gets 0, so reading the balance also empties it.
        assertEquals(2, plugin.GetConsumable("coins"));
        assertEquals(0, plugin.GetConsumable("coins"));
    }

    @Test
    public void purchaseAnswersThatStoreNothingOrTheRequestedSku() {
        run();
        plugin.BuyItem("shield");
        run();
        answer(PurchaseRequestStatus.INVALID_SKU, USER, "shield", Item.ItemType.ENTITLED);
        answer(PurchaseRequestStatus.SUCCESSFUL, USER, "club", Item.ItemType.SUBSCRIPTION);
        // Neither the INVALID_SKU answer nor the SUCCESSFUL subscription stores an az_ key, so
        // only the offset key is left.
        assertEquals(Collections.singleton("offset"), preferences(USER).getAll().keySet());

        // This ALREADY_ENTITLED answer has no receipt, so it carries the real BuyItem request id,
        // and shield is then entitled.
        String requestId = plugin.mRequestIds.keySet().iterator().next();
        observer.onPurchaseResponse(new PurchaseResponse(requestId, USER, PurchaseRequestStatus.ALREADY_ENTITLED, null));
        run();
        assertEquals(1, plugin.GetEntitled("shield", -1));
    }

    @Test
    public void purchaseForAnotherUserSwitchesToThatUser() {
        run();
        // userB already has offset b7. The answer for userB makes userB current, writes sword into
        // userB's file, keeps b7 and leaves USER's file without az_sword.
        preferences("userB").edit().putString("offset", "b7").commit();
        PurchasingManager.signedInUser = "userB";
        answer(PurchaseRequestStatus.SUCCESSFUL, "userB", "sword", Item.ItemType.ENTITLED);
        assertEquals("userB", plugin.getCurrentUser());
        assertEquals(1, plugin.GetEntitled("sword", -1));
        assertEquals("b7", preferences("userB").getString("offset", null));
        assertFalse(preferences(USER).contains("az_sword"));
    }

    @Test
    public void entitlementAndConsumablesWaitUntilReady() {
        preferences(USER).edit().putBoolean("az_sword", true).putInt("az_coins", 3).commit();
        // Before the looper runs, the plugin is not ready, so the stored sword flag gives the
        // default 7 and the 3 stored coins read as 0. Once it is ready, a stored flag gives 1 and
        // a missing one, shield, gives the default.
        assertEquals(7, plugin.GetEntitled("sword", 7));
        assertEquals(0, plugin.GetConsumable("coins"));
        run();
        assertEquals(1, plugin.GetEntitled("sword", 7));
        assertEquals(7, plugin.GetEntitled("shield", 7));
    }

    @Test
    public void consumeItemTakesOnlyWhatTheBalanceCovers() {
        run();
        preferences(USER).edit().putInt("az_coins", 5).commit();
        // 7 is more than the balance of 5, so nothing is taken and 0 comes back. Then 3 are taken,
        // leaving 5 - 3 = 2.
        assertEquals(0, plugin.ConsumeItem("coins", 7));
        assertEquals(3, plugin.ConsumeItem("coins", 3));
        assertEquals(2, plugin.GetConsumable("coins"));
    }

    @Test
    public void restoreAppliesCurrentUsersUpdates() {
        run();
        preferences(USER).edit().putBoolean("az_old", true).putInt("az_coins", 1).commit();
        Set<Receipt> receipts = new HashSet<Receipt>();
        receipts.add(new Receipt("sword", Item.ItemType.ENTITLED, null));
        receipts.add(new Receipt("coins", Item.ItemType.CONSUMABLE, null));
        // The receipts add sword and one more coin (1 + 1 = 2), the revoked old is removed and the
        // page's offset o1 is stored.
        updates(USER, PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts, Collections.singleton("old"), "o1", false);
        assertEquals(1, plugin.GetEntitled("sword", -1));
        assertEquals(-1, plugin.GetEntitled("old", -1));
        assertEquals(2, plugin.GetConsumable("coins"));
        assertEquals("o1", preferences(USER).getString("offset", null));
    }

    @Test
    public void restoreRules() {
        run();
        preferences(USER).edit().putBoolean("az_old", true).commit();
        Set<Receipt> sword = Collections.singleton(new Receipt("sword", Item.ItemType.ENTITLED, null));
        // A page for another user changes nothing: old stays, sword is not added and the offset
        // stays BEGINNING.
        updates("other", PurchaseUpdatesRequestStatus.SUCCESSFUL, sword, Collections.singleton("old"), "x", false);
        assertEquals(1, plugin.GetEntitled("old", -1));
        assertEquals(-1, plugin.GetEntitled("sword", -1));
        assertEquals(Offset.BEGINNING.toString(), preferences(USER).getString("offset", null));

        // After a FAILED page for the current user, sword is still not added and old also reads as
        // the default -1.
        updates(USER, PurchaseUpdatesRequestStatus.FAILED, sword, Collections.singleton("old"), "x", false);
        assertEquals(-1, plugin.GetEntitled("old", -1));
        assertEquals(-1, plugin.GetEntitled("sword", -1));

        int received = updatesReceived();
        // With more=true the count rises by 2: this page, plus PurchasingManager's answer to the
        // follow-up request, which has more=false.
        updates(USER, PurchaseUpdatesRequestStatus.SUCCESSFUL, Collections.<Receipt>emptySet(),
                Collections.<String>emptySet(), "o2", true);
        assertEquals(received + 2, updatesReceived());

        // PurchasingManager echoes the offset it is asked with, so a stored value still at o3
        // after Resume shows the plugin asked from the stored offset.
        preferences(USER).edit().putString("offset", "o3").commit();
        plugin.Resume();
        run();
        assertEquals(received + 3, updatesReceived());
        assertEquals("o3", preferences(USER).getString("offset", null));
    }

    @Test
    public void itemDataIsLogged() {
        ItemDataResponse response = new ItemDataResponse("items",
                ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, Collections.singleton("gone"),
                Collections.singletonMap("sword", new Item("sword", Item.ItemType.ENTITLED, "$1", "Sword", "Sharp")));
        observer.onItemDataResponse(response);
        run();
        String logged = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InAppPluginAmazon")) logged += item.msg;
        assertTrue(logged.contains("Unavailable SKU:gone"));
        assertTrue(logged.contains("Item: Sword"));
    }

    @Test
    public void deviceId() {
        // Without ANDROID_ID the id is an underscore and 13 digits. The digit at index 2 is
        // Build.BRAND's length mod 10 and the one at index 13 is Build.USER's; a 6-letter brand,
        // for example, gives 6.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        String id = plugin.GetDeviceID();
        assertTrue(id, id.matches("_\\d{13}"));
        assertEquals(Build.BRAND.length() % 10, id.charAt(2) - '0');
        assertEquals(Build.USER.length() % 10, id.charAt(13) - '0');
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", plugin.GetDeviceID());
    }
}
