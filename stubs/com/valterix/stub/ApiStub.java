/*
 * Stand-in for the app's HTTPS JSON API (the real server can't be had here). It serves the paths
 * that the app calls under ApiConfig's host, which stubs/hosts points at this machine, on port 443
 * with the certificate in stubs/api-stub.p12 (stubs/truststore.p12 trusts it).
 *
 * Sign-in and billing are stand-ins, not rebuilt: send-otp prints each code on the console in place
 * of an SMS; every user is unpaid unless a test's own call grants a plan or allows the free trial.
 * Plans come from stubs/plans.json, the app-version answer from stubs/api-stub.properties.
 *
 * Start: java stubs/com/valterix/stub/ApiStub.java (from the project's root, as root for port 443).
 */
package com.valterix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiStub {
    private static final Path DIR = Path.of("stubs");
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpsServer server;
    private final Properties settings = new Properties();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String[]> plans = new HashMap<>();
    private final Set<String> trialAllowed = new HashSet<>();
    private final Set<String> trialUsed = new HashSet<>();
    private boolean emptyErrors;

    private ApiStub(HttpsServer server) throws IOException {
        this.server = server;
        try (InputStream in = Files.newInputStream(DIR.resolve("api-stub.properties"))) {
            settings.load(in);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("[api-stub] serving https://api.service.example/api on port 443");
    }

    public static ApiStub start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR.resolve("api-stub.p12").toFile())) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        ApiStub stub = new ApiStub(server);
        server.createContext("/api/", stub::handle);
        server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    // Calls that only a test makes: none of them is reachable over HTTP.

    public synchronized void grantPlan(String phone, String plan, Instant endsAt) {
        plans.put(phone, new String[] {plan, endsAt.toString()});
    }

    public synchronized void allowFreeTrial(String phone) {
        trialAllowed.add(phone);
    }

    public synchronized void setAppVersion(String latest, String min, String updateUrl) {
        settings.setProperty("latest_version", latest);
        settings.setProperty("min_version", min);
        settings.setProperty("update_url", updateUrl);
    }

    /** From now on every refusal comes with no body (Content-Length 0), as some gateways send it. */
    public synchronized void sendEmptyErrors() {
        emptyErrors = true;
    }

    public synchronized String codeSentTo(String phone) {
        return codes.get(phone);
    }

    /** A session as verify-otp makes it, for tests that begin behind the login. */
    public synchronized String signIn(String phone) {
        String token = newToken();
        tokens.put(token, phone);
        return token;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String phone = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));

        switch (exchange.getRequestMethod() + " " + path) {
            case "POST /auth/send-otp" -> sendOtp(exchange, field(body, "phone"));
            case "POST /auth/verify-otp" -> verifyOtp(exchange, field(body, "phone"), field(body, "otp"));
            case "GET /plans" -> reply(exchange, 200, Files.readString(DIR.resolve("plans.json")));
            case "GET /app-version" -> reply(exchange, 200, "{\"latest_version\":" + quote(settings.getProperty("latest_version", ""))
                    + ",\"min_version\":" + quote(settings.getProperty("min_version", ""))
                    + ",\"update_url\":" + quote(settings.getProperty("update_url", "")) + "}");
            case "GET /subscription/status", "GET /subscription/free-trial-status", "POST /subscription/free-trial" -> {
                if (phone == null) {
                    reply(exchange, 401, "{\"success\":false,\"message\":\"Unauthenticated.\"}");
                } else if (path.equals("/subscription/status")) {
                    status(exchange, phone);
                } else if (path.equals("/subscription/free-trial-status")) {
                    reply(exchange, 200, "{\"success\":true,\"free_trial_used\":" + trialUsed.contains(phone) + "}");
                } else {
                    freeTrial(exchange, phone);
                }
            }
            default -> reply(exchange, 404, "{\"success\":false,\"message\":\"Not found.\"}");
        }
    }

    private void sendOtp(HttpExchange exchange, String phone) throws IOException {
        if (phone == null || !phone.matches("[0-9]{10}")) {
            reply(exchange, 422, "{\"success\":false,\"message\":\"The phone must be 10 digits.\"}");
            return;
        }
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        codes.put(phone, code);
        System.out.println("[api-stub] OTP for " + phone + ": " + code);
        reply(exchange, 200, "{\"success\":true,\"message\":\"OTP sent.\"}");
    }

    private void verifyOtp(HttpExchange exchange, String phone, String otp) throws IOException {
        if (phone == null || otp == null || !otp.equals(codes.get(phone))) {
            reply(exchange, 422, "{\"success\":false,\"message\":\"Invalid OTP.\"}");
            return;
        }
        codes.remove(phone);
        String token = signIn(phone);
        reply(exchange, 200, "{\"success\":true,\"token\":" + quote(token) + ",\"user\":{\"name\":"
                + quote("User " + phone.substring(6)) + ",\"phone\":" + quote(phone) + "}}");
    }

    private void status(HttpExchange exchange, String phone) throws IOException {
        String[] plan = plans.get(phone);
        if (plan == null || !Instant.parse(plan[1]).isAfter(Instant.now())) {
            reply(exchange, 200, "{\"success\":true,\"has_active_subscription\":false}");
            return;
        }
        reply(exchange, 200, "{\"success\":true,\"has_active_subscription\":true,\"subscription\":{\"plan\":"
                + quote(plan[0]) + ",\"ends_at\":" + quote(plan[1]) + "}}");
    }

    private void freeTrial(HttpExchange exchange, String phone) throws IOException {
        if (trialUsed.contains(phone)) {
            reply(exchange, 409, "{\"success\":false,\"message\":\"Free Trial has already been used.\",\"free_trial_used\":true}");
        } else if (!trialAllowed.contains(phone)) {
            reply(exchange, 403, "{\"success\":false,\"message\":\"Free Trial is not available for this account.\",\"free_trial_used\":false}");
        } else {
            trialUsed.add(phone);
            grantPlan(phone, "Free Trial", Instant.now().plus(Duration.ofHours(24)).truncatedTo(ChronoUnit.SECONDS));
            reply(exchange, 200, "{\"success\":true,\"message\":\"Free Trial activated.\"}");
        }
    }

    private static String newToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /** A string field of the flat JSON objects that the app posts. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = emptyErrors && status >= 400 ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
