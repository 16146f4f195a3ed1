/*
 * Receives the Amazon purchasing library's callbacks and hands each response to an AsyncTask, so
 * preference reads and writes run off the main thread. Once the SDK is available it asks for the
 * user id. A successful answer stores that user in the plugin, making it ready, and then requests
 * purchase updates from the offset last saved for that user. Purchase-update pages and single
 * purchase responses are written into the same per-user SharedPreferences the plugin reads, as a
 * boolean flag for entitled SKUs and a count for consumable ones. Each page's offset is saved so
 * later sessions resume where the last one stopped.
 */
package com.alvolin.inapp.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.Map;
import java.util.Set;

public class PurchaseObserver extends
		BasePurchasingObserver {

	/**
	 * Purchase data and the current purchase-updates offset are kept in the
	 * current user's SharedPreferences.
	 */
	private static final String TAG = "InAppPluginAmazon";
	/**
	 * Stored beside the SKU entries; SKU keys all carry the az_ prefix, so they cannot collide
	 * with this key.
	 */
	private static final String OFFSET = "offset";
    private final Plugin mPlugin;
	private final Activity mActivity;

	/**
	 * The constructor used to initialize PurchasingObserver. We here manage all
	 * our data along with the current activity object that is associated with
	 * the object.
	 * 
	 * @param plugin
	 *            The plugin whose activity is used as context.
	 */
	public PurchaseObserver(Plugin plugin) {
		// The base observer is built with the plugin's activity, which must therefore be set
		// before this constructor runs.
		super(plugin.activity);
		mPlugin = plugin;
		mActivity = mPlugin.activity;

	}

	@Override
	public void onSdkAvailable(final boolean isTestMode) {
        mPlugin.SetStatus(Plugin.Status.logging);
		Log.v(TAG, "onSdkAvailable received: Response -" + isTestMode);
		PurchasingManager.initiateGetUserIdRequest();
	}

	/**
	 * Starts a data loading task to get the current user ID. This is used to
	 * determine who the current user is for data caching purposes.
	 */
	@Override
	public void onGetUserIdResponse(
			final GetUserIdResponse response) {
		Log.v(TAG, "onGetUserIdResponse received: Response -" + response);
		Log.v(TAG, "RequestId:" + response.getRequestId());
		Log.v(TAG,
				"IdRequestStatus:"
						+ response.getUserIdRequestStatus());

		// Only a successful lookup starts the task; any other status marks the plugin as having no
		// user straight away.
		if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL)
			new GetUserIdAsyncTask().execute(response);
        else
        {
            mPlugin.SetStatus(Plugin.Status.nouser);
        }
	}

	@Override
	public void onItemDataResponse(
			final ItemDataResponse response) {
		Log.v(TAG, "onItemDataResponse received");
		Log.v(TAG,
				"ItemDataRequestStatus"
						+ response.getItemDataRequestStatus());
		Log.v(TAG, "ItemDataRequestId" + response.getRequestId());

		// The item data task only logs what it receives and changes no stored state.
		new ItemDataAsyncTask().execute(response);
	}

	@Override
	public void onPurchaseResponse(
			final PurchaseResponse response) {
		Log.v(TAG, "onPurchaseResponse received");
		Log.v(TAG,
				"PurchaseRequestStatus:"
						+ response.getPurchaseRequestStatus());

		new PurchaseAsyncTask().execute(response);
	}

	/**
	 * @param response
	 *            The response object that determines what the user changed in
	 *            his purchases.
	 */
	@Override
	public void onPurchaseUpdatesResponse(
			final PurchaseUpdatesResponse response) {
		Log.v(TAG, "onPurchaseUpdatesRecived received: Response -" + response);

		Log.v(TAG,
				"PurchaseUpdatesRequestStatus:"
						+ response.getPurchaseUpdatesRequestStatus());
		Log.v(TAG, "RequestID:" + response.getRequestId());

		new PurchaseUpdatesAsyncTask().execute(response);
	}

	private void printReceipt(final Receipt receipt) {
		Log.v(
                TAG,
				String.format(
						"Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
						receipt.getItemType(), receipt.getSku(),
						receipt.getSubscriptionPeriod()));
	}

	private class PurchaseUpdatesAsyncTask extends
			AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(final PurchaseUpdatesResponse... responses) {
			final PurchaseUpdatesResponse response = responses[0];
			final SharedPreferences.Editor editor = mPlugin.getSharedPreferencesEditor();
            final String currentUser = mPlugin.getCurrentUser();  

			// A page for a user other than the current one is dropped, so its purchases do not
			// land in another user's store.
			if (!response.getUserId().equals(currentUser)) return false;

			// Revocations are applied before the status check below, so they are written even when
			// the response is not successful.
			for (String sku : response.getRevokedSkus()) {
				Log.v(TAG, "Revoked Sku:" + sku);
				editor.putBoolean(getKey(sku), false);
				editor.commit();
			}

			final SharedPreferences preferences = mPlugin.getSharedPreferencesForCurrentUser();

			if (response.getPurchaseUpdatesRequestStatus() != PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) return false;

			for (final Receipt receipt : response.getReceipts()) {
				final String key = getKey(receipt.getSku());

				// Each receipt adds one to a consumable count, so a stored 2 followed by one
				// receipt becomes 3; subscription receipts are only logged.
				switch (receipt.getItemType()) {
				case SUBSCRIPTION:
					Log.e(
                            TAG,
							String.format(
									"Subscription items aren't supported at this point: %s\n",
									receipt.getSku()));
					break;
				case ENTITLED:
                    editor.putBoolean(key, true);
					editor.commit();
					break;
				case CONSUMABLE:
					int balance = preferences.getInt(key, 0) + 1;
					editor.putInt(key, balance);
					editor.commit();
					break;
				}
				printReceipt(receipt);
			}

			// Saving the offset lets the next session's request start after this page instead of
			// from the beginning.
			final Offset newOffset = response.getOffset();
			editor.putString(OFFSET, newOffset.toString());
			editor.commit();

			// Further pages are fetched by chaining requests, each answered by another call to
			// onPurchaseUpdatesResponse.
			if (response.isMore()) {
				Log.v(TAG, "Initiating Another Purchase Updates with offset: "
						+ newOffset.toString());
				PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);

		}
	}

	private class ItemDataAsyncTask extends
			AsyncTask<ItemDataResponse, Void, Void> {

		@Override
		protected Void doInBackground(final ItemDataResponse... responses) {
			final ItemDataResponse response = responses[0];
			switch (response.getItemDataRequestStatus()) {
			
			case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
				final Set<String> unavailableSkus = response.getUnavailableSkus();
				for (String s : unavailableSkus) {
					Log.v(TAG, "Unavailable SKU:" + s);
				}
				// FALL-THROUGH
			case SUCCESSFUL:
				final Map<String, Item> items = response.getItemData();
				for (final String key : items.keySet()) {
					final Item item = items.get(key);
					Log.v(
                            TAG,
							String.format(
									"Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
									item.getTitle(), item.getItemType(), item.getSku(),
									item.getPrice(), item.getDescription()));
				}

				break;
			default:
				break;
			}
			return null;
		}
	}

	private class PurchaseAsyncTask extends
			AsyncTask<PurchaseResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(final PurchaseResponse... responses) {
            Boolean result = false;
			final PurchaseResponse response = responses[0];
			final String currentUser = mPlugin.getCurrentUser();

            // When the purchase belongs to a different user, that user becomes current, which sets
            // the plugin ready, and a purchase-updates request starts from that user's saved
            // offset or from the beginning.
            if (!response.getUserId().equals(currentUser)) {
				mPlugin.setCurrentUser(response.getUserId());
				PurchasingManager.initiatePurchaseUpdatesRequest(Offset
					.fromString(mPlugin.getSharedPreferencesForCurrentUser().getString(
							OFFSET,
							Offset.BEGINNING.toString())));
			}
			// Fetched after any user switch above, so they point at the store of the user who made
			// the purchase.
			final SharedPreferences preferences = mPlugin.getSharedPreferencesForCurrentUser();
			final SharedPreferences.Editor editor = mPlugin.getSharedPreferencesEditor();

			switch (response.getPurchaseRequestStatus()) {
			case SUCCESSFUL:
				final Receipt receipt = response.getReceipt();
				final String sku = receipt.getSku();
				final String key = getKey(sku);

				switch (receipt.getItemType()) {
				case ENTITLED:
					editor.putBoolean(key, true);
                    break;
				case CONSUMABLE:
					int balance = preferences.getInt(key, 0) + 1;
					editor.putInt(key, balance);
                    break;
				case SUBSCRIPTION:
                    Log.e(
                            TAG,
							String.format(
									"Subscription items aren't supported at this point: %s\n",
									receipt.getSku()));
                    break;
				}
				// One commit covers whichever item-type branch ran; a subscription receipt adds
				// nothing but still counts as success.
				editor.commit();
				result = true;
				printReceipt(response.getReceipt());
				break;
			// The response has no receipt here, so the SKU is looked up through the request id
			// that BuyItem recorded, and its entitlement flag is set.
			case ALREADY_ENTITLED:
				final String requestId = response.getRequestId();
				editor.putBoolean(getKey(mPlugin.mRequestIds.get(requestId)), true);
				editor.commit();
				result = true;
				break;
			// Failed and invalid-SKU purchases only log the SKU and leave result false.
			case FAILED:
				Log.v(TAG, "Failed purchase for request" + mPlugin.mRequestIds.get(response.getRequestId()));
				break;
			case INVALID_SKU:
				Log.v(TAG, "Invalid Sku for request " + mPlugin.mRequestIds.get(response.getRequestId()));
				break;
			}
			return result;
			}

		@Override
		protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);

		}
	}

	/**
	 * The AsyncTask used to load the current user being used by the game.
	 */
	private class GetUserIdAsyncTask extends
			AsyncTask<GetUserIdResponse, Void, Boolean> {

		/**
		 * Checks the status a second time; on success the plugin's current user is set here, on
		 * the background thread.
		 */
		@Override
		protected Boolean doInBackground(final GetUserIdResponse... responses) {
			final GetUserIdResponse response = responses[0];
			Log.v(
                    TAG,
					"onGetUserIdResponse result: "
							+ response.getUserIdRequestStatus());

			if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
				final String userId = response.getUserId();
                mPlugin.setCurrentUser(userId);
				return true;
			}else {
                mPlugin.SetStatus(Plugin.Status.nouser);
				Log.v(TAG, "onGetUserIdResponse: Unable to get user ID.");
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);

			// Runs on the main thread after the user is set. It opens the preferences file named
			// after the user, the same one the plugin reads, to find the saved offset, defaulting
			// to the beginning.
			if(result) {
                final Context context = mActivity.getApplicationContext();
                final String currentUser = mPlugin.getCurrentUser();
                final SharedPreferences sharedPreferences = context.getSharedPreferences(currentUser, Context.MODE_PRIVATE);
                final String offset = sharedPreferences.getString(OFFSET, Offset.BEGINNING.toString());
                final Offset consumeOffset = Offset.fromString(offset);
				PurchasingManager.initiatePurchaseUpdatesRequest(consumeOffset);
            }
        }
	}

    /**
     * Prefixes the SKU so that, for example, gems is stored under az_gems, keeping SKU entries
     * apart from the offset key.
     */
    public String getKey(String sku) {return "az_" + sku;}

}
