/*
 * Keeps one TCP connection to a fixed server on a background thread and passes each line it reads
 * to the app as a local broadcast. run registers a receiver that forwards app commands to the
 * socket and starts a periodic thread. That thread broadcasts a no-connection status and sends an
 * empty command every 30 seconds. run then connects and loops on readData. Lines starting with "{"
 * whose seventh comma field begins "OKO-S2" are broadcast as device data, after launching
 * MainActivity if needed. An empty or failed read triggers a reconnect. The static socket,
 * socket_opened and the stop flags are shared by the reader loop, the periodic thread and the
 * per-command sender threads.
 */
package oko.tm.oko_s2;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class ClientThread implements Runnable {

    static  final String LOG_TAG = "myLogs";

    private static final String SERVER_IP = "monitor-host.example";
    private static final int SERVERPORT = 31200;

    /**
     * Action of every local broadcast this class sends to the UI; PARAM_TYPE says whether
     * PARAM_DATA holds a connection status (STATUS_CONNECTION) or a raw device line (DEVICE_DATA).
     * STATUS_CONNECTION and CONNECT_NO share "0", and DEVICE_DATA shares "1" with
     * CONNECT_TO_SERVER.
     */
    public static final String TCP_BROADCAST_ACTION = "oko.tm.oko_s2.servicebackbroadcast";
    public static final String PARAM_DATA = "data";
    public static final String PARAM_TYPE = "type";
    public static final String STATUS_CONNECTION = "0";
    public static final String DEVICE_DATA = "1";
    public static final String CONNECT_NO = "0";
    public static final String CONNECT_TO_SERVER = "1";
    public static final String CONNECT_TO_DEVISE = "2";
    /**
     * Counted in one-second ticks by periodic_query, so a query goes out every 30 seconds.
     */
    public static final int PERIODIC_QUERY = 30;
    /**
     * Created by run and unregistered at its end; being static, a second running instance would
     * replace this reference.
     */
    public static BroadcastReceiver br_client;
    public static final String CLIENT_BROADCAST_RECIEVE_COMMAND = "oko.tm.oko_s2.clientreceivecommand";
    /**
     * Only read by this class, to decide whether to launch MainActivity before broadcasting a
     * device line.
     */
    public volatile static boolean MainActivity_Started = false;
    /**
     * Checked between reads, so with the 60-second read timeout a stop can take up to a minute to
     * end the loop; Connect_to_server also checks it each second while waiting.
     */
    public volatile static boolean stopThread_client = false;
    /**
     * Seen by the periodic thread at its next one-second tick, which then sets
     * MainActivity.Periodic_Thread_stop and exits.
     */
    public volatile static boolean stopThread_periodic = false;
    private boolean stopThread_client_done = false;
    /**
     * Set by readData when a read throws and cleared by Connect_to_server after connecting; while
     * it is set, received lines are ignored and run reconnects.
     */
    private volatile boolean socket_timeout = false;
    /**
     * Replaced by a new Socket on every connect attempt, and shared by the reader, the periodic
     * thread and the command sender threads.
     */
    private static Socket socket = new Socket();
    /**
     * Gate for Send_To_Server: false during the whole reconnect so writes are skipped, true once a
     * connection is up.
     */
    private static volatile boolean socket_opened = false;
    /**
     * Incremented on each Connect_to_server call and logged when a connection succeeds.
     */
    private int sever_reconnection_count = 0;

    /**
     * Rebuilt over the new socket's input stream after each successful connection; readData reads
     * from it.
     */
    BufferedReader reader_socket = null;

    @Override
    public void run() {
        try {
            int socket_timeout_count = 0;
            Log.d(LOG_TAG, "Client thread start");
            // Commands sent to CLIENT_BROADCAST_RECIEVE_COMMAND with a "command" extra reach the
            // server; Send_To_Server drops them until socket_opened is true.
            br_client = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String command = intent.getStringExtra("command");
                    Log.d(LOG_TAG, "Client br_onReceive: command = " + command);
                    // this receiver runs on the main thread, where Android allows no socket write
                    new Thread(new Runnable() {
                        public void run() {
                            Send_To_Server(command);
                        }
                    }).start();
                }
            };
            IntentFilter intFilt_command = new IntentFilter(CLIENT_BROADCAST_RECIEVE_COMMAND);
            LocalBroadcastManager.getInstance(MyService.mContext).registerReceiver(br_client, intFilt_command);
            // Started before the first connection; its status broadcasts go out at once, but its
            // sends are skipped until socket_opened is set.
            periodic_query();
            // Blocks until connected or until stopThread_client is set, retrying once a minute.
            Connect_to_server();
            while (stopThread_client == false)
            {
                try {
                    // readData returns "" on timeout, read error or end of stream, never null.
                    String data = readData();
                    if(data.length() > 0 && stopThread_client == false && socket_timeout == false  )
                    {
                        Log.d(LOG_TAG, "Socket received data: " + data);

                        // Reports the connected status: type STATUS_CONNECTION with data
                        // DEVICE_DATA, whose value "1" is the same as CONNECT_TO_SERVER.
                        try {
                            Intent cIntent = new Intent(TCP_BROADCAST_ACTION);
                            cIntent.putExtra(PARAM_TYPE, STATUS_CONNECTION);
                            cIntent.putExtra(PARAM_DATA, DEVICE_DATA);
                            LocalBroadcastManager.getInstance(MyService.mContext).sendBroadcast(cIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // Any non-empty line counts as a sign of life for SupervisorService.
                            Intent cIntent = new Intent(SupervisorService.SUPERVISOR_BROADCAST_RECIEVE_ALIVE);
                            cIntent.putExtra("command", "ok");
                            LocalBroadcastManager.getInstance(MyService.mContext).sendBroadcast(cIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // Field 1 is a hex event code and field 6 must start with "OKO-S2". A
                            // line with fewer than seven fields is dropped without a device-data
                            // broadcast, and so is one whose field 6 is shorter than six
                            // characters (substring throws and the outer catch takes it).
                            if (data.startsWith("{")) {
                                String[] str = data.split(",");
                                if (str.length > 6) {
                                    if (str[6].substring(0,6).equals("OKO-S2")) {
                                        int event_code = 200;
                                        try {
                                            // Example: field "F9" gives 15*16+9 = 249, plus 300 =
                                            // 549; "FA" gives 550 and "F0" gives 540, the three
                                            // codes that skip the activity launch.
                                            event_code = hex2decimal(str[1]) + 300;
                                        } catch (Exception e) {
                                            // keep the default event code
                                        }

                                        // events 549, 550 and 540 don't bring up the main activity
                                        if (event_code != 549 && event_code != 550 && event_code != 540)
                                        {
                                            // The activity is started from a separate thread while
                                            // this reader thread polls MainActivity_Started every
                                            // 100 ms. After the poll it sleeps one more second, so
                                            // the device-data broadcast below comes only after
                                            // this delay.
                                            if (!MainActivity_Started)
                                            {
                                                new Thread(new Runnable() {
                                                    public void run() {
                                                        try {
                                                            Intent StartActivity = new Intent();
                                                            StartActivity.setAction(Intent.ACTION_MAIN);
                                                            StartActivity.addCategory(Intent.CATEGORY_LAUNCHER);
                                                            StartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                                            ComponentName cn = new ComponentName(MyService.mContext, MainActivity.class);
                                                            StartActivity.setComponent(cn);
                                                            MyService.mContext.startActivity(StartActivity);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }).start();

                                                // wait up to 10 seconds for the activity to come up
                                                int i = 100;
                                                while (MainActivity_Started == false)
                                                {
                                                    if (i == 0) break;
                                                    try {
                                                        Thread.sleep(100);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                    i--;
                                                }
                                                // i is the number of polls left; 0 means the
                                                // activity had not reported itself started within
                                                // the wait.
                                                Log.d(LOG_TAG, "Startup: " + i);

                                                try {
                                                    Thread.sleep(1 * 1000);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                        // The raw line goes out as type DEVICE_DATA whether or not
                                        // the activity was launched.
                                        try {
                                            Intent cIntent = new Intent(TCP_BROADCAST_ACTION);
                                            cIntent.putExtra(PARAM_TYPE, DEVICE_DATA);
                                            cIntent.putExtra(PARAM_DATA, data);
                                            LocalBroadcastManager.getInstance(MyService.mContext).sendBroadcast(cIntent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        Log.d(LOG_TAG, "Socket failure");
                        // Reconnects only on a read error or an empty line; if stopThread_client
                        // is set, this branch just logs and the loop then ends.
                        if (stopThread_client == false && (socket_timeout || data.length() <= 0))
                        {
                            try {
                                // Reports CONNECT_NO before the blocking reconnect.
                                Intent cIntent = new Intent(TCP_BROADCAST_ACTION);
                                cIntent.putExtra(PARAM_TYPE, STATUS_CONNECTION);
                                cIntent.putExtra(PARAM_DATA, CONNECT_NO);
                                LocalBroadcastManager.getInstance(MyService.mContext).sendBroadcast(cIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            socket_timeout_count++;
                            Log.d(LOG_TAG, "Socket timeout event #" + socket_timeout_count);
                            // Returns with socket_timeout cleared and a fresh reader_socket, or
                            // with nothing opened if a stop was requested.
                            Connect_to_server();
                        }
                    }
                } catch (Exception e) {
                    // ignored; the loop reads again
                }
            }
            // Cleared before closing so sender threads skip further writes.
            socket_opened = false;
            if (socket.isConnected()) {
                socket.close();
                Log.d(LOG_TAG, "Socket closed");
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached also when run leaves through an IOException, so MainActivity always learns that
        // the client thread ended.
        MainActivity.Client_Thread_stop = true;
        stopThread_client_done = true;
        try {
            LocalBroadcastManager.getInstance(MyService.mContext).unregisterReceiver(br_client);
            Log.d(LOG_TAG, "unregister Client_Receiver in Client thread");
        } catch (Exception e) {
            // receiver was not registered
        }
        Log.d(LOG_TAG, "Client thread closed");
    }

    /**
     * Each attempt resolves SERVER_IP, closes the old socket and connects a new Socket with a
     * 15-second timeout. A failure waits up to 60 seconds before the next try. On success it sets
     * socket_opened, clears socket_timeout, sets a 60-second read timeout, builds reader_socket
     * and sends an empty command frame.
     */
    private void Connect_to_server()
    {
        boolean Connected = false;
        // Sends from other threads are skipped for the whole reconnect.
        socket_opened = false;
        InetAddress serverAddr = null;
        int try_num = 0;
        sever_reconnection_count++;
        while (!Connected && !stopThread_client)
        {
            try {
                // If the name fails to resolve, serverAddr keeps its previous value, which is null
                // on the first pass.
                serverAddr = InetAddress.getByName(SERVER_IP);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            // Assumed true here and reset to false by each catch below.
            Connected = true;
            try {
                if (socket.isConnected()) {
                    socket.close();
                    Log.d(LOG_TAG, "Socket closed");
                }
                try_num++;
                Log.d(LOG_TAG, "Try open socket, #" + try_num);
                SocketAddress sockaddr = new InetSocketAddress(serverAddr, SERVERPORT);
                socket = new Socket();
                socket.connect(sockaddr, 15000);
            } catch (InterruptedIOException iioe) {
                Connected = false;
                System.err.println("Remote host timed out during read operation: " + iioe);
                Log.d(LOG_TAG, "Error during connection to server: " + iioe);
            } catch (UnknownHostException e) {
                Connected = false;
                System.err.println("Error during connection to server: " + e);
            } catch (IOException ioe) {
                Connected = false;
                System.err.println("Network I/O error - " + ioe);
                Log.d(LOG_TAG, "Error during connection to server: " + ioe);
            }
            // wait a minute before the next attempt
            if (!Connected && !stopThread_client)
            {
                int second = 0;
                try {
                    // An interrupt ends the wait early, and the loop tries again at once.
                    for (; second < 60 && !stopThread_client; second++) {
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // If a stop arrived while connecting, socket_opened stays false and no reader is built;
        // run's loop then exits without reading.
        if (!stopThread_client)
        {
            socket_opened = true;
            socket_timeout = false;
            try {
                socket.setSoTimeout(1000 * 60);
                reader_socket = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The same empty frame the periodic thread sends every 30 seconds.
            Send_To_Server("");
            if (socket.isConnected()) {
                Log.d(LOG_TAG, "Socket opened: " + sever_reconnection_count);
            }
        }
    }

    /**
     * Reads one line with a 60-second timeout. A timeout or I/O error sets socket_timeout and
     * yields "", so run treats both as a failure and reconnects.
     */
    private String readData() throws IOException {
        String line = "";
        try
        {
            socket.setSoTimeout(1000 * 60);
            line = reader_socket.readLine();
        } catch (InterruptedIOException iioe) {

            socket_timeout = true;
            System.err.println("Remote host timed out during read operation");
        } catch (IOException ioe) {
            socket_timeout = true;
            System.err.println("Network I/O error - " + ioe);
        }
        // end of stream: treat as empty so the caller reconnects
        if (line == null) {
            line = "";
        }
        return line;
    }

    /**
     * Horner's rule over hex digits, case-insensitive: for "1A", val = 0*16+1 = 1, then 1*16+10 =
     * 26.
     */
    private int hex2decimal(String s)
    {
        String digits = "0123456789ABCDEF";
        s = s.toUpperCase();
        int val = 0;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            int d = digits.indexOf(c);
            val = 16*val + d;
        }
        return val;
    }

    /**
     * Writes one frame only while socket_opened is true. With IMEI i, password p and command c the
     * frame is "{i/COMMAND:pc;/OKO-S2}\r"; an empty command gives "{i/COMMAND:;/OKO-S2}\r" with no
     * password. Exceptions are printed and the frame is lost.
     */
    private void Send_To_Server(String command)
    {
        try {
            if (socket_opened)
            {
                Log.d(LOG_TAG, "Send command to Socket: " + command);
                String IMEI = getIMEI(MyService.mContext);
                String password = getPassword(MyService.mContext);
                String sending = "";
                if ("".equals(command))
                {
                    sending = "{" + IMEI + "/COMMAND:;/OKO-S2}" + "\r";
                } else
                {
                    sending = "{" + IMEI + "/COMMAND:" + password + command + ";/OKO-S2}" + "\r";
                }
                // Each call wraps the shared socket's output stream in its own PrintWriter; the
                // reader, the periodic thread and the command threads may all call this.
                PrintWriter out = new PrintWriter(new BufferedWriter(
                        new OutputStreamWriter(socket.getOutputStream())), true);
                // println adds the line separator after the "\r" already in the frame, and
                // autoflush sends it at once.
                out.println(sending);
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same private "oko_s2_settings" file that SettingsActivity writes and SmsReceiver reads.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("oko_s2_settings", Context.MODE_PRIVATE);
    }
    /**
     * Returns "no_imei" if no IMEI was saved, and that value then goes into every frame.
     */
    public static String getIMEI(Context context) {
        return getPrefs(context).getString("imei", "no_imei");
    }
    public static String getPassword(Context context) {
        // Falls back to this default until SettingsActivity saves a password.
        return getPrefs(context).getString("password", "1234");
    }
    /**
     * Writes "username_key", which neither getter above reads; commit writes synchronously.
     */
    public static void setUsername(Context context, String input) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("username_key", input);
        editor.commit();
    }
    /**
     * Starts a thread that counts one-second sleeps. Every PERIODIC_QUERY ticks it broadcasts
     * CONNECT_NO and sends an empty frame, so the UI shows disconnected until run receives the
     * next line and broadcasts the connected status.
     */
    private void periodic_query()
    {
        new Thread(new Runnable() {
            public void run() {
                try {
                    int i = 0;
                    while (true)
                    {
                        if(stopThread_periodic == false) {
                            try {
                                Thread.sleep(1000);
                                i += 1;
                                // The flag is checked again after the sleep, so a stop during the
                                // tick skips the query.
                                if (i == PERIODIC_QUERY && stopThread_periodic == false)
                                {
                                    i = 0;
                                    try {
                                        Intent cIntent = new Intent(TCP_BROADCAST_ACTION);
                                        cIntent.putExtra(PARAM_TYPE, STATUS_CONNECTION);
                                        cIntent.putExtra(PARAM_DATA, CONNECT_NO);
                                        LocalBroadcastManager.getInstance(MyService.mContext).sendBroadcast(cIntent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Send_To_Server("");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            MainActivity.Periodic_Thread_stop = true;
                            break;
                        }
                    }
                    Log.d(LOG_TAG, "Periodic query thread closed");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
