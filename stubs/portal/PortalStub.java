package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's web portal (portal.example and www.portal.example), which can't be had here.
 * It serves HTTPS on 127.0.0.1:443 with the login portlet page, the login action and the file of
 * the lowest supported app version, and prints each request it gets.
 *
 * Usage: PortalStub KEYSTORE.p12 USERS_FILE MINIMUM_VERSION [--maintenance] [--cut-page] [--drop-login]
 * The key store (password "changeit") holds the portal's certificate; the users file has one
 * "login password" a line; --maintenance serves the login page without a token, as a portal under
 * maintenance does; --cut-page breaks the connection halfway through the login page, and
 * --drop-login breaks it on the login form before any answer, as a lost network does.
 */
public final class PortalStub {

    private static final String PORTLET = "_com_liferay_login_web_portlet_LoginPortlet_";

    private final Map<String, String> users = new HashMap<>();
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final String minimumVersion;
    private final List<String> flags;

    private PortalStub(String usersFile, String minimumVersion, List<String> flags) throws IOException {
        for (String line : Files.readAllLines(Paths.get(usersFile))) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts.length == 2 && !parts[0].startsWith("#")) {
                users.put(parts[0], parts[1]);
            }
        }
        this.minimumVersion = minimumVersion;
        this.flags = flags;
    }

    public static void main(String[] args) throws Exception {
        PortalStub portal = new PortalStub(args[1], args[2], Arrays.asList(args).subList(3, args.length));

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                portal.handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("ready");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        System.out.println(method + " " + path);

        if (method.equals("GET") && path.equals("/.well-known/latest-supported-version.json")) {
            send(exchange, 200, "application/json", "{\"androidVersion\": \"" + minimumVersion
                    + "\", \"androidExtraInfo\": \"Bitte installieren Sie die neueste Version der App.\"}");
        } else if (path.equals("/login") && method.equals("GET")) {
            sendLoginPage(exchange);
        } else if (path.equals("/login") && method.equals("POST") && "1".equals(query.get("p_p_lifecycle"))) {
            if (flags.contains("--drop-login")) {
                return; // closing the exchange with no answer closes the connection
            }
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String password = users.get(form.get(PORTLET + "login"));
            if (issuedTokens.contains(form.get("p_auth")) && password != null
                    && password.equals(form.get(PORTLET + "password"))) {
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + randomHex(16)
                        + "; Domain=portal.example; Path=/; Secure; HttpOnly");
                exchange.getResponseHeaders().add("Location", "https://portal.example/");
                exchange.sendResponseHeaders(302, -1);
            } else {
                sendLoginPage(exchange);
            }
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private void sendLoginPage(HttpExchange exchange) throws IOException {
        if (flags.contains("--maintenance")) {
            send(exchange, 503, "text/html", "<html><body><h1>Wartungsarbeiten</h1></body></html>");
            return;
        }
        String token = randomHex(4);
        issuedTokens.add(token);
        String page = "<html><head><script>Liferay.authToken = '" + token + "';</script></head>\n"
                + "<body><form method=\"post\">\n"
                + "<input name=\"" + PORTLET + "formDate\" type=\"hidden\" value=\"" + System.currentTimeMillis() + "\" />\n"
                + "<input name=\"" + PORTLET + "login\" type=\"text\" />\n"
                + "<input name=\"" + PORTLET + "password\" type=\"password\" />\n"
                + "</form></body></html>";
        if (flags.contains("--cut-page")) {
            byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes, 0, bytes.length / 2);
            exchange.getResponseBody().flush();
            return; // closing the exchange short of the length announced closes the connection
        }
        send(exchange, 200, "text/html", page);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
