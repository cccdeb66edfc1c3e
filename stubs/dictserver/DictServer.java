/*
 * Stand-in for the maker's dictionary update server, which can't be had here.
 *
 * Serves the files of one folder over HTTP with the JDK's own server: the index dtalkerdictx.txt
 * (lines "name,yyyy/mm/dd,note"; lines starting with ";" are comments) and the dictionary files it
 * names, each either as the plain file "name" or zipped as "name.zip" (the app tries both).
 * A missing file gives 404.
 *
 *     java stubs/dictserver/DictServer.java <folder> <port>
 *
 * Port 0 takes a free port. The port in use is printed on the first line of standard output.
 * Point the app at it with the system property dtalker.dict.url=http://127.0.0.1:<port>/
 */

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DictServer {

    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println(server.getAddress().getPort());
        System.out.flush();
    }
}
