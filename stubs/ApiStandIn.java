/*
 * STAND-IN, not the real services: one small HTTPS server that takes the place of the web APIs the
 * plug-in's proxies report to (node registry, sessions and steps, screenshot and video uploads, the
 * hub IP look-up). JDK only; run it with `java stubs/ApiStandIn.java [dir]` (dir: target/stand-in).
 *
 * At start it makes one self-signed certificate for the API host names (keytool), and writes into dir
 * a trust store (truststore.jks, password changeit) and a hosts file that maps those names, localhost
 * and this machine's name to 127.0.0.1. A hub started with
 *   -Djdk.net.hosts.file=dir/hosts -Djavax.net.ssl.trustStore=dir/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit
 * sends the plug-in's unchanged URLs here, to 127.0.0.1:443. Every request is appended, in order, to
 * dir/requests.log as one JSON line {host, method, path, body}; uploaded screenshots and videos are kept
 * in dir/files and served back on GET /files/NAME. It starts no machine for node/create.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiStandIn {
    static final String[] HOSTS = {"api.grid-service.example", "dashboard.grid-service.example", "api.gridservice.example",
            "dashboard.gridservice.example", "screenshots.gridservice.example", "node-registry.example", "sessions.example",
            "screenshots.example", "reports.example", "api.ipify.org"};
    static final String PASSWORD = "changeit";
    static Path dir, files;
    static final AtomicInteger nodes = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        dir = Paths.get(args.length > 0 ? args[0] : "target/stand-in").toAbsolutePath();
        files = Files.createDirectories(dir.resolve("files"));
        Path keyStore = dir.resolve("keystore.p12"), trustStore = dir.resolve("truststore.jks"), cert = dir.resolve("stand-in.crt");
        if (!Files.exists(trustStore)) {
            String san = "SAN=dns:localhost,dns:" + String.join(",dns:", HOSTS);
            keytool("-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname",
                    "CN=stand-in", "-ext", san, "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", PASSWORD);
            keytool("-exportcert", "-alias", "stand-in", "-keystore", keyStore.toString(), "-storepass", PASSWORD, "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", "stand-in", "-file", cert.toString(), "-storetype", "JKS",
                    "-keystore", trustStore.toString(), "-storepass", PASSWORD);
        }
        String hostName = new String(new ProcessBuilder("hostname").start().getInputStream().readAllBytes()).trim();
        Files.write(dir.resolve("hosts"), ("127.0.0.1 localhost " + hostName + " " + String.join(" ", HOSTS) + "\n").getBytes());

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ApiStandIn::handle);
        server.start();
        System.out.println("stand-in listening on https://127.0.0.1:443, recording to " + dir.resolve("requests.log"));
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(Arrays.asList(args));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IOException("keytool failed: " + command);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getRawPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (ApiStandIn.class) {
            String line = "{\"host\":" + quote(host) + ",\"method\":" + quote(method) + ",\"path\":" + quote(path)
                    + ",\"body\":" + quote(body) + "}\n";
            Files.write(dir.resolve("requests.log"), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        String base = "https://" + host + "/files/", answer = "{}", type = "application/json";
        int status = 200;
        try {
            if (method.equals("GET") && path.startsWith("/files/")) {
                Path file = files.resolve(path.substring(7)).normalize();
                if (file.startsWith(files) && Files.isRegularFile(file)) {
                    send(exchange, 200, Files.probeContentType(file), Files.readAllBytes(file));
                } else {
                    send(exchange, 404, "text/plain", "no such file".getBytes());
                }
                return;
            } else if (host.equals("api.ipify.org")) {
                answer = exchange.getRemoteAddress().getAddress().getHostAddress();
                type = "text/plain";
            } else if (path.endsWith("/dev/selenium/node/create")) {
                int n = nodes.incrementAndGet();
                answer = "{\"id\":" + quote("node-" + n) + ",\"request\":{\"configuration\":{\"id\":"
                        + quote("http://localhost:" + (5555 + n)) + "}}}";
            } else if (path.endsWith("/dev/selenium/upload_video")) {
                Map<?, ?> video = (Map<?, ?>) new Json(body).value();
                String name = "video-" + video.get("session_id") + ".mp4";
                new Thread(() -> fetch(String.valueOf(video.get("url")), files.resolve(name))).start();
                answer = base + name;
                type = "text/plain";
            } else if (path.equals("/poc/screenshot")) {
                Map<?, ?> shot = (Map<?, ?>) new Json(body).value();
                answer = quote(base + store(shot.get("name") + ".png", shot.get("data")));
            } else if (path.equals("/prod/uploadTEst")) {
                Map<String, String> form = new HashMap<>();
                for (String pair : body.split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                Object data = ((Map<?, ?>) new Json(form.get("screenshot")).value()).get("value");
                answer = quote(base + store(form.get("sessionId") + "_" + form.get("step") + ".png", data));
            } else if (path.endsWith("/dev/screenshot/upload/list")) {
                List<String> urls = new ArrayList<>();
                for (Object o : (List<?>) ((Map<?, ?>) new Json(body).value()).get("screenshots")) {
                    Map<?, ?> shot = (Map<?, ?>) o;
                    urls.add(quote(base + store(shot.get("sessionId") + "_" + shot.get("step") + ".png", shot.get("screenshot"))));
                }
                answer = "[" + String.join(",", urls) + "]";
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = quote(String.valueOf(e));
        }
        send(exchange, status, type, answer.getBytes(StandardCharsets.UTF_8));
    }

    // decodes a base64 PNG and keeps it under the given name
    static String store(String name, Object base64) throws IOException {
        String file = Paths.get(name).getFileName().toString();
        Files.write(files.resolve(file), Base64.getMimeDecoder().decode(String.valueOf(base64)));
        return file;
    }

    // keeps what the given URL answers, where it answers 200 (the hub's video servlet waits up to 20 s for a video)
    static void fetch(String url, Path target) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() == 200) {
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            } else {
                System.out.println("upload_video: " + url + " answered " + connection.getResponseCode());
            }
        } catch (IOException e) {
            System.out.println("upload_video: " + url + " failed: " + e);
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    // the smallest JSON reader the uploads need: objects, arrays, strings, numbers, true, false, null
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                while (skip() != '}') {
                    String key = (String) value();
                    skip();
                    i++; // ':'
                    map.put(key, value());
                    if (skip() == ',') i++;
                }
                i++;
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                while (skip() != ']') {
                    list.add(value());
                    if (skip() == ',') i++;
                }
                i++;
                return list;
            } else if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch == '\\') {
                        ch = s.charAt(++i);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else if ("nrtbf".indexOf(ch) >= 0) {
                            ch = "\n\r\t\b\f".charAt("nrtbf".indexOf(ch));
                        }
                    }
                    b.append(ch);
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : word;
        }

        char skip() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }
    }
}
