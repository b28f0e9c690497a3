/*
 * Stand-in for the messenger's server, which can't be had: it relays what one user posts to another
 * user's stream, as the README says. Plain JDK: java stubs/ChatServer.java [port], on localhost.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import static java.nio.charset.StandardCharsets.*;

public class ChatServer {

    /** The packets that wait for each known user's stream. */
    static final Map<String, BlockingDeque<byte[]>> streams = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                args.length > 0 ? Integer.parseInt(args[0]) : 8080), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ChatServer::handle);
        server.start();
    }

    static BlockingDeque<byte[]> stream(String user) {
        return streams.computeIfAbsent(user, u -> new LinkedBlockingDeque<>());
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], URLDecoder.decode(keyValue[1], UTF_8));
        }
        String user = query.get("user");
        String to = query.get("to");
        if (exchange.getRequestMethod().equals("GET")) {
            BlockingDeque<byte[]> stream = stream(user);
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] packet = null;
            try {
                while (true) {
                    packet = stream.takeFirst();
                    out.write(packet);
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                stream.addFirst(packet);
            }
            exchange.close();
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        if (to == null) {
            stream(user);
            packet.write((user + ": " + new String(body, UTF_8) + "\n").getBytes(ISO_8859_1));
        } else if (type != null && type.startsWith("image/")) {
            packet.write(("#from=" + user + ";length=" + body.length + ";\n").getBytes(ISO_8859_1));
            packet.write(body);
        } else {
            String text = URLEncoder.encode(new String(body, UTF_8), UTF_8);
            packet.write(("#from=" + user + ";text=" + text + ";\n").getBytes(ISO_8859_1));
        }
        for (String name : to == null ? streams.keySet() : Set.of(to)) {
            stream(name).add(packet.toByteArray());
        }
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }
}
