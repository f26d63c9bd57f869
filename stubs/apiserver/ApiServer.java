/*
 * Replacement for the app's API server (GetAPIData.aspx, the API URL it hands out, and
 * jsWebCall.aspx), which can't be had: a small HTTP server on 127.0.0.1 that speaks the app's
 * protocol (RSA key exchange, then requests encrypted by AESenc under each device's key) and does
 * the work of every action the app sends, with its state in memory. Addresses are computed from
 * the areas in places.csv beside this file: an area's post code, then two digits of the
 * longitude and two of the latitude cell in a 100 by 100 grid over the area. There is no SMS
 * gateway or post office: their codes are printed on the console.
 */
package apiserver;

import com.belrerix.vokacom.util.AESenc;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

/**
 * Each instance owns its key pair and maps, so devices registered and codes sent on one instance
 * are unknown to another; nothing is written to disk.
 */
public class ApiServer {
    /**
     * SendSMS refuses a new code for a number whose last code is younger than this.
     */
    static final long SMS_RESEND_MILLIS = 60_000;

    private final HttpServer http;
    private final KeyPair keyPair;
    private final SecureRandom random = new SecureRandom();
    /**
     * Rows of places.csv split on commas, so fields can't hold commas; columns are 0 post code, 1
     * name, 2 street, 3 area, 4 district, 5 region, 6 country, 7 south, 8 west, 9 north, 10 east.
     */
    private final List<String[]> areas = new ArrayList<>();
    /**
     * Device ID to the 16-character key from the key exchange; a later exchange for the same
     * device replaces it.
     */
    private final Map<String, String> deviceKeys = new ConcurrentHashMap<>();
    /**
     * Telephone number to its last SMS code, with smsTimes holding when it was sent.
     */
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, Long> smsTimes = new ConcurrentHashMap<>();
    /**
     * Telephone number to first and last name from UserLogin, returned by VerifyCode.
     */
    private final Map<String, String[]> names = new ConcurrentHashMap<>();
    /**
     * Telephone number to saved addresses, keyed by address code with dashes removed.
     */
    private final Map<String, Map<String, Map<String, String>>> savedAddresses = new ConcurrentHashMap<>();
    /**
     * Box number to its pending code, removed once verified.
     */
    private final Map<String, String> boxCodes = new ConcurrentHashMap<>();
    /** Every request the server took, action and parameters, for an operator to read. */
    public final List<Map<String, String>> requests = new ArrayList<>();

