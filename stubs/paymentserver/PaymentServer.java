/*
 * Stand-in for the payment server behind Constant's URLs: a small HTTP server (the JDK's
 * HttpServer) on 127.0.0.1 that the tests and the example start, pointed at through the payment
 * URL setting. /payment/order issues order ids and remembers each order, /payment/callback
 * delivers a remembered order that comes with a receipt (once), and /payment/price reads price
 * strings as amounts in the marketplace's currency.
 */
package paymentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PaymentServer {

    public static final int CODE_MISSING_FIELD = 10002;
    public static final int CODE_UNKNOWN_ORDER = 30001;
    public static final int CODE_NO_RECEIPT = 30002;
    public static final int CODE_DELIVERED = 30008;
    public static final int CODE_UNKNOWN_MARKETPLACE = 40001;

    private static final Map<String, String> MARKETPLACE_CURRENCY = Map.of(
            "US", "USD", "GB", "GBP", "DE", "EUR", "FR", "EUR", "JP", "JPY", "CA", "CAD", "AU", "AUD");

    private static PaymentServer shared;

    private final HttpServer server;
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final Set<String> delivered = ConcurrentHashMap.newKeySet();
    private final AtomicInteger orderCount = new AtomicInteger();
    private final Map<String, Integer> unavailable = new ConcurrentHashMap<>();

    /**
     * @return the one server of this process, started on first use
     */
    public static synchronized PaymentServer shared() throws IOException {
        if (shared == null) {
            shared = new PaymentServer();
        }
        return shared;
    }

    private PaymentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/payment/order", exchange -> handle(exchange, this::createOrder));
        server.createContext("/payment/callback", exchange -> handle(exchange, this::deliver));
        server.createContext("/payment/price", exchange -> handle(exchange, this::convertPrices));
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * @return the create-order request of a remembered order, or null
     */
    public JSONObject getOrder(String orderId) {
        return orders.get(orderId);
    }

    public boolean isDelivered(String orderId) {
        return delivered.contains(orderId);
    }

    /**
     * Test call: the next count requests to the path find the server unavailable (HTTP 503).
     */
    public void refuseNext(String path, int count) {
        unavailable.put(path, count);
    }

    private interface Handler {
        JSONObject answer(JSONObject request) throws JSONException;
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        byte[] body;
        int status = 200;
        String path = exchange.getRequestURI().getPath();
        if (unavailable.getOrDefault(path, 0) > 0) {
            unavailable.merge(path, -1, Integer::sum);
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            body = handler.answer(new JSONObject(text)).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            status = 400;
            body = ("{\"code\":400,\"msg\":\"bad request\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject reply(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg).put("message", msg);
    }

    private JSONObject createOrder(JSONObject request) throws JSONException {
        for (String field : new String[]{"appid", "fpid", "game_uid", "channel", "product_id"}) {
            if (request.optString(field).isEmpty()) {
                return reply(CODE_MISSING_FIELD, "missing " + field);
            }
        }
        String orderId = "PZ" + System.currentTimeMillis() + "-" + orderCount.incrementAndGet();
        orders.put(orderId, request);
        return reply(0, "success").put("data", new JSONObject().put("order_id", orderId));
    }

    private JSONObject deliver(JSONObject request) throws JSONException {
        String orderId = request.optString("order_id");
        if (!orders.containsKey(orderId)) {
            return reply(CODE_UNKNOWN_ORDER, "order not found");
        }
        if (request.optString("receipt_data").isEmpty()) {
            return reply(CODE_NO_RECEIPT, "receipt is missing");
        }
        if (!delivered.add(orderId)) {
            return reply(CODE_DELIVERED, "order already delivered");
        }
        return reply(0, "success");
    }

    private JSONObject convertPrices(JSONObject request) throws JSONException {
        String currency = MARKETPLACE_CURRENCY.get(request.optString("marketplace"));
        if (currency == null) {
            return reply(CODE_UNKNOWN_MARKETPLACE, "unknown marketplace");
        }
        JSONObject data = new JSONObject();
        JSONArray prices = request.optJSONArray("price");
        for (int i = 0; prices != null && i < prices.length(); i++) {
            String price = prices.optString(i);
            String number = price.replaceAll("[^0-9.,]", "");
            number = number.contains(".") ? number.replace(",", "") : number.replace(",", ".");
            try {
                data.put(price, new JSONObject().put("amount", Double.parseDouble(number)).put("currency", currency));
            } catch (NumberFormatException e) {
                // a price that can't be read is left out of the answer
            }
        }
        return reply(0, "success").put("data", data);
    }
}
