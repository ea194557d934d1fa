/*
 * Stand-in for the outside servers DiagnosticsProcess fetches from (its maker's test file and
 * cellular test, and a public web site). It listens on 127.0.0.1 and is reached as an HTTP proxy
 * (the JVM's http.proxyHost/http.proxyPort), so requests carry absolute URLs. The cellular test
 * "WebSharingCellTest/?port=N" connects back to the caller on port N and answers "ok" when it can.
 */
package nextapp.websharing.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;

public class DiagnosticsServer {

    private static ServerSocket serverSocket;

    /**
     * Starts the server once.
     *
     * @return the port it listens on
     */
    public static synchronized int start() {
        if (serverSocket == null) {
            try {
                serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
            Thread thread = new Thread("DiagnosticsServer") {
                @Override
                public void run() {
                    while (true) {
                        try {
                            final Socket socket = serverSocket.accept();
                            new Thread("DiagnosticsServer request") {
                                @Override
                                public void run() {
                                    answer(socket);
                                }
                            }.start();
                        } catch (IOException ex) {
                            return;
                        }
                    }
                }
            };
            thread.setDaemon(true);
            thread.start();
        }
        return serverSocket.getLocalPort();
    }

    private static void answer(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            // "GET http://host/path?query HTTP/1.1", then headers up to an empty line.
            String[] requestLine = String.valueOf(in.readLine()).split(" ");
            for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
            }
            URI uri = URI.create(requestLine.length > 1 ? requestLine[1] : "/");
            String path = uri.getPath() == null || uri.getPath().length() == 0 ? "/" : uri.getPath();
            int status = HttpURLConnection.HTTP_OK;
            String body;
            if (path.startsWith("/WebSharingCellTest")) {
                String query = String.valueOf(uri.getQuery());
                body = query.startsWith("port=") && connects(socket.getInetAddress(), query.substring(5))
                        ? "ok" : "error: no connection";
            } else if (path.equals("/test/test.txt")) {
                body = "WebSharing diagnostics test file.\n";
            } else if (path.equals("/")) {
                body = "Web site stand-in.\n";
            } else {
                status = HttpURLConnection.HTTP_NOT_FOUND;
                body = "Not found\n";
            }
            byte[] data = body.getBytes("UTF-8");
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + status + (status == HttpURLConnection.HTTP_OK ? " OK" : " Not Found") + "\r\nContent-Type: text/plain"
                    + "\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            out.write(data);
            out.flush();
        } catch (IOException ex) {
        } catch (IllegalArgumentException ex) {
        } finally {
            try {
                socket.close();
            } catch (IOException ex) {
            }
        }
    }

    private static boolean connects(InetAddress address, String port) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, Integer.parseInt(port)), 5000);
            return true;
        } catch (IOException ex) {
            return false;
        } catch (RuntimeException ex) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException ex) {
            }
        }
    }
}
