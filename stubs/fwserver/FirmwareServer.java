// Firmware server stand-in (the maker's firmware server can't be reached from here): serves one
// folder over HTTP on this machine. A folder is answered with a listing, one
// <a href="NAME">NAME</A> line per entry; a file with its bytes. The app's URLs stay as written:
// a run points the JVM's http.proxyHost and http.proxyPort at this server, which then serves the
// path of each URL it is asked for, whatever its host.
package fwserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class FirmwareServer {
    private final File mRoot;
    private final HttpServer mServer;

    /** Port 0 takes any free port. */
    public FirmwareServer(File root, int port) throws IOException {
        mRoot = root.getCanonicalFile();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(mRoot, exchange.getRequestURI().getPath()).getCanonicalFile();
        byte[] body;
        int status = 200;
        if (!file.toPath().startsWith(mRoot.toPath()) || !file.exists()) {
            status = 404;
            body = "Not Found".getBytes(StandardCharsets.UTF_8);
        } else if (file.isDirectory()) {
            StringBuilder listing = new StringBuilder("<html><body>\n");
            String[] names = file.list();
            Arrays.sort(names);
            for (String name : names) {
                listing.append("<a href=\"").append(name).append("\">").append(name).append("</A><br>\n");
            }
            body = listing.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
        } else {
            body = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Serves FOLDER on PORT until stopped: java fwserver.FirmwareServer FOLDER PORT */
    public static void main(String[] args) throws IOException {
        FirmwareServer server = new FirmwareServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on 127.0.0.1:" + server.getPort());
    }
}
