// Stand-in for the Zalo payment server (ZAC): the app's payment info (/info: channels, promotions and amount limits,
// channel order, SMS phones, app name and logo, config version), the payment config zip (/config.zip: config.xml with
// its js/ and img/), and transaction status (/status). Billing: every transaction it opens stays unpaid (status 0)
// until a test calls markPaid; markFailed makes it fail.
// SMS (/sms, batch status /smsstatus), Zing Xu (/zingxu) and credit card (/creditcard) submits open unpaid
// transactions; gift codes (/giftcodes) are the ones a test adds, and redeeming one (/redeem) pays with it.
// An ATM payment (/atm) names its bank's page (/bank: card form, OTP form, done page) and the config's scripts for it.
// A Google order (/google/createorder) is paid only by a receipt that the Play billing stand-in signed (/google/verify).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZaloPaymentServer {

    /** The app logo: a 40x40 orange square. */
    public static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAACgAAAAoAQMAAAC2MCouAAAABlBMVEUAAAD7jACLwPK5AAAAD0lEQVR42mP4DwIMI4YEAGijxzn4"
                + "SSnNAAAAAElFTkSuQmCC");
    public static final String[] CHANNELS = { "zingcardChannel", "telcoChannel", "atmChannel", "redeemcodeChannel",
            "smsChannel", "zingwalletChannel", "googlewalletChannel", "creditcardChannel" };

    // the app as the server knows it
    public String appID = "1234567890";
    public String appName = "Demo Game";
    public boolean hasLogo = true;
    /** HMAC key and security mode (1 MD5, 2 SHA1, 3 SHA256, 4 SHA512) of the app's payment mac. */
    public String paymentKey = "demo-payment-key";
    public int securityMode = 3;
    public boolean maintenance;
    /** Channel key -> on. */
    public final Map<String, Boolean> channels = new LinkedHashMap<String, Boolean>();
    /** Channel key -> {"minAmount", "maxAmount", "text"}; every channel has one (the gateway reads them all). */
    public final JSONObject promotion = new JSONObject();
    /** The server's channel order: [{"channel": key}, ...]. */
    public JSONArray paymentChannel = new JSONArray();
    public JSONArray smsServicePhones = new JSONArray();

    // the payment config: path in the zip -> content
    public String configVersion = "1";
    public final Map<String, byte[]> configFiles = new LinkedHashMap<String, byte[]>();

    /** zacTranxID -> {"zacTranxID", "appTranxID", "amount", "status"}; status 0 unpaid, 1 paid, -1 failed. */
    public final Map<String, JSONObject> transactions = new LinkedHashMap<String, JSONObject>();
    private final AtomicLong nextTranx = new AtomicLong(System.currentTimeMillis());

    private final HttpServer server;

    public ZaloPaymentServer(int port) throws IOException {
        try {
            for (String key : CHANNELS) {
                channels.put(key, true);
                promotion.put(key, new JSONObject().put("minAmount", -1).put("maxAmount", -1).put("text", ""));
                paymentChannel.put(new JSONObject().put("channel", key));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        configFiles.put("config.xml", CONFIG_XML.getBytes(StandardCharsets.UTF_8));
        configFiles.put("js/onpagefinish.js", BANK_PAGE_JS.getBytes(StandardCharsets.UTF_8));
        configFiles.put("js/atm.js", ("javascript:(function(){window.znp_init_atm=function(bank,name,number,month,year,sml){"
                + "var f=document.forms[0];f.cardName.value=name;f.cardNumber.value=number;f.submit();};})();")
                .getBytes(StandardCharsets.UTF_8));
        // the config's images, 32x32 circles: the ATM channel green, the banks blue and purple
        configFiles.put("img/channel.png", Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgAQMAAABJtOi3AAAABlBMVEUAAABDoEeRBOKMAAAAAXRSTlMAQObYZgAAAE5JREFUeNqN"
                + "jqEVgDAQxcJDIDsCozBaOxqjMEIlgtdADwEPxYm4+wmkCuQGgxZGXZl0I2ll1p1FjxtZ2wte9weft2cv5kMUypBHRgT1tBPgcGMN"
                + "LcVavwAAAABJRU5ErkJggg=="));
        configFiles.put("img/vcb.png", Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgAQMAAABJtOi3AAAABlBMVEUAAAAeiOWQ5TMBAAAAAXRSTlMAQObYZgAAAE5JREFUeNqN"
                + "jqEVgDAQxcJDIDsCozBaOxqjMEIlgtdADwEPxYm4+wmkCuQGgxZGXZl0I2ll1p1FjxtZ2wte9weft2cv5kMUypBHRgT1tBPgcGMN"
                + "LcVavwAAAABJRU5ErkJggg=="));
        configFiles.put("img/mb.png", Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgAQMAAABJtOi3AAAABlBMVEUAAACOJKqJJyQVAAAAAXRSTlMAQObYZgAAAE5JREFUeNqN"
                + "jqEVgDAQxcJDIDsCozBaOxqjMEIlgtdADwEPxYm4+wmkCuQGgxZGXZl0I2ll1p1FjxtZ2wte9weft2cv5kMUypBHRgT1tBPgcGMN"
                + "LcVavwAAAABJRU5ErkJggg=="));

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/info", ex -> reply(ex, () -> info(params(ex))));
        server.createContext("/logo.png", ex -> send(ex, 200, "image/png", PNG));
        server.createContext("/config.zip", ex -> send(ex, 200, "application/zip", zipConfig()));
        server.createContext("/status", ex -> reply(ex, () -> status(params(ex))));
        server.createContext("/zingcard", ex -> reply(ex, () -> card(params(ex), "zingcard")));
        server.createContext("/mobilecard", ex -> reply(ex, () -> card(params(ex), "telco")));
        server.createContext("/complete", ex -> reply(ex, () -> complete(params(ex))));
        server.createContext("/sms", ex -> reply(ex, () -> sms(params(ex))));
        server.createContext("/smsstatus", ex -> {
            try {
                answer(ex, smsStatus(params(ex)));
            } catch (JSONException e) {
                send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/atm", ex -> reply(ex, () -> atm(params(ex))));
        server.createContext("/bank", ex -> send(ex, 200, "text/html; charset=utf-8", bankPage(params(ex))));
        server.createContext("/giftcodes", ex -> reply(ex, () -> giftCodeList(params(ex))));
        server.createContext("/redeem", ex -> reply(ex, () -> redeem(params(ex))));
        server.createContext("/zingxu", ex -> reply(ex, () -> form(params(ex), "zingxu", "zingID", "zingPassword")));
        server.createContext("/google/createorder", ex -> reply(ex, () -> googleCreateOrder(params(ex))));
        server.createContext("/google/verify", ex -> reply(ex, () -> googleVerify(params(ex))));
        server.createContext("/creditcard",
                ex -> reply(ex, () -> form(params(ex), "creditcard", "cardNumber", "cardExpire", "cardCvv")));
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getStatusUrl() {
        return getUrl() + "/status";
    }

    public void stop() {
        server.stop(0);
    }

    public void setChannel(String key, boolean on) {
        channels.put(key, on);
    }

    public void setAmountLimit(String key, long min, long max) {
        try {
            promotion.getJSONObject(key).put("minAmount", min).put("maxAmount", max);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Opens an unpaid transaction; answers its zacTranxID. */
    public synchronized String openTransaction(String appTranxID, long amount) {
        String zacTranxID = String.valueOf(nextTranx.incrementAndGet());
        try {
            transactions.put(zacTranxID, new JSONObject().put("zacTranxID", zacTranxID).put("appTranxID", appTranxID)
                    .put("amount", amount).put("status", 0));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return zacTranxID;
    }

    /** Marks the transaction paid (by zacTranxID or appTranxID): a test's own call, nothing else pays. */
    public synchronized void markPaid(String id) {
        setStatus(id, 1);
    }

    public synchronized void markFailed(String id) {
        setStatus(id, -1);
    }

    private void setStatus(String id, int status) {
        for (JSONObject tx : transactions.values()) {
            if (id.equals(tx.optString("zacTranxID")) || id.equals(tx.optString("appTranxID"))) {
                try {
                    tx.put("status", status);
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no transaction " + id);
    }

    /**
     * Checks a payment's mac (params appID, appTranxID, amount, items as the payInfo JSON array, appTime, description,
     * embedData, mac): the HMAC of those fields in that order, each item as itemID.itemName.itemPrice.itemQuantity.
     */
    public boolean macValid(Map<String, String> p) {
        StringBuilder sb = new StringBuilder();
        sb.append(p.get("appID")).append(p.get("appTranxID")).append(p.get("amount"));
        try {
            String items = p.get("items");
            JSONArray array = items == null || items.isEmpty() ? new JSONArray() : new JSONArray(items);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                sb.append(item.getString("itemID")).append('.').append(item.getString("itemName")).append('.')
                        .append(item.getLong("itemPrice")).append('.').append(item.getLong("itemQuantity"));
            }
            sb.append(p.get("appTime")).append(p.get("description")).append(p.get("embedData"));
            String alg = new String[] { null, "HmacMD5", "HmacSHA1", "HmacSHA256", "HmacSHA512" }[securityMode];
            Mac mac = Mac.getInstance(alg);
            mac.init(new SecretKeySpec(paymentKey.getBytes(StandardCharsets.UTF_8), alg));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString().equals(p.get("mac"));
        } catch (Exception e) {
            return false;
        }
    }

    private synchronized JSONObject info(Map<String, String> p) throws JSONException {
        if (maintenance) {
            return new JSONObject().put("errorCode", -4444).put("errorMessage", "maintenance");
        }
        if (!appID.equals(p.get("appID"))) {
            return new JSONObject().put("errorCode", -1).put("errorMessage", "unknown app");
        }
        JSONObject on = new JSONObject();
        for (Map.Entry<String, Boolean> e : channels.entrySet()) {
            on.put(e.getKey(), e.getValue());
        }
        return new JSONObject().put("errorCode", 0).put("appName", appName)
                .put("logo", hasLogo ? getUrl() + "/logo.png" : "").put("channels", on)
                .put("promotion", new JSONObject(promotion.toString()))
                .put("paymentChannel", new JSONArray(paymentChannel.toString()))
                .put("smsServicePhones", new JSONArray(smsServicePhones.toString()))
                .put("configVersion", configVersion).put("configUrl", getUrl() + "/config.zip");
    }

    private synchronized JSONObject status(Map<String, String> p) throws JSONException {
        JSONObject tx = transactions.get(p.get("zacTranxID"));
        if (tx == null) {
            return new JSONObject().put("e", -1).put("status", -1).put("message", "unknown transaction");
        }
        return new JSONObject().put("e", 0).put("status", tx.getInt("status")).put("amount", tx.getLong("amount"))
                .put("zacTranxID", tx.getString("zacTranxID"));
    }

    /** Submitted cards (/zingcard, /mobilecard) by zacTranxID: channel, cardSerial, cardPassword, cardPhoto (base64). */
    public final Map<String, Map<String, String>> cards = new LinkedHashMap<String, Map<String, String>>();
    /** zacTranxID -> the channel's data of a paid transaction reported complete (/complete). */
    public final Map<String, String> completed = new LinkedHashMap<String, String>();

    /** A card submit: a signed payment with a card (serial and PIN, or its photo) opens an unpaid transaction. */
    private synchronized JSONObject card(Map<String, String> p, String from) throws JSONException {
        if (!appID.equals(p.get("appID")) || !macValid(p)) {
            return new JSONObject().put("e", -1).put("shouldStop", true).put("message", "Chữ ký không hợp lệ");
        }
        boolean hasCard = !isEmpty(p.get("cardSerial")) && !isEmpty(p.get("cardPassword"));
        if (!hasCard && isEmpty(p.get("cardPhoto"))) {
            return new JSONObject().put("e", -2).put("message", "Thẻ không hợp lệ");
        }
        String zacTranxID = openTransaction(p.get("appTranxID"), Long.parseLong(p.get("amount")));
        cards.put(zacTranxID, p);
        return new JSONObject().put("e", 0).put("zacTranxID", zacTranxID).put("statusUrl", getStatusUrl())
                .put("from", from);
    }

    private synchronized JSONObject complete(Map<String, String> p) throws JSONException {
        JSONObject tx = transactions.get(p.get("zacTranxID"));
        // a Google order's details may come before its receipt is verified
        if (tx == null || (tx.getInt("status") != 1 && !googleOrders.containsKey(p.get("zacTranxID")))) {
            return new JSONObject().put("e", -1).put("message", "transaction not paid");
        }
        completed.put(p.get("zacTranxID"), p.get("extraData"));
        return new JSONObject().put("e", 0);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private synchronized byte[] zipConfig() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (Map.Entry<String, byte[]> file : configFiles.entrySet()) {
            zip.putNextEntry(new ZipEntry(file.getKey()));
            zip.write(file.getValue());
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    /** Query and form-body parameters of a request. */
    public static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(readAll(ex), StandardCharsets.UTF_8);
        for (String part : new String[] { query, body }) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            for (String pair : part.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"),
                            URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return p;
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = ex.getRequestBody().read(chunk)) > 0) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    /** Gift codes by Zalo user id: [{"code", "title", "amount", "expiredDate"}]; a redeemed code is used up. */
    public final Map<String, JSONArray> giftCodes = new HashMap<String, JSONArray>();
    /** Submitted SMS, redeem, Zing Xu and credit card forms by zacTranxID. */
    public final Map<String, Map<String, String>> forms = new LinkedHashMap<String, Map<String, String>>();

    public synchronized void addGiftCode(long zaloId, String code, String title, long amount, String expiredDate) {
        JSONArray codes = giftCodes.get("" + zaloId);
        if (codes == null) {
            giftCodes.put("" + zaloId, codes = new JSONArray());
        }
        try {
            codes.put(new JSONObject().put("code", code).put("title", title).put("amount", amount)
                    .put("expiredDate", expiredDate));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A signed payment with the channel's required fields opens an unpaid transaction. */
    private synchronized JSONObject form(Map<String, String> p, String from, String... required) throws JSONException {
        if (!appID.equals(p.get("appID")) || !macValid(p)) {
            return new JSONObject().put("e", -1).put("shouldStop", true).put("message", "Chữ ký không hợp lệ");
        }
        for (String key : required) {
            if (isEmpty(p.get(key))) {
                return new JSONObject().put("e", -2).put("message", "Thông tin không hợp lệ");
            }
        }
        String zacTranxID = openTransaction(p.get("appTranxID"), Long.parseLong(p.get("amount")));
        forms.put(zacTranxID, p);
        return new JSONObject().put("e", 0).put("zacTranxID", zacTranxID).put("statusUrl", getStatusUrl())
                .put("from", from);
    }

    /** SMS to one of the service phones: answers the SMS to send and the URL that rechecks many SMS transactions. */
    private synchronized JSONObject sms(Map<String, String> p) throws JSONException {
        if (!smsServicePhones.toString().contains("\"" + p.get("servicePhone") + "\"")) {
            return new JSONObject().put("e", -2).put("message", "Đầu số không hợp lệ");
        }
        JSONObject answer = form(p, "sms", "servicePhone");
        if (answer.getInt("e") == 0) {
            answer.put("smsContent", "ZAC " + answer.getString("zacTranxID")).put("smsStatusUrl", getUrl() + "/smsstatus");
        }
        return answer;
    }

    /** Status of comma-separated zacTranxIDs: [{"zacTranxId", "status", "amount"}]. */
    private synchronized JSONArray smsStatus(Map<String, String> p) throws JSONException {
        JSONArray list = new JSONArray();
        for (String id : String.valueOf(p.get("zacTranxID")).split(",")) {
            JSONObject tx = transactions.get(id);
            if (tx != null) {
                list.put(new JSONObject().put("zacTranxId", id).put("status", tx.getInt("status"))
                        .put("amount", tx.getLong("amount")));
            }
        }
        return list;
    }

    private synchronized JSONObject giftCodeList(Map<String, String> p) throws JSONException {
        JSONArray codes = giftCodes.get(p.get("zaloId"));
        codes = new JSONArray(codes == null ? "[]" : codes.toString());
        return new JSONObject().put("e", 0).put("total", codes.length()).put("codes", codes).put("cacheTime", 600000);
    }

    /** A gift code of the user that covers the amount (0: any amount) pays the payment and is used up. */
    private synchronized JSONObject redeem(Map<String, String> p) throws JSONException {
        JSONArray codes = giftCodes.get(p.get("zaloId"));
        for (int i = 0; codes != null && i < codes.length(); i++) {
            JSONObject code = codes.getJSONObject(i);
            long value = code.getLong("amount");
            if (code.getString("code").equals(p.get("giftCode"))
                    && (value == 0 || value >= Long.parseLong(p.get("amount")))) {
                JSONObject answer = form(p, "redeem", "giftCode");
                if (answer.getInt("e") == 0) {
                    codes.remove(i);
                    setStatus(answer.getString("zacTranxID"), 1);
                }
                return answer;
            }
        }
        return new JSONObject().put("e", -2).put("message", "Mã quà tặng không hợp lệ");
    }

    /** The app's licence key in the Play console (checks the receipts' signatures). */
    public String googleLicenceKey = com.android.vending.billing.InAppBillingService.Instance.getPublicKey();
    /** Google orders: zacTranxID -> sku; Google purchase token -> the zacTranxID it paid. */
    public final Map<String, String> googleOrders = new LinkedHashMap<String, String>();
    private final Map<String, String> googleTokens = new HashMap<String, String>();
    /** Runs when a Google order opens, before it is answered. */
    public Runnable onGoogleOrder;

    /** A signed payment for a Google Play sku opens an unpaid order; answers the key billing checks purchases with. */
    private synchronized JSONObject googleCreateOrder(Map<String, String> p) throws JSONException {
        JSONObject answer = form(p, "google", "skuID", "payType");
        if (answer.getInt("e") == 0) {
            googleOrders.put(answer.getString("zacTranxID"), p.get("skuID"));
            answer.put("publicKey", googleLicenceKey);
            if (onGoogleOrder != null) {
                onGoogleOrder.run();
            }
        }
        return answer;
    }

    /** A receipt signed by Google for the order's sku, with the order in its developer payload, pays the order. */
    private synchronized JSONObject googleVerify(Map<String, String> p) throws JSONException {
        String zacTranxID = p.get("zacTranxID");
        String sku = googleOrders.get(zacTranxID);
        try {
            java.security.Signature sig = java.security.Signature.getInstance("SHA1withRSA");
            sig.initVerify(java.security.KeyFactory.getInstance("RSA").generatePublic(
                    new java.security.spec.X509EncodedKeySpec(Base64.getDecoder().decode(googleLicenceKey))));
            sig.update(p.get("receipt").getBytes(StandardCharsets.UTF_8));
            JSONObject receipt = new JSONObject(p.get("receipt"));
            String token = receipt.getString("purchaseToken");
            if (sku != null && sig.verify(Base64.getDecoder().decode(p.get("signature")))
                    && sku.equals(receipt.getString("productId")) && receipt.getInt("purchaseState") == 0
                    && zacTranxID.equals(new JSONObject(receipt.getString("developerPayload")).getString("zacTranxId"))
                    && zacTranxID.equals(googleTokens.containsKey(token) ? googleTokens.get(token) : zacTranxID)) {
                googleTokens.put(token, zacTranxID);
                setStatus(zacTranxID, 1);
                JSONObject tx = transactions.get(zacTranxID);
                return new JSONObject().put("e", 0).put("status", 1).put("amount", tx.getLong("amount"))
                        .put("zacTranxID", zacTranxID);
            }
        } catch (Exception e) {
            // not a receipt
        }
        return new JSONObject().put("e", -1).put("status", -1).put("message", "Hóa đơn không hợp lệ");
    }

    public interface Answer {
        JSONObject get() throws JSONException, IOException;
    }

    /** Sends a JSON answer (for endpoints added beside these). */
    public static void answer(HttpExchange ex, Object json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, Answer answer) throws IOException {
        try {
            answer(ex, answer.get());
        } catch (JSONException e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The banks' pages: zacTranxID -> the OTP the bank "sent" (read it here in a run); paying stays with markPaid. */
    public final Map<String, String> bankOtps = new HashMap<String, String>();

    /** An ATM payment with a config bank opens an unpaid transaction; answers the bank's page and its start script. */
    private synchronized JSONObject atm(Map<String, String> p) throws JSONException {
        JSONObject answer = form(p, "atm", "bankCode");
        if (answer.getInt("e") == 0) {
            answer.put("payUrl", getUrl() + "/bank?zacTranxID=" + answer.getString("zacTranxID"))
                    .put("script", "atm.js").put("submitScript", "znp_sml_submit_otp");
        }
        return answer;
    }

    /** A bank's page: the card form; a card gets the OTP form (OTP kept in bankOtps); the right OTP the done page. */
    private synchronized byte[] bankPage(Map<String, String> p) {
        String id = p.get("zacTranxID"), otp = bankOtps.get(id), html;
        if (!transactions.containsKey(id)) {
            html = "<p id='err'>Giao dịch không tồn tại</p>";
        } else if (otp != null && otp.equals(p.get("otp"))) {
            html = "<p id='done'>Giao dịch thành công</p>";
        } else if (otp != null || !isEmpty(p.get("cardNumber"))) {
            if (otp == null) {
                bankOtps.put(id, String.valueOf(100000 + new java.util.Random().nextInt(900000)));
            }
            html = (p.containsKey("otp") ? "<p id='err'>Bạn đã nhập sai chuỗi ký tự hiển thị</p>" : "")
                    + "<form method='post'><img id='cap' src='/logo.png'><input name='otp'></form>";
        } else {
            html = "<form method='post'><input name='cardName'><input name='cardNumber'></form>";
        }
        return ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** Run on each bank page: reports its OTP form, error or done page to the SDK (zac_wpb) and submits the OTP. */
    static final String BANK_PAGE_JS = "javascript:(function(){var d=document,f=d.forms[0],e=d.getElementById('err'),"
            + "c=d.getElementById('cap'),m=e?e.textContent:'',r=null;"
            + "window.znp_submit=window.znp_sml_submit_otp=function(s){f.otp.value=JSON.parse(s).otp;f.submit();};"
            + "window.loadStoredData=function(s){};"
            + "if(d.getElementById('done'))r={type:5,pageId:3};"
            + "else if(f&&f.otp){r={type:2,removeView:true,submitJSFunc:'znp_submit',pageId:2,message:m,otpimgsrc:c.src,"
            + "elements:[{type:2,id:'otp',hintText:'OTP',keyboardType:0,capitalizeType:0,captchaImage:'',"
            + "captchaImageLink:c.src}]};if(m)r.elements.push({type:3,title:'',message:m,popupType:0,stop:false,"
            + "buttons:[{title:'OK',jsFunc:''}]});}"
            + "else if(m)r={type:1,message:m};"
            + "if(r)zac_wpb.onJsPaymentResult(JSON.stringify(r));})();";

    /**
     * The plainest working payment config: the strings the SDK reads (timeouts and messages) and the gateway's
     * channel names and icons. Channel pages add their own page elements.
     */
    static final String CONFIG_XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<config>\n"
            + "  <resources>\n"
            + "    <string name=\"durationTimeForAsync\">1800000</string>\n"
            + "    <string name=\"get_status_timeOut\">3000</string>\n"
            + "    <string name=\"zalosdk_maintance\">Hệ thống thanh toán đang bảo trì, bạn vui lòng quay lại sau</string>\n"
            + "    <string name=\"zalosdk_amount_not_support\">Không có kênh thanh toán hỗ trợ số tiền này</string>\n"
            + "    <string name=\"zalosdk_no_internet\">Không có kết nối internet, vui lòng thử lại sau</string>\n"
            + "  </resources>\n"
            + "  <zalosdk_payment_gateway>\n"
            + "    <static>\n"
            + "      <TextView id=\"zalosdk_merge_card_name\">Thẻ cào</TextView>\n"
            + "      <TextView id=\"zalosdk_zingcard_name\">Thẻ Zing</TextView>\n"
            + "      <TextView id=\"zalosdk_mobile_card_name\">Thẻ điện thoại</TextView>\n"
            + "      <TextView id=\"zalosdk_atm_name\">Thẻ ATM</TextView>\n"
            + "      <TextView id=\"zalosdk_redeem_name\">Mã quà tặng</TextView>\n"
            + "      <TextView id=\"zalosdk_sms_name\">SMS</TextView>\n"
            + "      <TextView id=\"zalosdk_zing_coin_name\">Zing Xu</TextView>\n"
            + "      <TextView id=\"zalosdk_google_wallet_name\">Google Wallet</TextView>\n"
            + "      <TextView id=\"zalosdk_credit_name\">Thẻ tín dụng</TextView>\n"
            + "      <ImageView id=\"zalosdk_atm_icon\">channel.png</ImageView>\n"
            + "    </static>\n"
            + "    <dynamic/>\n"
            + "  </zalosdk_payment_gateway>\n"
            + "  <zalosdk_zingcoin>\n"
            + "    <static>\n"
            + "      <TextView id=\"zalosdk_zingcoin\">Zing Xu</TextView>\n"
            + "    </static>\n"
            + "    <dynamic>\n"
            + "      <EditText><id>zalosdk_zingxu_account_ctl</id><param>zingID</param><require>true</require>"
            + "<errClientMess>Vui lòng nhập tài khoản Zing</errClientMess></EditText>\n"
            + "      <EditText><id>zalosdk_zingxu_password_ctl</id><param>zingPassword</param><require>true</require>"
            + "<errClientMess>Vui lòng nhập mật khẩu</errClientMess></EditText>\n"
            + "    </dynamic>\n"
            + "  </zalosdk_zingcoin>\n"
            + "  <zalosdk_credit_card>\n"
            + "    <static>\n"
            + "      <TextView id=\"payment_method_name\">Thẻ tín dụng</TextView>\n"
            + "    </static>\n"
            + "    <dynamic>\n"
            + "      <EditText><id>zalosdk_credit_number_ctl</id><param>cardNumber</param><require>true</require>"
            + "<regex>\\d{12,19}</regex><errClientMess>Số thẻ không hợp lệ</errClientMess></EditText>\n"
            + "      <EditText><id>zalosdk_credit_expire_ctl</id><param>cardExpire</param><require>true</require>"
            + "<regex>\\d{2}/\\d{2}</regex><errClientMess>Ngày hết hạn không hợp lệ</errClientMess></EditText>\n"
            + "      <EditText><id>zalosdk_credit_cvv_ctl</id><param>cardCvv</param><require>true</require>"
            + "<regex>\\d{3,4}</regex><errClientMess>Mã CVV không hợp lệ</errClientMess></EditText>\n"
            + "    </dynamic>\n"
            + "  </zalosdk_credit_card>\n"
            + "  <zalosdk_atm_card_info>\n"
            + "    <static>\n"
            + "      <TextView id=\"zalosdk_atmacc\">Thẻ ATM</TextView>\n"
            + "    </static>\n"
            + "    <dynamic>\n"
            + "      <BankPager>\n"
            + "        <bank>vcb.png,VCB,Vietcombank,0,Ngân hàng Ngoại thương,1</bank>\n"
            + "        <bank>mb.png,MB,MB Bank,0,Ngân hàng Quân đội,0</bank>\n"
            + "      </BankPager>\n"
            + "      <EditText><id>zalosdk_card_name_ctl</id><param>cardName</param><require>true</require>"
            + "<errClientMess>Vui lòng nhập tên chủ thẻ</errClientMess></EditText>\n"
            + "      <EditText><id>zalosdk_card_number_ctl</id><param>cardNumber</param><require>true</require>"
            + "<regex>\\d{12,19}</regex><errClientMess>Số thẻ không hợp lệ</errClientMess></EditText>\n"
            + "    </dynamic>\n"
            + "  </zalosdk_atm_card_info>\n"
            + "</config>\n";
}
