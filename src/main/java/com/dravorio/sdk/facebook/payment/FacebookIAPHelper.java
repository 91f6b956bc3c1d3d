/*
 * Wraps the Facebook cloud-gaming InAppPurchaseLibrary in a singleton that turns each asynchronous
 * Graph response into a listener call carrying an int result code, a message and parsed products
 * or purchases. Code 0 means success; each failure path passes its own nonzero code and a null
 * list or purchase. getCatalog waits for InAppPurchaseLibrary.onReady before asking for the
 * catalog, while getPurchases, startPurchase and consumePurchase call the library directly. A
 * purchase obtained from startPurchase or getPurchases is what consumePurchase takes, keyed by its
 * purchase token.
 */
package com.dravorio.sdk.facebook.payment;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.DaemonRequest;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;
import com.dravorio.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookIAPHelper {

    /**
     * Holder class: the JVM creates INSTANCE only when getInstance first touches FBIAPHolder, and
     * class initialization makes that creation thread-safe without locking.
     */
    private static final class FBIAPHolder {
        private static FacebookIAPHelper INSTANCE = new FacebookIAPHelper();
    }

    public static FacebookIAPHelper getInstance() {
        return FBIAPHolder.INSTANCE;
    }
    /**
     * Set to true only from the onReady callback in init, and only when that response carries a
     * JSON object; it stays false if onReady fails.
     */
    public boolean isInit = false;
    private FacebookIAPHelper() {

    }

    public synchronized void init(final Context context) {
        // Returns at once when an earlier onReady has already succeeded.
        if(isInit){
            return;
        }
        InAppPurchaseLibrary.onReady(context, new DaemonRequest.Callback() {

            @Override
            public void onCompleted(GraphResponse graphResponse) {
                Logger.d("IAP onReady", "onCompleted=");
                // A response without a JSON object leaves isInit false, so a later init tries
                // again.
                if (graphResponse.getJSONObject() == null) {
                    return;
                }
                isInit = true;
            }
        });
    }
    public interface PZFBProductsListener {
        void onQueryAllProducts(int code, String msg, List<FBProductInfo> products);
    }


    public void getCatalog(final Context context, final JSONObject data,final PZFBProductsListener listener) {
        Log.d("IAP localizedProducts", "getCatalog");
        // The catalog request is nested inside onReady, so it runs only after the library reports
        // ready; if onReady's response has no JSON object the listener is never called.
        InAppPurchaseLibrary.onReady(context, new DaemonRequest.Callback() {

            @Override
            public void onCompleted(GraphResponse graphResponse) {
                Logger.d("IAP onReady", "onCompleted=");
                if (graphResponse.getJSONObject() == null) {
                    return;
                }
                Logger.d("IAP onReady");
                InAppPurchaseLibrary.getCatalog(context, new DaemonRequest.Callback() {

                    @Override
                    public void onCompleted(GraphResponse response) {
                        Log.d("IAP getCatalog ", "onCompleted");
                        if(response.getError() == null){
                            List<FBProductInfo> productResultsList = new ArrayList<>();
                            JSONArray productResults = response.getJSONArray();
                            // An empty or missing array reports code 50001 with a null list, while
                            // a non-empty array reports code 0 even if some entries fail to parse.
                            if(productResults != null && productResults.length() !=0) {
                                for(int i = 0; i < productResults.length(); i++) {
                                    try {
                                        // A malformed entry is logged and skipped, so the list can
                                        // be shorter than the array: three entries with one bad
                                        // one give a list of two.
                                        productResultsList.add(new FBProductInfo(productResults.getJSONObject(i)));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if(listener!=null)
                                    listener.onQueryAllProducts(0, "Query success", productResultsList);
                            }else{
                                if(listener!=null){
                                    listener.onQueryAllProducts(50001, "query failed", null);
                                }
                            }
                        }else{
                            Logger.e("getCataLog", "Error");
                            if(listener!=null){
                                // The message is the error code and error message joined with no
                                // separator, so code 100 with message Invalid gives 100Invalid.
                                listener.onQueryAllProducts(50001, response.getError().getErrorCode() + response.getError().getErrorMessage(),null);
                            }
                        }
                    }
                });
            }
        });
        // Logged once the request has been issued; the callbacks above can run later.
        Log.d("IAP localizedProducts", "getCatalog end");
    }


    public interface PZFBGetPurchasesListener {
        void onPurchasesResult(int code, String msg, List<FBPurchase> products);

    }

    public void getPurchases(final Context context,final JSONObject data,final PZFBGetPurchasesListener listener) {

        // Unlike getCatalog, this calls the library without waiting for onReady.
        InAppPurchaseLibrary.getPurchases(context, new DaemonRequest.Callback() {

            @Override
            public void onCompleted(GraphResponse graphResponse) {

                if(graphResponse.getError() == null){

                    JSONArray purchases = graphResponse.getJSONArray();
                    List<FBPurchase> purchaseList = new ArrayList<>();

                    // A null array is treated as no purchases: the listener still gets code 0 with
                    // an empty list, and bad entries are skipped as in getCatalog.
                    if(purchases != null) {
                        for(int i = 0; i < purchases.length(); i++) {
                            try {
                                purchaseList.add(new FBPurchase(purchases.getJSONObject(i)));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if(listener!=null){
                        listener.onPurchasesResult(0, "query finished", purchaseList);
                    }
                    Logger.e("getPurchases", purchases != null  ? purchases.toString() : "");
                }else{

                    if(listener!=null){
                        // Failure uses code 53001 and the same code-plus-message text as
                        // getCatalog, with a null list.
                        listener.onPurchasesResult(53001, graphResponse.getError().getErrorCode() + graphResponse.getError().getErrorMessage(),null);
                    }

                }
            }
        });
    }


    public interface PZFBPurchaseListener {

        void onPurchaseFinished(int code, String msg, FBPurchase purchase);
    }

    public void startPurchase(final Context context,final String productId, final String orderId,  final PZFBPurchaseListener listener) {

        try {
            // An empty or null productId fails with code 53003 before any purchase request is
            // sent; orderId is passed to the library as given.
            if (TextUtils.isEmpty(productId)) {
                if (listener != null) {
                    listener.onPurchaseFinished(53003, "params is not valid:productId is required", null);
                }
                return;
            }
        }catch (Throwable e){
            e.printStackTrace();
        }

        InAppPurchaseLibrary.purchase(context, productId, orderId,  new DaemonRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                Logger.d("Purchase result graphResponse");
                // If the listener is null, or the response has neither an error nor a JSON
                // object, the listener is not called.
                if (listener == null) {
                    return;
                }
                if(graphResponse.getError() != null) {
                    // An error takes priority over any JSON object in the response and gives code
                    // 53005 with a null purchase.
                    listener.onPurchaseFinished(53005, graphResponse.getError().getErrorCode() + "\uff1a"  + graphResponse.getError().getErrorMessage(), null);
                } else if(graphResponse.getJSONObject() != null) {
                    // The response JSON is parsed into the FBPurchase handed back with code 0.
                    FBPurchase purchase = new FBPurchase(graphResponse.getJSONObject());
                    listener.onPurchaseFinished(0, "purchase success", purchase);
                }
            }
        });



    }

    public interface PZConsumeFBPurchaseListener {
        void onConsumeFBPurchaseFinished(int code, String msg, FBPurchase purchase);
    }

    public void consumePurchase(final Context context, final FBPurchase purchase, final PZConsumeFBPurchaseListener listener) throws JSONException
    {
        // An empty purchase token fails at once with code 53005 and the original purchase, without
        // contacting the library.
        if(TextUtils.isEmpty(purchase.getPurchaseToken())) {
            listener.onConsumeFBPurchaseFinished(53005, "consume failed",purchase);
            return;
        }
        InAppPurchaseLibrary.consumePurchase(context, purchase.getPurchaseToken(), new DaemonRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                // An error, or a non-empty response object, means the consume did not succeed
                if (graphResponse.getError() != null || (graphResponse.getJSONObject() != null && !graphResponse.getJSONObject().toString().equals("{}"))) {
                    if(listener != null){
                        // When the response has no error but a non-empty object, the message is
                        // just consumePurchase failed: with nothing after it.
                        listener.onConsumeFBPurchaseFinished(53005, "consumePurchase failed:" + (graphResponse.getError() == null?"":graphResponse.getError().getErrorMessage()) , purchase);
                    }
                } else {
                    if(listener != null){
                        // Both outcomes hand back the same purchase object that was passed in, so
                        // the caller can match the result to its request.
                        listener.onConsumeFBPurchaseFinished(0, "consume success", purchase);
                    }
                }
            }
        });

    }

}
