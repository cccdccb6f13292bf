// Stand-in for the game's update server (MainActivity.file_url), which can't be had here: it serves
// the files of a folder over HTTP on this machine, and answers 404 for a file that isn't there.
// Start it with: java stubs/updateserver/UpdateServer.java [folder] [port]
// (defaults: stubs/updates and 8125, which stubs/updates/updates.txt points back at).
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {

    /** Serves folder at http://127.0.0.1:port/ (port 0 takes a free one) until the server is stopped. */
    public static HttpServer start(final File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/updates");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8125;
        start(folder, port);
        System.out.println("Serving " + folder + " at http://127.0.0.1:" + port + "/");
    }
}
