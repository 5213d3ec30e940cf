/*
 * Stand-in for the ride service's server: a small in-memory HTTP server that answers the
 * driver app's /api/... calls (login, position reports, jobs, fares, payments) for local
 * runs and tests. All state is loaded from a seed JSON file (stubs/seed.json) and kept in
 * memory; every answer is built from that state. Listens on 127.0.0.1 only.
 */
package rideserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class RideServer {

    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    static final int SHUTTLE_TYPE = 14;
    static final long REPORT_WINDOW_MS = 2 * 60 * 1000L;
    /** Order statuses in which a job is "active" for its driver: accepted, started, at pickup, onboard. */
    static final Set<Integer> ACTIVE = new HashSet<Integer>(Arrays.asList(2, 6, 7, 9));

    static final String[] PROFILE_KEYS = {
        "userName", "userEmail", "organizationId", "organizationName", "organizationPhoto", "userId",
        "userRole", "firstName", "lastName", "status", "photo", "phone", "localPhone", "countryPhoneCode",
        "vehiclePhone", "phoneType", "driverLicenseNumber", "commercialLicenseNo", "plan", "channel",
        "session", "vehicleId", "vehicleType", "make", "model", "year", "licensePlate", "doors",
        "maxPassengers", "currentPassengers", "vehiclePhoto", "vehicleTypeName",
        "partner", "driverAppName", "driverAppTitle", "contactUrl", "termsUrl", "privacyUrl",
        "facebookUrl", "twitterUrl", "stripeTestKey", "stripeLiveKey", "tripsUrl", "driverSignupUrl",
        "forgotPasswordUrl", "copyright"
    };

    static final Set<String> ENDPOINTS = new HashSet<String>(Arrays.asList(
        "login", "userInfo", "pos", "pos1", "checkStatus", "ehailDriverAccept", "jobStatus",
        "getJobByDriver", "fare", "getDriverJob", "waybill", "passenger/charge", "passenger/charge1",
        "jobPaymentType", "driverRateEmailPassenger"));

    private final HttpServer http;
    private final ZoneId zone;
    private final long startMillis;
    private final List<JSONObject> drivers = new ArrayList<JSONObject>();
    private final Map<Integer, JSONObject> jobs = new TreeMap<Integer, JSONObject>();
    private final Map<Integer, JSONObject> passengers = new HashMap<Integer, JSONObject>();
    private final JSONObject fares;
    // Seed-only job values, kept out of the job objects so they never go out in answers.
    private final Map<Integer, Double> flatTotals = new HashMap<Integer, Double>();
    private final Map<Integer, Double> seedPromotions = new HashMap<Integer, Double>();
    private final Map<Integer, Double> tripMiles = new HashMap<Integer, Double>();
    private final Map<Integer, Double> tripMinutes = new HashMap<Integer, Double>();

    /** One answer: HTTP status plus JSON text. */
    static final class Reply {
        final int status;
        final String body;
        Reply(int status, Object body) {
            this.status = status;
            this.body = String.valueOf(body);
        }
    }

    private RideServer(int port, String seedPath) throws IOException {
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
            zone = ZoneId.of(seed.optString("timeZone", "America/New_York"));
            startMillis = Instant.now().truncatedTo(ChronoUnit.MINUTES).toEpochMilli();
            JSONObject f = seed.optJSONObject("fares");
            fares = f != null ? f : new JSONObject();
            JSONArray ds = seed.optJSONArray("drivers");
            for (int i = 0; ds != null && i < ds.length(); i++) drivers.add(ds.getJSONObject(i));
            JSONArray ps = seed.optJSONArray("passengers");
            for (int i = 0; ps != null && i < ps.length(); i++) {
                JSONObject p = ps.getJSONObject(i);
                passengers.put(p.getInt("userId"), p);
            }
            JSONArray js = seed.optJSONArray("jobs");
            for (int i = 0; js != null && i < js.length(); i++) loadJob(js.getJSONObject(i));
        } catch (JSONException e) {
            throw new IOException("Bad seed file " + seedPath + ": " + e.getMessage(), e);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.start();
    }

    private void loadJob(JSONObject j) throws JSONException {
        int no = j.getInt("orderNo");
        long pickup = startMillis + j.optLong("pickupInMinutes", 0) * 60000L;
        if (!j.has("pickupTime")) j.put("pickupTime", fmt(pickup));
        if (!j.has("orderTime")) {
            long order = j.has("orderInMinutes") ? startMillis + j.optLong("orderInMinutes") * 60000L
                    : Math.min(pickup, startMillis);
            j.put("orderTime", fmt(order));
        }
        j.remove("pickupInMinutes");
        j.remove("orderInMinutes");
        List<String> notes = new ArrayList<String>();
        for (Iterator<String> it = j.keys(); it.hasNext();) {
            String k = it.next();
            if (k.startsWith("_")) notes.add(k); // seed comments such as "_kind"
        }
        for (String k : notes) j.remove(k);
        if (j.has("tripMiles")) tripMiles.put(no, num(j.remove("tripMiles"), 0));
        if (j.has("tripMinutes")) tripMinutes.put(no, num(j.remove("tripMinutes"), 0));
        if (j.has("promotionAmount") && !j.has("baseAmount")) seedPromotions.put(no, num(j.remove("promotionAmount"), 0));
        double total = j.optDouble("totalAmount", 0);
        if (total > 0) flatTotals.put(no, total);
        if (!j.has("totalAmount")) j.put("totalAmount", 0);
        if (!j.has("driverId")) j.put("driverId", 0);
        if (!j.has("orderStatus")) j.put("orderStatus", 1);
        jobs.put(no, j);
    }

    // ---------------------------------------------------------------- public API

    public static RideServer start(int port, String seedPath) throws IOException {
        return new RideServer(port, seedPath);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The live job object held by the server, or null. */
    public synchronized JSONObject job(int orderNo) {
        return jobs.get(orderNo);
    }

    /** The live driver object held by the server, or null. */
    public synchronized JSONObject driver(int userId) {
        return driverById(userId);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        String seed = args.length > 1 ? args[1] : "stubs/seed.json";
        RideServer s = start(port, seed);
        System.out.println("Ride server on http://127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void serve(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        // Raw text, not URI.getPath(): a doubled leading slash ("//api/...") would parse as an authority.
        String raw = ex.getRequestURI().toString();
        int q = raw.indexOf('?');
        String path = q < 0 ? raw : raw.substring(0, q);
        Reply r;
        try {
            JSONObject p = new JSONObject();
            parseForm(q < 0 ? null : raw.substring(q + 1), p);
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ((ct != null && ct.toLowerCase().contains("json")) || body.trim().startsWith("{")) {
                if (!body.trim().isEmpty()) {
                    JSONObject o = new JSONObject(body.trim());
                    Iterator<String> keys = o.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        p.put(k, o.get(k));
                    }
                }
            } else {
                parseForm(body, p);
            }
            synchronized (this) {
                r = route(normalize(path), p);
            }
        } catch (Exception e) {
            r = new Reply(500, "{\"code\":0,\"msg\":" + JSONObject.quote("Server error: " + e) + "}");
        }
        byte[] out = r.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(r.status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
        System.out.println(method + " " + path + " " + r.status);
    }

    private static String normalize(String path) {
        String p = path.replaceAll("/+", "/");
        int i = p.indexOf("/api/");
        if (i > 0) p = p.substring(i);
        if (p.endsWith("/") && p.length() > 1) p = p.substring(0, p.length() - 1);
        return p;
    }

    private static void parseForm(String s, JSONObject into) throws JSONException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private Reply route(String path, JSONObject p) throws Exception {
        String[] seg = path.startsWith("/") ? path.substring(1).split("/") : path.split("/");
        if (seg.length < 2 || !seg[0].equals("api")) return unknown();
        String name = seg[1];
        int next = 2;
        if (name.equals("passenger") && seg.length > 2) {
            name = "passenger/" + seg[2];
            next = 3;
        }
        String arg = seg.length > next ? seg[next] : null;
        if (!ENDPOINTS.contains(name)) return unknown();
        if (name.equals("login")) return login(p);

        JSONObject d = bySession(str(p, "session"));
        if (d == null) return new Reply(401, msg(-1, "Session expired"));

        switch (name) {
            case "userInfo": return ok(profile(d));
            case "pos":
            case "pos1": return pos(d, p);
            case "checkStatus": return checkStatus(d);
            case "getDriverJob": return getDriverJob(d, arg, p);
            case "waybill": return waybill(d);
            default: break;
        }
        // The rest work on one job: number in the path or in the "orderNo" parameter.
        String noText = arg != null ? arg : str(p, "orderNo");
        JSONObject job = jobs.get((int) num(noText, -1));
        if (job == null) return new Reply(404, msg(0, "No such job"));
        switch (name) {
            case "ehailDriverAccept":
                job.put("driverId", d.getInt("userId"));
                job.put("orderStatus", 2);
                return ok(view(job));
            case "jobStatus": return jobStatus(job, p);
            case "getJobByDriver": return new Reply(200, view(job));
            case "fare":
                computeFare(job, str(p, "meterAmount"));
                return ok(view(job));
            case "passenger/charge": return charge(job, p);
            case "passenger/charge1": return charge1(job, p);
            case "jobPaymentType": return paymentType(job, p);
            case "driverRateEmailPassenger": return rate(job, p);
            default: return unknown();
        }
    }

    // ---------------------------------------------------------------- endpoints

    private Reply login(JSONObject p) throws JSONException {
        String email = str(p, "email").trim();
        String password = str(p, "password");
        for (JSONObject d : drivers) {
            if (d.optString("userEmail").equalsIgnoreCase(email) && d.optString("password").equals(password)
                    && !email.isEmpty()) {
                d.put("session", UUID.randomUUID().toString());
                return ok(profile(d));
            }
        }
        return new Reply(200, msg(0, "Wrong email or password"));
    }

    private Reply pos(JSONObject d, JSONObject p) throws JSONException {
        Object loc = p.opt("loc");
        if (loc instanceof String && ((String) loc).trim().startsWith("[")) loc = new JSONArray(((String) loc).trim());
        if (loc != null) d.put("loc", loc);
        if (p.has("status")) d.put("status", (int) num(p.opt("status"), d.optInt("status")));
        if (p.has("seats")) d.put("seats", (int) num(p.opt("seats"), 0));
        if (p.has("jobQueue")) d.put("reportedJobQueue", p.opt("jobQueue")); // shuttles, on pos1
        if (p.has("time")) d.put("lastReportTime", p.opt("time"));
        d.put("lastReportAt", System.currentTimeMillis());
        return new Reply(200, code(1));
    }

    private Reply checkStatus(JSONObject d) throws JSONException {
        long at = d.optLong("lastReportAt", 0);
        if (at > 0 && System.currentTimeMillis() - at < REPORT_WINDOW_MS) return new Reply(200, msg(1, "OK"));
        return new Reply(200, msg(0, "No recent position report"));
    }

    private Reply jobStatus(JSONObject job, JSONObject p) throws JSONException {
        if (str(p, "orderStatus").trim().isEmpty()) return new Reply(200, msg(0, "Missing orderStatus"));
        int status = (int) num(p.opt("orderStatus"), job.optInt("orderStatus"));
        job.put("orderStatus", status);
        if (status == 3) job.put("driverId", 0);
        return ok(view(job));
    }

    private Reply getDriverJob(JSONObject d, String arg, JSONObject p) throws JSONException {
        int driverId = (int) num(arg, d.getInt("userId"));
        final boolean future = num(p.opt("isFutureJob"), 0) == 1;
        int start = Math.max(0, (int) num(p.opt("start"), 0));
        int size = Math.max(0, (int) num(p.opt("size"), 20));
        long now = System.currentTimeMillis();
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject j : jobs.values()) {
            if (j.optInt("driverId") != driverId) continue;
            long t = millis(j.optString("pickupTime"));
            if (future ? t > now : t <= now) list.add(j);
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int c = Long.compare(millis(a.optString("pickupTime")), millis(b.optString("pickupTime")));
                return future ? c : -c;
            }
        });
        JSONArray out = new JSONArray();
        for (int i = start; i < list.size() && i < start + size; i++) out.put(view(list.get(i)));
        return new Reply(200, out);
    }

    private Reply waybill(JSONObject d) throws JSONException {
        JSONObject w = new JSONObject();
        for (String k : new String[] {"firstName", "lastName", "commercialLicenseNo", "driverLicenseNumber",
                "licensePlate", "photo", "vehiclePhoto"}) {
            w.put(k, d.optString(k));
        }
        JSONObject f = fareFor(d.optInt("vehicleType"));
        JSONObject fare = new JSONObject();
        for (String k : new String[] {"baseFare", "farePerMile", "farePerKm", "farePerMinute", "minFare"}) {
            fare.put(k, f.optDouble(k, 0));
        }
        w.put("fare", fare);
        JSONObject current = null;
        for (JSONObject j : jobs.values()) {
            if (j.optInt("driverId") != d.getInt("userId") || !ACTIVE.contains(j.optInt("orderStatus"))) continue;
            if (current == null || millis(j.optString("pickupTime")) < millis(current.optString("pickupTime"))) current = j;
        }
        if (current != null) {
            w.put("orderNo", current.getInt("orderNo"));
            w.put("pickupTime", current.optString("pickupTime"));
            w.put("passengerName", current.optString("passengerName"));
            w.put("from", place(current, "pickup", "passengerLocation"));
            w.put("to", place(current, "dropoff", "dropoffLocation"));
        }
        return ok(w);
    }

    private Reply charge(JSONObject job, JSONObject p) throws JSONException {
        JSONObject pass = passengers.get(job.optInt("passengerId"));
        if (pass == null || !pass.optBoolean("hasCard")) {
            return new Reply(200, failure("No credit card on file for this passenger"));
        }
        cardPaid(job, p);
        return ok(view(job));
    }

    private Reply charge1(JSONObject job, JSONObject p) throws JSONException {
        String token = str(p, "token").trim();
        if (token.isEmpty()) return new Reply(200, failure("Missing card token"));
        job.put("cardToken", token);
        cardPaid(job, p);
        return ok(view(job));
    }

    private void cardPaid(JSONObject job, JSONObject p) throws JSONException {
        ensureFare(job);
        job.put("tollAmount", money(num(p.opt("tollAmount"), job.optDouble("tollAmount", 0))));
        total(job);
        job.put("paymentType", "Credit Card");
        job.put("paid", true);
    }

    private Reply paymentType(JSONObject job, JSONObject p) throws JSONException {
        ensureFare(job);
        if (p.has("paymentType")) job.put("paymentType", str(p, "paymentType"));
        if (p.has("signature")) job.put("signature", str(p, "signature"));
        job.put("tollAmount", money(num(p.opt("tollAmount"), job.optDouble("tollAmount", 0))));
        double pct = num(p.opt("tipPercentage"), job.optDouble("tipPercentage", 0));
        double base = job.optDouble("baseAmount", 0);
        job.put("tipPercentage", pct);
        job.put("tipAmount", money(base * pct / 100));
        total(job);
        JSONObject o = new JSONObject();
        o.put("orderNo", job.getInt("orderNo"));
        for (String k : new String[] {"baseAmount", "tipAmount", "tipPercentage", "tollAmount", "promotionAmount",
                "totalAmount"}) {
            o.put(k, job.optDouble(k, 0));
        }
        o.put("orginTotalAmount", money(Math.max(0, base + job.optDouble("tollAmount", 0)
                - job.optDouble("promotionAmount", 0))));
        o.put("taxAmount", 0);
        return ok(o);
    }

    private Reply rate(JSONObject job, JSONObject p) throws JSONException {
        String r = str(p, "driverRatePassenger").trim();
        if (!r.isEmpty()) job.put("driverRatePassenger", bool(p.opt("driverRatePassenger")));
        String email = str(p, "passengerEmail").trim();
        if (!email.isEmpty()) job.put("passengerEmail", email);
        return new Reply(200, code(1));
    }

    // ---------------------------------------------------------------- fares

    private JSONObject fareFor(int vehicleType) {
        JSONObject f = fares.optJSONObject(String.valueOf(vehicleType));
        if (f == null) f = fares.optJSONObject("default");
        return f != null ? f : new JSONObject();
    }

    private void computeFare(JSONObject job, String meter) throws JSONException {
        int no = job.getInt("orderNo");
        double base;
        if (meter != null && !meter.trim().isEmpty() && !Double.isNaN(num(meter, Double.NaN))) {
            base = num(meter, 0);
        } else if (flatTotals.containsKey(no)) {
            base = flatTotals.get(no);
        } else {
            JSONObject f = fareFor(job.optInt("vehicleType"));
            double miles = tripMiles.containsKey(no) ? tripMiles.get(no) : 0;
            double mins = tripMinutes.containsKey(no) ? tripMinutes.get(no) : 0;
            base = Math.max(f.optDouble("minFare", 0), f.optDouble("baseFare", 0)
                    + f.optDouble("farePerMile", 0) * miles + f.optDouble("farePerMinute", 0) * mins);
        }
        job.put("baseAmount", money(base));
        job.put("promotionAmount", money(seedPromotions.containsKey(no) ? seedPromotions.get(no) : 0));
        job.put("tipAmount", 0);
        job.put("tipPercentage", 0);
        job.put("tollAmount", 0);
        total(job);
    }

    /** Payments before any /api/fare call work on the fare the server would have computed. */
    private void ensureFare(JSONObject job) throws JSONException {
        if (!job.has("baseAmount")) computeFare(job, null);
    }

    private static void total(JSONObject job) throws JSONException {
        double t = job.optDouble("baseAmount", 0) + job.optDouble("tipAmount", 0) + job.optDouble("tollAmount", 0)
                - job.optDouble("promotionAmount", 0);
        job.put("totalAmount", money(Math.max(0, t)));
    }

    // ---------------------------------------------------------------- views

    private JSONObject profile(JSONObject d) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : PROFILE_KEYS) o.put(k, d.has(k) ? d.get(k) : "");
        JSONArray queue = new JSONArray();
        for (JSONObject j : jobs.values()) {
            if (j.optInt("driverId") == d.getInt("userId") && j.optInt("vehicleType") == SHUTTLE_TYPE
                    && ACTIVE.contains(j.optInt("orderStatus"))) {
                queue.put(j.getInt("orderNo"));
            }
        }
        o.put("jobQueue", queue);
        return o;
    }

    private JSONObject view(JSONObject job) throws JSONException {
        JSONObject v = new JSONObject(job.toString());
        defaults(v, "passengerId", 0);
        defaults(v, "isDispatch", false);
        defaults(v, "isScheduledJob", false);
        defaults(v, "isPrepaid", false);
        defaults(v, "isRoundTrip", false);
        defaults(v, "vehicleType", 0);
        defaults(v, "passengerNumber", 1);
        defaults(v, "waypoints", new JSONArray());
        JSONObject pass = passengers.get(job.optInt("passengerId"));
        v.put("hasCreditCard", pass != null && pass.optBoolean("hasCard"));
        if (!v.has("passengerEmail")) v.put("passengerEmail", pass != null ? pass.optString("email") : "");
        v.put("passengerUUID", pass != null ? pass.optString("uuid") : "");
        JSONObject d = driverById(job.optInt("driverId"));
        v.put("driverCashBucket", d != null ? d.optDouble("driverCashBucket", 0) : 0);
        return v;
    }

    private static void defaults(JSONObject o, String k, Object value) throws JSONException {
        if (!o.has(k)) o.put(k, value);
    }

    /** Pickup or drop-off as one line: street parts when present, else the free-text location. */
    private static String place(JSONObject j, String prefix, String fallbackKey) {
        String street = j.optString(prefix + "Address");
        if (street.isEmpty()) return j.optString(fallbackKey);
        StringBuilder sb = new StringBuilder(street);
        String city = j.optString(prefix + "City");
        String state = j.optString(prefix + "State");
        String zip = j.optString(prefix + "Zip");
        if (!city.isEmpty()) sb.append(", ").append(city);
        if (!state.isEmpty()) sb.append(", ").append(state);
        if (!zip.isEmpty()) sb.append(' ').append(zip);
        return sb.toString();
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject bySession(String session) {
        if (session == null || session.isEmpty()) return null;
        for (JSONObject d : drivers) if (session.equals(d.optString("session"))) return d;
        return null;
    }

    private JSONObject driverById(int userId) {
        for (JSONObject d : drivers) if (d.optInt("userId") == userId) return d;
        return null;
    }

    private String fmt(long millis) {
        return ISO.format(Instant.ofEpochMilli(millis).atZone(zone));
    }

    private static long millis(String iso) {
        try {
            return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static double money(double x) {
        return Math.round(x * 100) / 100.0;
    }

    private static String str(JSONObject p, String k) {
        Object v = p.opt(k);
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
    }

    /** Lenient number: numbers, numeric text, booleans; anything else gives the default. */
    private static double num(Object v, double def) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
        if (v == null) return def;
        String s = String.valueOf(v).trim();
        if (s.isEmpty()) return def;
        if (s.equalsIgnoreCase("true")) return 1;
        if (s.equalsIgnoreCase("false")) return 0;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static boolean bool(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        String s = v == null ? "" : String.valueOf(v).trim();
        return s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes");
    }

    private static Reply ok(Object data) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("code", 1);
        o.put("data", data);
        return new Reply(200, o);
    }

    private static Reply unknown() throws JSONException {
        return new Reply(404, msg(0, "Unknown endpoint"));
    }

    private static JSONObject code(int code) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("code", code);
        return o;
    }

    private static JSONObject msg(int code, String msg) throws JSONException {
        JSONObject o = code(code);
        o.put("msg", msg);
        return o;
    }

    private static JSONObject failure(String message) throws JSONException {
        JSONObject m = new JSONObject();
        m.put("message", message);
        JSONObject o = code(-4);
        o.put("msg", m);
        return o;
    }
}
