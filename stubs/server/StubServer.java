// Stand-in for the app's web services (not reachable here): one HTTPS server on port 443 of this machine for
// the host names that stubs/hosts points at this machine.
// - auth-functions.example/Register_Auth_Action/: the account check, password reset, verification
//   email and sign-in link requests of AuthActivity, answered from the server's own account
//   registry (email -> verified flag); both mails carry a sign-in link
//   (https://deeplink.langapp.example/signin?token=<custom token of the email's account>), which
//   getMail reads back;
// - deeplink.langapp.example/api/v1: the deep-link API, which makes and remembers links;
// - content.langapp.example/<path>: files from the folder in system property
//   "stub.server.content.dir".
// Its key pair is read from target/stub-server.p12 (made by build/cert.sh; system property
// "stub.server.keystore" names another file); clients trust target/stub-truststore.p12.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Routes each exchange by its Host header, with any port removed, and by method: GETs to the
 * content host stream files, POSTs to the auth and deep-link hosts get JSON, and everything else
 * gets a 404, with the exchange always closed. Accounts, mails and links live in static maps that
 * are never cleared, so they carry over between tests in one JVM.
 */
public class StubServer {
    public static final String KEYSTORE_PASSWORD = "stubserver";

    /**
     * Answers of the account check: no account on the server, an account whose email is not
     * verified yet (both lead AuthActivity to sign-up or the verification email), an account that
     * exists.
     */
    static final int NO_ACCOUNT = 4;
    static final int NOT_VERIFIED = 5;
    static final int ACCOUNT_EXISTS = 6;

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Map<String, Boolean> accounts = new ConcurrentHashMap<>();
    private static final Map<String, String> deepLinks = new ConcurrentHashMap<>();
    private static final Map<String, String> mails = new ConcurrentHashMap<>();
    private static final AtomicInteger lastLinkId = new AtomicInteger();
    private static HttpsServer server;

    /**
     * Starts the server once; later calls do nothing.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.server.keystore", "target/stub-server.p12"))) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        // TLS from the first provider that offers it: under Robolectric that is Conscrypt, whose
        // EC parameters leave the JDK's own TLS classes unable to start in the same JVM.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        // Listens where the hosts file points the app's host names (127.0.0.1 in stubs/hosts).
        HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("auth-functions.example"), 443), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        httpsServer.createContext("/", StubServer::handle);
        // The server's thread takes its daemon flag from the thread that starts it, so starting it
        // from a daemon thread lets the JVM end while it runs.
        Thread starter = new Thread(httpsServer::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        server = httpsServer;
    }

    /**
     * Registers (or updates) an account in the server's registry.
     */
    public static void putAccount(String email, boolean verified) {
        accounts.put(email, verified);
    }

    /**
     * The account's verified flag, or null when the server has no such account.
     */
    public static Boolean getAccount(String email) {
        return accounts.get(email);
    }

    /**
     * The request body (JSON text) a deep link was made from, or null for an unknown url.
     */
    public static String getDeepLinkRequest(String url) {
        return deepLinks.get(url);
    }

    /**
     * The sign-in link of the latest mail sent to this email, or null.
     */
    public static String getMail(String email) {
        return mails.get(email);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && host.equals("content.langapp.example")) {
                sendFile(exchange, path);
                return;
            }
            String answer = null;
            if (method.equals("POST") && host.equals("auth-functions.example")) {
                answer = answerAuthAction(path, readBody(exchange), exchange.getRequestHeaders().getFirst("Authorization"));
            } else if (method.equals("POST") && host.equals("deeplink.langapp.example") && path.equals("/api/v1")) {
                answer = answerDeepLink(readBody(exchange));
            }
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Null for an unknown path. Request bodies are {"email":..,"lang_id":..}.
     */
    private static String answerAuthAction(String path, JSONObject body, String authorization) {
        String email = body.optString("email");
        boolean validEmail = EMAIL.matcher(email).matches();
        Boolean verified = accounts.get(email);
        switch (path) {
            case "/Register_Auth_Action/checkUserAuth":
                if (!validEmail) {
                    return json(Map.of("status", 0, "code", 0, "verified", 0, "email", ""));
                }
                int code = verified == null ? NO_ACCOUNT : verified ? ACCOUNT_EXISTS : NOT_VERIFIED;
                return json(Map.of("status", 1, "code", code, "verified", Boolean.TRUE.equals(verified) ? 1 : 0,
                        "email", verified == null ? "" : email));
            case "/Register_Auth_Action/resetPassword":
                // 101: no account uses this email.
                return json(Map.of("code", validEmail && verified != null ? "100" : "101"));
            case "/Register_Auth_Action/sendVerificationEmail":
                // The account waits for its email to be verified (an account already verified
                // stays so). 102: no readable ID token or a malformed email.
                if (!validEmail || !hasIdToken(authorization)) {
                    return json(Map.of("code", "102"));
                }
                accounts.putIfAbsent(email, false);
                sendMail(email);
                return json(Map.of("code", "100"));
            case "/Register_Auth_Action/sendSignInLink":
                // Sent for a signed-in account that was just created or changes its email: the
                // account is registered as verified.
                if (!validEmail || !hasIdToken(authorization)) {
                    return json(Map.of("code", "102"));
                }
                accounts.put(email, true);
                sendMail(email);
                return json(Map.of("code", "100"));
            default:
                return null;
        }
    }

    /**
     * The link carries a custom token for the Auth account with this email.
     */
    private static void sendMail(String email) {
        mails.put(email, "https://deeplink.langapp.example/signin?token=" + FirebaseAuth.getInstance().customToken(email));
    }

    /**
     * Body: {"key","value","subject","memo","image","package"}; without key and value, code 0.
     */
    private static String answerDeepLink(JSONObject body) {
        if (!body.has("key") || !body.has("value")) {
            return json(Map.of("code", 0));
        }
        String url = "https://deeplink.langapp.example/l/" + lastLinkId.incrementAndGet();
        deepLinks.put(url, body.toString());
        return json(Map.of("code", 1, "url", url));
    }

    private static void sendFile(HttpExchange exchange, String path) throws IOException {
        String dir = System.getProperty("stub.server.content.dir");
        File file = dir == null ? null : new File(dir, path);
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /**
     * True for "Bearer " and a JWT-shaped token whose second part decodes to a JSON object.
     */
    private static boolean hasIdToken(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        try {
            String claims = authorization.substring("Bearer ".length()).split("\\.")[1];
            new JSONObject(new String(Base64.getDecoder().decode(claims.replace('-', '+').replace('_', '/')), StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * An empty object when the body is not a JSON object.
     */
    private static JSONObject readBody(HttpExchange exchange) {
        try (InputStream in = exchange.getRequestBody()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static String json(Map<String, Object> values) {
        return new JSONObject(values).toString();
    }
}
