// Stand-in for Amazon's In-App Purchasing SDK (billing and sign-in are not rebuilt). It answers
// through the registered observer on the main looper: the SDK is available, the user is the
// signed-in one (null gives a failed answer), every purchase FAILED (unpaid), and purchase updates
// bring nothing new. Only a test, handing the observer its own answer, makes anything paid.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public class PurchasingManager {

    public static BasePurchasingObserver observer;
    public static String signedInUser = "sandboxUser";
    private static int lastRequestId;

    public static void registerObserver(final BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        post(new Runnable() {
            public void run() {
                purchasingObserver.onSdkAvailable(true);
            }
        });
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = newRequestId();
        final String user = signedInUser;
        post(new Runnable() {
            public void run() {
                observer.onGetUserIdResponse(new GetUserIdResponse(requestId, user == null
                        ? GetUserIdResponse.GetUserIdRequestStatus.FAILED
                        : GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, user));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(String sku) {
        final String requestId = newRequestId();
        final String user = signedInUser;
        post(new Runnable() {
            public void run() {
                observer.onPurchaseResponse(new PurchaseResponse(requestId, user,
                        PurchaseResponse.PurchaseRequestStatus.FAILED, null));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(final Offset offset) {
        final String requestId = newRequestId();
        final String user = signedInUser;
        post(new Runnable() {
            public void run() {
                observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, user,
                        PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                        Collections.<Receipt>emptySet(), Collections.<String>emptySet(), offset, false));
            }
        });
        return requestId;
    }

    private static synchronized String newRequestId() {
        return "request-" + (++lastRequestId);
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
