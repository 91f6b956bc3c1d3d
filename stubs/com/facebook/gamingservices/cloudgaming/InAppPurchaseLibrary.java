/*
 * Stand-in for the Facebook SDK's cloud-gaming InAppPurchaseLibrary, which asks the cloud-gaming
 * daemon that runs the game. The store is this class's shared state: whether the daemon is ready,
 * the catalogue a test gives it (a JSON array of products with productID) and the purchases the
 * player owns. Every answer reaches the callback on the main looper; while the daemon is not ready
 * each answer is an error. A purchase is paid only when a test's own call (approveNextPurchase)
 * says so, otherwise the player cancels it; a paid one is owned, with the developer payload it was
 * bought under, until it is consumed by its token.
 */
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseLibrary {

    public static final int ERROR_NOT_READY = 1;
    public static final int ERROR_USER_CANCELED = 2;
    public static final int ERROR_INVALID_PARAMETER = 100;

    private static boolean ready = true;
    private static JSONArray catalogue = new JSONArray();
    private static final List<JSONObject> owned = new ArrayList<>();
    private static boolean approveNext;
    private static int paymentCount;

    /** Test call: whether the daemon answers as ready. */
    public static synchronized void setReady(boolean isReady) {
        ready = isReady;
    }

    /** Test call: replaces the products that the store sells. */
    public static synchronized void setCatalogue(JSONArray products) {
        catalogue = products;
    }

    /** Test call: the next purchase is paid. */
    public static synchronized void approveNextPurchase() {
        approveNext = true;
    }

    public static synchronized List<JSONObject> getOwnedPurchases() {
        return new ArrayList<>(owned);
    }

    public static synchronized void onReady(Context context, DaemonRequest.Callback callback) {
        answer(callback, ready ? new GraphResponse(new JSONObject(), null, null) : notReady());
    }

    public static synchronized void getCatalog(Context context, DaemonRequest.Callback callback) {
        answer(callback, ready ? new GraphResponse(null, catalogue, null) : notReady());
    }

    public static synchronized void getPurchases(Context context, DaemonRequest.Callback callback) {
        answer(callback, ready ? new GraphResponse(null, new JSONArray(owned), null) : notReady());
    }

    public static synchronized void purchase(Context context, String productID, String developerPayload,
                                             DaemonRequest.Callback callback) {
        boolean paid = approveNext;
        approveNext = false;
        if (!ready) {
            answer(callback, notReady());
        } else if (find(productID) == null) {
            answer(callback, error(ERROR_INVALID_PARAMETER, "Unknown product " + productID));
        } else if (!paid) {
            answer(callback, error(ERROR_USER_CANCELED, "User canceled the purchase"));
        } else {
            try {
                JSONObject purchase = new JSONObject().put("developerPayload", developerPayload)
                        .put("isConsumed", false).put("paymentID", String.valueOf(++paymentCount))
                        .put("productID", productID).put("purchaseTime", System.currentTimeMillis() / 1000)
                        .put("purchaseToken", UUID.randomUUID().toString());
                purchase.put("signedRequest", sign(purchase.toString()));
                owned.add(purchase);
                answer(callback, new GraphResponse(purchase, null, null));
            } catch (JSONException e) {
                answer(callback, error(ERROR_INVALID_PARAMETER, e.getMessage()));
            }
        }
    }

    /**
     * Answers an empty object when the token's purchase is consumed, else an object that says so
     * together with the error.
     */
    public static synchronized void consumePurchase(Context context, String purchaseToken, DaemonRequest.Callback callback)
            throws JSONException {
        JSONObject purchase = null;
        for (JSONObject p : owned) {
            if (p.optString("purchaseToken").equals(purchaseToken)) {
                purchase = p;
            }
        }
        if (ready && owned.remove(purchase)) {
            answer(callback, new GraphResponse(new JSONObject(), null, null));
        } else {
            FacebookRequestError error = ready ? new FacebookRequestError(ERROR_INVALID_PARAMETER, "No owned purchase with this token")
                    : notReady().getError();
            answer(callback, new GraphResponse(new JSONObject().put("success", false), null, error));
        }
    }

    private static JSONObject find(String productID) {
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject product = catalogue.optJSONObject(i);
            if (product != null && product.optString("productID").equals(productID)) {
                return product;
            }
        }
        return null;
    }

    /** The payload in base64url after its SHA-256 digest, as a signed request reads. */
    private static String sign(String payload) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        try {
            return base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes)) + "." + base64.encodeToString(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static GraphResponse notReady() {
        return error(ERROR_NOT_READY, "The cloud-gaming daemon is not ready");
    }

    private static GraphResponse error(int code, String message) {
        return new GraphResponse(null, null, new FacebookRequestError(code, message));
    }

    private static void answer(DaemonRequest.Callback callback, GraphResponse response) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
    }
}
