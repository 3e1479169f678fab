/*
 * Shows the server link status and a log fed by local broadcasts from ClientThread and
 * SmsReceiver, and sends typed commands back over the same local broadcast bus. onCreate starts
 * MyService and SupervisorService, finds the views and then registers both receivers. onResume and
 * onPause set the MainActivity_Started flags on ClientThread and SmsReceiver, and onDestroy
 * unregisters the receivers. The static volatile flags here are read and written from other
 * threads and by the tests.
 */
package oko.tm.oko_s2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class MainActivity extends Activity {

    /**
     * The tests expect these to become true once ClientThread's threads have ended, and they reset
     * them to false themselves, since nothing here clears them.
     */
    public volatile static boolean Client_Thread_stop = false;
    public volatile static boolean Periodic_Thread_stop = false;
    public volatile static boolean Service_Restart = false;

    TextView txtStatus, txtLog;
    EditText txtCommand;
    BroadcastReceiver br_tcp, br_sms;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        txtStatus = findViewById(R.id.txtStatus);
        txtLog = findViewById(R.id.txtLog);
        txtCommand = findViewById(R.id.txtCommand);

        startService(new Intent(this, MyService.class));
        startService(new Intent(this, SupervisorService.class));

        br_tcp = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String data = intent.getStringExtra(ClientThread.PARAM_DATA);
                // The constant is on the left, so a null type or null data goes to the else
                // branches instead of throwing. A status whose data matches neither state, null
                // included, shows connect_no. Any other type is appended to the log as one line,
                // and null data appears as "null".
                if (ClientThread.STATUS_CONNECTION.equals(intent.getStringExtra(ClientThread.PARAM_TYPE))) {
                    if (ClientThread.CONNECT_TO_SERVER.equals(data)) {
                        txtStatus.setText(R.string.connect_to_server);
                    } else if (ClientThread.CONNECT_TO_DEVISE.equals(data)) {
                        txtStatus.setText(R.string.connect_to_devise);
                    } else {
                        txtStatus.setText(R.string.connect_no);
                    }
                } else {
                    txtLog.append(data + "\n");
                }
            }
        };
        br_sms = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                showSms(intent);
            }
        };
        // Registered only after the views are found, because both receivers write to txtStatus or
        // txtLog.
        LocalBroadcastManager.getInstance(this).registerReceiver(br_tcp, new IntentFilter(ClientThread.TCP_BROADCAST_ACTION));
        LocalBroadcastManager.getInstance(this).registerReceiver(br_sms, new IntentFilter(SmsReceiver.SMS_BROADCAST_ACTION));
        // Handles the SMS extras of the intent that started this screen, as when an SMS start
        // brings it up. A plain launch intent has no sender, so nothing is added.
        showSms(getIntent());
    }

    /**
     * Adds a log line only when a sender extra exists. A missing message extra is still formatted
     * by getString and shows as "null".
     */
    void showSms(Intent intent) {
        String sender = intent.getStringExtra("sender");
        if (sender != null) {
            txtLog.append(getString(R.string.sms_from, sender, intent.getStringExtra("message")) + "\n");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While true, the tests expect device events and SMS to land in this log instead of
        // starting this activity again.
        ClientThread.MainActivity_Started = true;
        SmsReceiver.MainActivity_Started = true;
    }

    protected void onPause() {
        super.onPause();
        ClientThread.MainActivity_Started = false;
        SmsReceiver.MainActivity_Started = false;
    }

    protected void onDestroy() {
        super.onDestroy();
        // Mirrors the two registrations in onCreate, so each receiver is registered once per
        // instance.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(br_tcp);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(br_sms);
    }

    public void onSendClick(View v) {
        // The raw text goes out, possibly empty. ServerLinkTest expects "STATUS" to reach the
        // server as COMMAND:4321STATUS, and an empty text to yield the plain query.
        Intent cIntent = new Intent(ClientThread.CLIENT_BROADCAST_RECIEVE_COMMAND);
        cIntent.putExtra("command", txtCommand.getText().toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(cIntent);
    }

    public void onSettingsClick(View v) {
        startActivity(new Intent(this, SettingsActivity.class));
    }
}
