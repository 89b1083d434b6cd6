package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the payment gateway that app.mpos.MposClient posts to: a small HTTP server on
 * 127.0.0.1 (a free port). The body is MposClient's "key=value&key=value" text, its values
 * percent-encoded. Rules:
 * - method=requestFromMPOSSDK with mid, tid or data missing: refused, responseCode 8002.
 * - a stripe read (cardData sent, cardType other than 051) whose card number, in clear before '=',
 *   fails the Luhn check is declined, 0014; the track may come as text, as the hex of its text, or
 *   as the hex of the track an RP750x reader enciphered under the data key it shares with the acquirer.
 * - a stripe read whose service code asks for a PIN (its third digit 0, 3, 5, 6 or 7) with no PIN
 *   in customField7: the reply asks for one (0001).
 * - a chip read (cardType 051) is approved with issuerData, to be confirmed on the card:
 *   "ARPC NN 00" (the ARPC is the txnId's hex, 00 the authorisation response code).
 * - any other request is approved (0000).
 * - every reply carries txnId "TX" + a six-digit counter, AuthCode = the counter's last six
 *   digits reversed, MID/TID as sent, serialNo = dongleSerialNo, pinBlock = customField7,
 *   newToken = "TK" + txnId and printData built from these; the transaction is recorded by txnId.
 * - method=createChargeslip finds the recorded transaction by transactionId and answers with the
 *   slip's responseCode and the print data (0003 for an unknown txnId).
 * - anything else gets an empty reply.
 */
public final class GatewayStandIn {

    private final HttpServer server;
    private final Map<String, Map<String, String>> transactions = new HashMap<>();
    private int counter = 0;

    private GatewayStandIn(HttpServer server) {
        this.server = server;
    }

    public static GatewayStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        GatewayStandIn gateway = new GatewayStandIn(server);
        server.createContext("/", gateway::handle);
        server.start();
        return gateway;
    }

    /** The URL a host passes as the custom URL with Environment.ANYOTHER. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/webaxn/plugin?plugin=ipru&";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> request = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                request.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String method = request.get("method");
        String reply = "";
        if ("requestFromMPOSSDK".equals(method)) {
            reply = request(request).toString();
        } else if ("createChargeslip".equals(method)) {
            reply = chargeSlip(request).toString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JsonObject request(Map<String, String> request) {
        if (blank(request.get("mid")) || blank(request.get("tid")) || blank(request.get("data"))) {
            return reply("1", result("8002", "mid, tid and data are required"));
        }
        counter++;
        String txnId = String.format("TX%06d", counter);
        JsonObject result = result("0000", "Approved");
        String pin = value(request, "customField7");
        if (request.containsKey("cardData") && "051".equals(request.get("cardType"))) {
            result.addProperty("issuerData", hex(txnId) + "NN00");
        } else if (request.containsKey("cardData") && invalidPan(track(request.get("cardData")))) {
            result = result("0014", "Invalid card number");
        } else if (request.containsKey("cardData") && pin.isEmpty() && pinRequired(track(request.get("cardData")))) {
            result = result("0001", "PIN required");
        }
        result.addProperty("txnId", txnId);
        result.addProperty("AuthCode", new StringBuilder(txnId.substring(2)).reverse().toString());
        result.addProperty("MID", request.get("mid"));
        result.addProperty("TID", request.get("tid"));
        result.addProperty("imei", "");
        result.addProperty("serialNo", value(request, "dongleSerialNo"));
        result.addProperty("pinBlock", pin);
        result.addProperty("printData", "MID " + request.get("mid") + " TID " + request.get("tid")
                + " TXN " + txnId + " AUTH " + result.get("AuthCode").getAsString());
        Map<String, String> record = new HashMap<>(request);
        record.put("printData", result.get("printData").getAsString());
        transactions.put(txnId, record);
        JsonObject reply = reply("0", result);
        reply.addProperty("newToken", "TK" + txnId);
        return reply;
    }

    private synchronized JsonObject chargeSlip(Map<String, String> request) {
        String txnId = value(request, "transactionId");
        Map<String, String> record = transactions.get(txnId);
        if (record == null) {
            return reply("1", result("0003", "Unknown transaction " + txnId));
        }
        JsonObject result = result(value(request, "responseCode"), "Charge slip created");
        result.addProperty("txnId", txnId);
        result.addProperty("printData", record.get("printData"));
        return reply("0", result);
    }

    private static JsonObject reply(String status, JsonObject result) {
        JsonObject reply = new JsonObject();
        JsonArray results = new JsonArray();
        results.add(result);
        reply.addProperty("StatusCode", status);
        reply.addProperty("StatusMessage", result.get("message").getAsString());
        reply.add("result", results);
        return reply;
    }

    private static JsonObject result(String code, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("responseCode", code);
        result.addProperty("message", message);
        return result;
    }

    private static String value(Map<String, String> request, String key) {
        String value = request.get(key);
        return value == null ? "" : value;
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value);
    }

    private static String track(String track) {
        String text = track;
        if (track.matches("([0-9A-Fa-f]{2})+")) {
            StringBuilder decoded = new StringBuilder();
            for (int i = 0; i < track.length(); i += 2) {
                decoded.append((char) Integer.parseInt(track.substring(i, i + 2), 16));
            }
            text = decoded.toString();
            if (text.indexOf('=') < 0 && track.length() % 16 == 0) {
                text = new String(Rp750xReader.decrypt(Rp750xReader.hex(track.toUpperCase())), StandardCharsets.ISO_8859_1);
            }
        }
        return text;
    }

    /** A card number in clear (12 to 19 digits before '=') whose Luhn check digit is wrong. */
    private static boolean invalidPan(String text) {
        String pan = text.indexOf('=') < 0 ? text : text.substring(0, text.indexOf('='));
        if (!pan.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int digit = (pan.charAt(pan.length() - 1 - i) - '0') * (i % 2 + 1);
            sum += digit > 9 ? digit - 9 : digit;
        }
        return sum % 10 != 0;
    }

    private static boolean pinRequired(String text) {
        int separator = text.indexOf('=');
        return separator >= 0 && text.length() > separator + 7 && "03567".indexOf(text.charAt(separator + 7)) >= 0;
    }

    private static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
