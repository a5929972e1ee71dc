/*
 * Stand-in for the appraisal server (jalvotor.host in config.properties). The real system is not
 * rebuilt: this plain server answers what the app sends and keeps what it receives in a folder,
 * so a run can be read back. JDK only, no build step:
 *
 *   java stubs/JalvotorServer.java [port] [folder] [accounts.properties]
 *
 * port defaults to 18080, folder to "received"; accounts.properties holds userId=userPassword lines.
 *   POST /user.action          action=signin&userId&userPassword: 200 for a known pair, else 401
 *   POST /vehicle.action       action=postImage&imageJson=... or action=patchUpdateImageContent&
 *                              vehicleEntityJson=...: keeps the JSON as <action>_<n>.json, 200; else 400
 *   POST /upload-image.action  multipart action, jalvotorNo, imageName, imageFile: keeps the file as
 *                              <jalvotorNo>_<imageName>.jpg, 200; a missing part 400
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

public class JalvotorServer {

    private static final AtomicLong counter = new AtomicLong();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path folder = Paths.get(args.length > 1 ? args[1] : "received");
        Properties accounts = new Properties();
        if (args.length > 2) {
            try (Reader reader = Files.newBufferedReader(Paths.get(args[2]))) {
                accounts.load(reader);
            }
        }
        Files.createDirectories(folder);

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/user.action", exchange -> {
            Map<String, String> form = form(exchange);
            String password = form.get("userPassword");
            boolean known = "signin".equals(form.get("action")) && password != null
                    && password.equals(accounts.getProperty(form.get("userId")));
            reply(exchange, known ? 200 : 401);
        });
        server.createContext("/vehicle.action", exchange -> {
            Map<String, String> form = form(exchange);
            String action = form.get("action");
            String json = "postImage".equals(action) ? form.get("imageJson")
                    : "patchUpdateImageContent".equals(action) ? form.get("vehicleEntityJson") : null;
            if (json == null) {
                reply(exchange, 400);
                return;
            }
            Files.write(folder.resolve(action + "_" + counter.incrementAndGet() + ".json"),
                    json.getBytes(StandardCharsets.UTF_8));
            reply(exchange, 200);
        });
        server.createContext("/upload-image.action", exchange -> {
            Map<String, byte[]> parts = multipart(exchange);
            if (!parts.keySet().containsAll(java.util.Arrays.asList("action", "jalvotorNo", "imageName", "imageFile"))) {
                reply(exchange, 400);
                return;
            }
            String name = text(parts.get("jalvotorNo")) + "_" + text(parts.get("imageName")) + ".jpg";
            Files.write(folder.resolve(name), parts.get("imageFile"));
            reply(exchange, 200);
        });
        server.start();
        System.out.println("JalvotorServer: http://localhost:" + port + ", keeping what it receives in " + folder.toAbsolutePath());
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = text(exchange.getRequestBody().readAllBytes());
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** Parts of a multipart/form-data body by name; bytes are carried 1:1 through ISO-8859-1. */
    private static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (at < 0) {
            return parts;
        }
        for (String part : body.split("--" + type.substring(at + 9).replace("\"", ""))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd || !part.endsWith("\r\n")) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            parts.put(name, part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
