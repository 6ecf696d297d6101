/*
 * Stand-in for the PapiaGo update server, for trying the app on this machine: it serves the release
 * manifest that UpdateController.check() reads, computed once at start from one APK file, and that
 * file's bytes.
 * Run: java stubs/UpdateServer.java PORT APK VERSION_CODE MINIMUM_VERSION_CODE [NOTES]
 * and start the app with -Dpapiago.manifest=http://127.0.0.1:PORT/papiago-update.php
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        Path apk = Path.of(args[1]);
        String name = apk.getFileName().toString();
        Matcher release = Pattern.compile("PapiaGo-([0-9]+\\.[0-9]+\\.[0-9]+)\\.apk").matcher(name);
        if (!release.matches()) throw new IllegalArgumentException("not a release file: " + name);
        String version = release.group(1);
        byte[] file = Files.readAllBytes(apk);
        String json = "{\"version\":\"" + version + "\",\"version_code\":" + Integer.parseInt(args[2])
            + ",\"minimum_version_code\":" + Integer.parseInt(args[3]) + ",\"size\":" + file.length
            + ",\"sha256\":\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file))
            + "\",\"url\":\"https://updates.example/" + name + "\",\"notes\":\""
            + (args.length > 4 ? args[4] : "").replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        byte[] manifest = json.getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod())) answer(exchange, 404, new byte[0]);
            else if (path.equals("/papiago-update.php")) answer(exchange, 200, manifest);
            else if (path.equals("/" + name)) answer(exchange, 200, file);
            else answer(exchange, 404, new byte[0]);
        });
        server.start();
        System.out.println("Update server on http://127.0.0.1:" + args[0] + "/papiago-update.php for " + name);
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
