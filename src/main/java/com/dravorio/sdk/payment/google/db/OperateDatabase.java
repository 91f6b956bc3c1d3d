/*
 * Keeps orders in one SQLite table keyed by order id, behind a process-wide singleton.
 * createDbHelper must set the helper before any other call does work; until then each method
 * returns its empty value (-1, 0, null or an empty list). An order is inserted whole, and each
 * store's overloads of updateOrder and queryOrder pull that store's order id, transaction id and
 * receipt out of its purchase type and pass them to one private method. All database work runs
 * while holding the instance's lock, so calls from different threads run one at a time.
 */
package com.dravorio.sdk.payment.google.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.billingclient.api.Purchase;
import com.dravorio.sdk.amazon.payment.AmazonPurchase;
import com.dravorio.sdk.facebook.payment.FBPurchase;
import com.dravorio.sdk.huawei.payment.HWPurchase;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.samsung.payment.SamsungPurchase;
import com.dravorio.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The local copy of each order between its creation on the payment server and its verification,
 * so that an order paid in the store but not yet verified can be verified again later. Each
 * store's purchase carries the order id it was bought under.
 */
public class OperateDatabase {

    private static final String DB_NAME = "pz_payment.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "pz_order";

    private static final OperateDatabase INSTANCE = new OperateDatabase();

    /**
     * Null until createDbHelper runs; it is read only in synchronized methods or in query, which
     * only synchronized methods call.
     */
    private SQLiteOpenHelper dbHelper;

    public static OperateDatabase getInstance() {
        return INSTANCE;
    }

