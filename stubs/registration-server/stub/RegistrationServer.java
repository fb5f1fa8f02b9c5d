/*
 * Stand-in for the registration server, which cannot be reached from here. A plain HTTP server on
 * 127.0.0.1 that answers every request (authentication, registration, status, update) with a
 * refusal in the reply format RegistrationConnection parses: <RC> with a "service not available"
 * code and <RCMsg>. It never hands out a key or a registration number. The app is pointed at it
 * with -Dregistration.server=http://127.0.0.1:PORT/ . Run alone: java stub.RegistrationServer PORT
 */
package stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class RegistrationServer {
    static final String REFUSAL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Webcomm><DvzXmlVers>1.00</DvzXmlVers>"
            + "<RC>5001</RC><RCMsg>Registration is not available.</RCMsg></Webcomm>";

    /** Starts the stand-in on the given port (0 picks a free one) and returns its base URL. */
    public static String start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }
}
