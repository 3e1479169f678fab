/*
 * Handles incoming SMS. It joins the message parts, compares the sender with the stored phone
 * number by their last digits, and on a match shows a toast and hands the text and sender to
 * MainActivity. If MainActivity_Started is false it starts the activity with them as extras;
 * otherwise it sends them in an SMS_BROADCAST_ACTION local broadcast.
 */
package oko.tm.oko_s2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;
import android.widget.Toast;

public class SmsReceiver extends BroadcastReceiver {

    public static final String SMS_BROADCAST_ACTION = "oko.tm.oko_s2.smsreceiverbackbroadcast";
    /**
     * Separate from ClientThread.MainActivity_Started; this class only reads it.
     */
    public volatile static boolean MainActivity_Started = false;
    public String PHONE_NUMBER = "";
    /**
     * Number of trailing characters compared when the stored number is longer than this.
     */
    public int PHONE_NUMBER_TAIL = 9;
    Context mcontext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mcontext = context;
        SharedPreferences mSettings;
        mSettings = context.getSharedPreferences("oko_s2_settings", Context.MODE_PRIVATE);
        if (mSettings.contains("phone"))
        {
            PHONE_NUMBER = mSettings.getString("phone", "");
        }
        String str = "", message_from = "", message_text = "";
        Bundle bundle = intent.getExtras();
        SmsMessage[] msgs = null;
        // Without extras, the message is ignored.
        if (bundle != null)
        {
            Object[] pdus = (Object[]) bundle.get("pdus");
            msgs = new SmsMessage[pdus.length];
            for (int i = 0; i < msgs.length; i++) {
                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                // The sender is taken from the last part, while the body is joined across all
                // parts in order; str collects a header line and body per part for the toast.
                message_from = msgs[i].getOriginatingAddress();
                message_text += msgs[i].getMessageBody().toString();
                str += "Входящая SMS от " + msgs[i].getOriginatingAddress();
                str += " :\n";
                str += msgs[i].getMessageBody().toString();
                str += "\n";
            }
            // compare only the last PHONE_NUMBER_TAIL digits of the numbers
            String PHONE_NUMBER_test = PHONE_NUMBER;
            String message_from_test = message_from;
            // Trimming happens only if the stored number is longer than 9. Example: stored
            // "+71234567890" becomes "234567890", and sender "81234567890" also becomes
            // "234567890", so they match. Otherwise both are compared whole, and an empty stored
            // number matches only an empty sender.
            if(PHONE_NUMBER.length() > PHONE_NUMBER_TAIL)
            {
                PHONE_NUMBER_test = PHONE_NUMBER.substring(PHONE_NUMBER.length() -PHONE_NUMBER_TAIL);
                if(message_from.length() > PHONE_NUMBER_TAIL) {
                    message_from_test = message_from.substring(message_from.length() - PHONE_NUMBER_TAIL);
                }
            }
            if(PHONE_NUMBER_test.equals(message_from_test)) {
                Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
                if (!MainActivity_Started) {
                    Intent StartMainActivity = new Intent();
                    StartMainActivity.setClass(context, MainActivity.class);
                    StartMainActivity.setAction(MainActivity.class.getName());
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's
                    // context; the text and sender travel as extras.
                    StartMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    StartMainActivity.putExtra("message", message_text);
                    StartMainActivity.putExtra("sender", message_from);
                    context.startActivity(StartMainActivity);
                } else {
                    try {
                        // When the activity is already running, it gets the same "message" and
                        // "sender" pair by local broadcast instead.
                        Intent cIntent = new Intent(SMS_BROADCAST_ACTION);
                        cIntent.putExtra("message", message_text);
                        cIntent.putExtra("sender", message_from);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(cIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