    public synchronized void createDbHelper(Context context) {
        // Only the first call builds the helper, and later calls keep it whatever context they
        // pass. The application context is kept so that the singleton does not hold on to an
        // activity.
        if (dbHelper == null) {
            dbHelper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, DB_VERSION) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // order_id is the primary key, so a second insert with an id already stored
                    // fails and insertOrder returns -1.
                    db.execSQL("CREATE TABLE " + TABLE + " (order_id TEXT PRIMARY KEY, product_id TEXT, product_name TEXT,"
                            + " payload TEXT, user_id TEXT, player_id TEXT, server_id TEXT, game_id TEXT, amount REAL,"
                            + " currency TEXT, channel TEXT, package_channel TEXT, transaction_id TEXT, receipt TEXT)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
    }

    /**
     * @return the new row id, or -1 when the order could not be stored
     */
    public synchronized long insertOrder(PZOrder order) {
        if (dbHelper == null) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("order_id", order.getOrderId());
        values.put("product_id", order.getProductId());
        values.put("product_name", order.getProductName());
        values.put("payload", order.getPayload());
        values.put("user_id", order.getUserId());
        values.put("player_id", order.getPlayerId());
        values.put("server_id", order.getServerId());
        values.put("game_id", order.getGameId());
        values.put("amount", order.getAmount());
        values.put("currency", order.getCurrency());
        values.put("channel", order.getChannel());
        values.put("package_channel", order.getPackage_channel());
        values.put("transaction_id", order.getTransactionId());
        values.put("receipt", order.getReceipt());
        // SQLiteDatabase.insert logs a failure, such as a duplicate order id, and returns -1
        // rather than throwing.
        return dbHelper.getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * Google Play: the order id rides as the obfuscated account id.
     */
    public int updateOrder(Purchase purchase) {
        return updateOrder(googleOrderId(purchase), purchase.getOrderId(), purchase.getOriginalJson());
    }

    public PZOrder queryOrder(Purchase purchase) {
        return queryOrder(googleOrderId(purchase));
    }

    private static String googleOrderId(Purchase purchase) {
        // Null when the purchase carries no account identifiers; the private methods below turn a
        // null id into an empty result.
        return purchase.getAccountIdentifiers() == null ? null : purchase.getAccountIdentifiers().getObfuscatedAccountId();
    }

    /**
     * Huawei, Samsung and Amazon: the purchase carries the order id it was bought under.
     */
    public int updateOrder(HWPurchase purchase) {
        return updateOrder(purchase.getOrderId(), purchase.getTransactionId(), purchase.getReceipt());
    }

    public PZOrder queryOrder(HWPurchase purchase) {
        return queryOrder(purchase.getOrderId());
    }

    public int updateOrder(SamsungPurchase purchase) {
        return updateOrder(purchase.getOrderId(), purchase.getTransactionId(), purchase.getReceipt());
    }

    public PZOrder queryOrder(SamsungPurchase purchase) {
        return queryOrder(purchase.getOrderId());
    }

    public int updateOrder(AmazonPurchase purchase) {
        return updateOrder(purchase.getOrderId(), purchase.getTransactionId(), purchase.getReceipt());
    }

    public PZOrder queryOrder(AmazonPurchase purchase) {
        return queryOrder(purchase.getOrderId());
    }

    /**
     * Facebook cloud gaming: the order id rides as the developer payload.
     */
    public int updateOrder(FBPurchase purchase) {
        // The payment id stands in the transaction id column.
        return updateOrder(purchase.getDeveloperPayload(), purchase.getPaymentID(), purchase.getReceipt());
    }

    public PZOrder queryOrder(FBPurchase purchase) {
        return queryOrder(purchase.getDeveloperPayload());
    }

    /**
     * Adds the store's transaction id and receipt to the stored order.
     *
     * @return the number of rows changed
     */
    private synchronized int updateOrder(String orderId, String transactionId, String receipt) {
        // A null id, as from a Google purchase without account identifiers, changes nothing and
        // returns 0.
        if (dbHelper == null || orderId == null) {
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put("transaction_id", transactionId);
        values.put("receipt", receipt);
        // Only the transaction id and receipt are overwritten. The result is 0 when no order with
        // that id was inserted, so a purchase whose order was never stored is not added here.
        return dbHelper.getWritableDatabase().update(TABLE, values, "order_id = ?", new String[]{orderId});
    }

    private synchronized PZOrder queryOrder(String orderId) {
        if (dbHelper == null || orderId == null) {
            return null;
        }
        List<PZOrder> orders = query("order_id = ?", new String[]{orderId});
        // order_id is the primary key, so at most one row matches; an empty list, including one
        // left by a failed query, gives null.
        return orders.isEmpty() ? null : orders.get(0);
    }

    public synchronized int deleteOrder(String orderId) {
        if (dbHelper == null || orderId == null) {
            return 0;
        }
        // Returns the number of rows deleted, which is 0 or 1 given the primary key.
        return dbHelper.getWritableDatabase().delete(TABLE, "order_id = ?", new String[]{orderId});
    }

    /**
     * @return the orders that the store has paid (they hold a receipt) but the server has not yet
     * verified
     */
    public synchronized List<PZOrder> queryValidOrders() {
        if (dbHelper == null) {
            return new ArrayList<>();
        }
        // An order stored at creation with a null receipt stays out of this list until updateOrder
        // writes a non-empty receipt; an empty receipt also keeps it out.
        return query("receipt IS NOT NULL AND receipt != ?", new String[]{""});
    }

    public synchronized void closeDatabase() {
        if (dbHelper != null) {
            // dbHelper is kept, and SQLiteOpenHelper opens the database again on the next
            // getWritableDatabase or getReadableDatabase call, so the instance stays usable after
            // closing.
            dbHelper.close();
        }
    }

    /**
     * Not synchronized itself and reads dbHelper without a null check; both callers hold the lock
     * and have checked the helper first.
     */
    private List<PZOrder> query(String selection, String[] args) {
        List<PZOrder> orders = new ArrayList<>();
        // try-with-resources closes the cursor whether the loop ends normally or throws.
        try (Cursor cursor = dbHelper.getReadableDatabase().query(TABLE, null, selection, args, null, null, null)) {
            while (cursor.moveToNext()) {
                PZOrder order = new PZOrder();
                order.setOrderId(cursor.getString(cursor.getColumnIndexOrThrow("order_id")));
                order.setProductId(cursor.getString(cursor.getColumnIndexOrThrow("product_id")));
                order.setProductName(cursor.getString(cursor.getColumnIndexOrThrow("product_name")));
                order.setPayload(cursor.getString(cursor.getColumnIndexOrThrow("payload")));
                order.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("user_id")));
                order.setPlayerId(cursor.getString(cursor.getColumnIndexOrThrow("player_id")));
                order.setServerId(cursor.getString(cursor.getColumnIndexOrThrow("server_id")));
                order.setGameId(cursor.getString(cursor.getColumnIndexOrThrow("game_id")));
                order.setAmount(cursor.getFloat(cursor.getColumnIndexOrThrow("amount")));
                order.setCurrency(cursor.getString(cursor.getColumnIndexOrThrow("currency")));
                order.setChannel(cursor.getString(cursor.getColumnIndexOrThrow("channel")));
                order.setPackage_channel(cursor.getString(cursor.getColumnIndexOrThrow("package_channel")));
                order.setTransactionId(cursor.getString(cursor.getColumnIndexOrThrow("transaction_id")));
                order.setReceipt(cursor.getString(cursor.getColumnIndexOrThrow("receipt")));
                orders.add(order);
            }
        } catch (Exception e) {
            // Any failure, such as a missing column, is logged, and the rows read before it are
            // returned, so callers get a partial or empty list rather than an exception.
            Logger.w("OperateDatabase", "query orders failed: " + e);
        }
        return orders;
    }
}
