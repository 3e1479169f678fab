// Stand-in for the monitoring server that relays between the app and the OKO-S2 device; the real
// server is not rebuilt. It listens on 127.0.0.1:31200, prints each line that the app sends and
// sends each line typed on standard input to the app that connected last.
// Run: java stubs/MonitorServer.java

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class MonitorServer {

    static volatile PrintWriter app;

    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(31200, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("listening on 127.0.0.1:31200");
        Thread typed = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null; ) {
                    if (app != null) {
                        app.print(line + "\n");
                        app.flush();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        typed.setDaemon(true);
        typed.start();
        while (true) {
            Socket socket = server.accept();
            System.out.println("app connected");
            app = new PrintWriter(socket.getOutputStream());
            new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        if (!line.isEmpty()) {
                            System.out.println(line);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.out.println("app disconnected");
            }).start();
        }
    }
}