    /**
     * Line one of the file is a header and is skipped, as are blank lines; a file with no lines at
     * all makes subList throw.
     */
    public ApiServer(String placesFile) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(placesFile), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            if (!line.trim().isEmpty()) {
                areas.add(line.split(","));
            }
        }
        // A new pair per instance: ApiData encrypted under an earlier instance's public key fails
        // to open and gets 403.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        // Port 0 lets the system pick a free port; url reads it back from the bound address.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/GetAPIData.aspx", exchange -> handle(exchange, this::keyExchange));
        http.createContext("/api", exchange -> handle(exchange, this::api));
        http.createContext("/jsWebCall.aspx", exchange -> handle(exchange, this::webCall));
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The SMS code last sent to a telephone number, as the console shows it. */
    public String smsCode(String telephone) {
        return smsCodes.get(telephone);
    }

    /** The code last sent to a post office box, as the console shows it. */
    public String boxCode(String boxNumber) {
        return boxCodes.get(boxNumber);
    }

    interface Handler {
        String answer(HttpExchange exchange) throws Exception;
    }

    /**
     * Runs a handler and answers plain text: SecurityException gives 403 and any other exception
     * 400 with its message, String.valueOf turning a null message into "null" so getBytes doesn't
     * fail.
     */
    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        int status = 200;
        String body;
        try {
            body = handler.answer(exchange);
        } catch (SecurityException e) {
            status = 403;
            body = e.getMessage();
        } catch (Exception e) {
            status = 400;
            body = String.valueOf(e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Splits on & and then the first =, URL-decoding both sides; a key without = gets "", empty
     * pairs are skipped, and a repeated key keeps its first position but its last value, so
     * a=1&b&a=2 gives {a=2, b=""}.
     */
    static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** GET ?publickey=1 answers the public key; GET ?ApiData= takes a device's key. */
    private String keyExchange(HttpExchange exchange) throws Exception {
        // Reads the raw query so decoding happens once; a client must percent-encode Base64
        // ApiData, since URLDecoder turns each + into a space.
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        if (params.containsKey("publickey")) {
            return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
        }
        if (!params.containsKey("ApiData")) {
            throw new IllegalArgumentException("publickey or ApiData expected");
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        String[] parts;
        try {
            // The plaintext is platform||device||key; text that won't decode or decrypt becomes a
            // SecurityException and so a 403.
            parts = new String(cipher.doFinal(Base64.getDecoder().decode(params.get("ApiData"))), StandardCharsets.UTF_8).split("\\|\\|");
        } catch (Exception e) {
            throw new SecurityException("ApiData does not open with this server's key");
        }
        if (parts.length != 3 || parts[2].length() != 16) {
            throw new IllegalArgumentException("ApiData must be platform||device||16-character key");
        }
        deviceKeys.put(parts[1], parts[2]);
        // The reply is a random hex number and this server's /api URL joined by ||, encrypted
        // under the device's key and wrapped in double quotes.
        String androidKey = Long.toHexString(random.nextLong());
        return "\"" + new AESenc(parts[2]).encrypt(androidKey + "||" + url() + "/api") + "\"";
    }

    /** POST DeviceID and Data, the params' query string encrypted under that device's key. */
    private String api(HttpExchange exchange) throws Exception {
        // The body is a form; DeviceID picks the key that opens Data, whose plaintext is itself a
        // query string parsed like the form.
        Map<String, String> form = parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String key = deviceKeys.get(form.getOrDefault("DeviceID", ""));
        if (key == null) {
            throw new SecurityException("Unknown device");
        }
        String query = new AESenc(key).decrypt(form.getOrDefault("Data", ""));
        if (query == null) {
            throw new SecurityException("Data does not open with the device's key");
        }
        Map<String, String> params = parseQuery(query);
        // requests is a plain ArrayList, so writers lock it here and readers of the public field
        // need the same lock; only api calls are recorded.
        synchronized (requests) {
            requests.add(params);
        }
        return action(params);
    }

    /** GET ?Action=GetLocation&GPSName= answers as the API's GetLocation does. */
    private String webCall(HttpExchange exchange) throws Exception {
        // Unencrypted and needing no key exchange; only GetLocation is answered, the same way as
        // through api.
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        if (!"GetLocation".equals(params.get("Action"))) {
            throw new IllegalArgumentException("Unknown action");
        }
        return getLocation(params.getOrDefault("GPSName", ""));
    }

    /**
     * Wraps rows as {"Table":[...]}; with no rows it gives an empty Table, which GetGPSName
     * answers outside every area.
     */
    private static String table(JSONObject... rows) throws JSONException {
        return new JSONObject().put("Table", new JSONArray(List.of(rows))).toString();
    }

    private static JSONObject results(String text) throws JSONException {
        return new JSONObject().put("Results", text);
    }

    /**
     * Zero-padded to four digits, 0000 to 9999.
     */
    private String fourDigits() {
        return String.format(Locale.US, "%04d", random.nextInt(10000));
    }

    /**
     * Dispatches on Action; an unknown one throws and gets 400. Most answers are JSON, but a wrong
     * SMS or box code answers the bare text Invalid code.
     */
    public String action(Map<String, String> p) throws JSONException {
        String action = p.getOrDefault("Action", "");
        switch (action) {
            case "SendSMS": {
                // The number arrives in GPSName. After the wait a new code replaces the old one,
                // which then no longer verifies.
                String telephone = p.getOrDefault("GPSName", "");
                Long last = smsTimes.get(telephone);
                if (last != null && System.currentTimeMillis() - last < SMS_RESEND_MILLIS) {
                    return new JSONObject().put("Validation", new JSONArray().put(results("Please wait a minute before you ask for another code."))).toString();
                }
                String code = fourDigits();
                smsCodes.put(telephone, code);
                smsTimes.put(telephone, System.currentTimeMillis());
                System.out.println("SMS to " + telephone + ": your verification code is " + code);
                return table(results("SMS sent"));
            }
            case "VerifyCode": {
                String telephone = p.getOrDefault("MSISDN", "");
                // An unknown number has no code, so equals(null) fails; a right code is kept, so
                // it verifies again until replaced.
                if (!p.getOrDefault("GPSName", "").equals(smsCodes.get(telephone))) {
                    return "Invalid code";
                }
                // Names appear only after a UserLogin for that number.
                JSONObject user = new JSONObject().put("MSISDN", telephone);
                String[] name = names.get(telephone);
                if (name != null) {
                    user.put("FirstName", name[0]).put("LastName", name[1]);
                }
                return table(user);
            }
            case "UserLogin":
                // Overwrites earlier names; a missing field is stored as an empty string.
                names.put(p.getOrDefault("MSISDN", ""), new String[]{p.getOrDefault("FirstName", ""), p.getOrDefault("LastName", "")});
                return table(results("Saved"));
            case "GetGPSName": {
                // A missing Lati or Longi makes parseDouble throw, answered as 400.
                JSONObject row = addressAt(Double.parseDouble(p.get("Lati")), Double.parseDouble(p.get("Longi")));
                return row == null ? table() : table(row);
            }
            case "GetLocation":
                return getLocation(p.getOrDefault("GPSName", ""));
            case "SaveAddress": {
                Map<String, String> address = new LinkedHashMap<>(p);
                // Keyed by msisdn, falling back to MSISDN; dashes are dropped from address_code so
                // GA-123-4951 and GA1234951 are one entry, the later save replacing the earlier.
                // All params are kept, Action included.
                savedAddresses.computeIfAbsent(p.getOrDefault("msisdn", p.getOrDefault("MSISDN", "")), k -> new ConcurrentHashMap<>())
                        .put(p.getOrDefault("address_code", "").replace("-", ""), address);
                return table(results("Saved"));
            }
            case "GetUserAddress": {
                JSONArray rows = new JSONArray();
                // Each field is URL-encoded with %20 for spaces and a missing one is empty;
                // DigitalAddress is the code as saved, dashes kept.
                for (Map<String, String> a : savedAddresses.getOrDefault(p.getOrDefault("MSISDN", ""), Map.of()).values()) {
                    rows.put(new JSONObject().put("DigitalAddress", enc(a.get("address_code"))).put("AddressTitle", enc(a.get("title")))
                            .put("District", enc(a.get("district"))).put("Region", enc(a.get("region"))).put("Verified", enc(a.get("verified")))
                            .put("SavedDate", enc(a.get("timestamp"))).put("PostCode", enc(a.get("postcode"))).put("StreetName", enc(a.get("address")))
                            .put("Area", enc(a.get("area"))).put("LatLong", enc(a.get("LatLong"))).put("WorldAddress", enc(a.get("worldaddress")))
                            .put("Accuracy", enc(a.get("accuracy"))).put("Country", enc(a.get("country"))));
                }
                return new JSONObject().put("Table", rows).toString();
            }
            case "DeleteAddress": {
                Map<String, Map<String, String>> saved = savedAddresses.get(p.getOrDefault("MSISDN", ""));
                // Address must be given without dashes, as the keys were stored that way.
                boolean removed = saved != null && saved.remove(p.getOrDefault("Address", "")) != null;
                return table(results(removed ? "Deleted" : "Not found"));
            }
            case "RegisterCustomer":
            case "SendEmergency":
            case "FamekoNavigationRating":
                // These three only print their parameters.
                System.out.println(action + ": " + p);
                return table(results("Received"));
            case "StartPOBoxVerification": {
                String code = fourDigits();
                // A new start replaces the box's earlier code.
                boxCodes.put(p.getOrDefault("BoxNumber", ""), code);
                System.out.println("Post Office Box " + p.get("BoxNumber") + ": your verification code is " + code);
                return table(results("Code sent to the box"));
            }
            case "VerifyPOBoxCode": {
                String box = p.getOrDefault("BoxNumber", "");
                if (!p.getOrDefault("Code", "").equals(boxCodes.get(box))) {
                    return "Invalid code";
                }
                // Removed on success, so a box code verifies once, unlike an SMS code.
                boxCodes.remove(box);
                return table(results("Verified"));
            }
            default:
                throw new IllegalArgumentException("Unknown action " + action);
        }
    }

    private static String enc(String value) {
        // URLEncoder writes spaces as + and a literal + as %2B, so this replace touches only
        // spaces: Ring Road becomes Ring%20Road.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static double d(String[] area, int column) {
        return Double.parseDouble(area[column]);
    }

    /**
     * Scales value into 0..100 across the range and floors it; 5.5603 in 5.55..5.57 gives 51.5, so
     * cell 51. The cap keeps a fraction that rounds up to 100 in cell 99.
     */
    private static int cell(double value, double min, double max) {
        return (int) Math.min(99, Math.floor((value - min) / (max - min) * 100));
    }

    /** The address row of the point, or null outside every area. */
    JSONObject addressAt(double lat, double lon) throws JSONException {
        for (String[] area : areas) {
            // Half-open bounds: south and west edges belong to the area, north and east don't; the
            // first matching area in file order wins.
            if (lat >= d(area, 7) && lat < d(area, 9) && lon >= d(area, 8) && lon < d(area, 10)) {
                // Longitude cell first, then latitude: cells 49 and 51 give the post code followed
                // by 4951.
                String code = area[0] + String.format(Locale.US, "%02d%02d", cell(lon, d(area, 8), d(area, 10)), cell(lat, d(area, 7), d(area, 9)));
                return row(area, code);
            }
        }
        return null;
    }

    private static JSONObject row(String[] area, String code) throws JSONException {
        // WorldAddress is the code with GH in front.
        return new JSONObject().put("GPSName", code).put("Street", area[2]).put("Area", area[3]).put("District", area[4])
                .put("Region", area[5]).put("PostCode", area[0]).put("Country", area[6]).put("WorldAddress", "GH" + code);
    }

    /** A digital address gives its cell's centre; other text is looked up among the area names. */
    String getLocation(String search) throws JSONException {
        // Case, dashes and spaces are dropped, so ga-123 4951 becomes GA1234951; the stem must
        // equal column 0 exactly, so post codes in the file must be upper case to match.
        String code = search.toUpperCase(Locale.US).replace("-", "").replace(" ", "");
        if (code.length() > 4 && code.substring(code.length() - 4).matches("\\d{4}")) {
            String stem = code.substring(0, code.length() - 4);
            for (String[] area : areas) {
                if (area[0].equals(stem)) {
                    // The first two of the four digits are the longitude cell, the last two the
                    // latitude cell.
                    int lonCell = Integer.parseInt(code.substring(code.length() - 4, code.length() - 2));
                    int latCell = Integer.parseInt(code.substring(code.length() - 2));
                    // The cell's centre: with south 5.55, north 5.57 and cell 51, 5.55 + 51.5 ×
                    // 0.02 / 100 = 5.5603.
                    double lat = d(area, 7) + (latCell + 0.5) * (d(area, 9) - d(area, 7)) / 100;
                    double lon = d(area, 8) + (lonCell + 0.5) * (d(area, 10) - d(area, 8)) / 100;
                    return table(row(area, code).put("CenterLatitude", lat).put("CenterLongitude", lon));
                }
            }
        }
        // Text that isn't a known area's code, including a code whose stem matches no area, is
        // searched case-insensitively as a substring of name, street and area; an empty search
        // matches nothing, and each hit reports the area's centre.
        JSONArray results = new JSONArray();
        String words = search.toLowerCase(Locale.US).trim();
        for (String[] area : areas) {
            String place = (area[1] + " " + area[2] + " " + area[3]).toLowerCase(Locale.US);
            if (!words.isEmpty() && place.contains(words)) {
                JSONObject location = new JSONObject().put("lat", (d(area, 7) + d(area, 9)) / 2).put("lng", (d(area, 8) + d(area, 10)) / 2);
                results.put(new JSONObject().put("name", area[1]).put("formatted_address", area[2] + ", " + area[3] + ", " + area[5])
                        .put("geometry", new JSONObject().put("location", location)));
            }
        }
        return new JSONObject().put("results", results).toString();
    }
}
