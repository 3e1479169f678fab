/*
 * Sends SMS_RECEIVED broadcasts carrying raw PDU bytes under Robolectric and checks how
 * SmsReceiver handles them. A message from the phone stored in settings shows a toast and starts
 * MainActivity with sender and message extras. While MainActivity is in front, it goes into that
 * screen's log instead. Messages from other numbers change nothing. The stored phone starts with 8
 * while the sender extra is in +7 form, and the test expects the two to match.
 */
package oko.tm.oko_s2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** SMS from the device's phone number, delivered to SmsReceiver as Android delivers it. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    static final String FROM_DEVICE = "00040b919799214365f700006221614151000005416650da04";   // +79991234567: ALARM
    static final String FROM_OTHER = "00040b919799000000f000006221614151000005416650da04";    // +79990000000: ALARM

    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void mainActivityNotInFront() {
        // A static flag left true by another test would send the SMS to a log instead of starting
        // MainActivity.
        SmsReceiver.MainActivity_Started = false;
    }

    /**
     * Each hex string becomes one PDU byte array, two hex digits per byte, so "ff" becomes (byte)
     * 255, which is -1. Several strings form one multipart message.
     */
    void receive(String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int p = 0; p < parts.length; p++) {
            byte[] bytes = new byte[parts[p].length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(parts[p].substring(2 * i, 2 * i + 2), 16);
            }
            pdus[p] = bytes;
        }
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", pdus);
        // The broadcast is delivered on the main looper, so idle runs the receiver before the
        // asserts.
        app.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smsFromDevicePhoneOpensMainActivityOrGoesToItsLog() {
        // The number SmsReceiver compares senders against, in the local 8 form.
        app.getSharedPreferences("oko_s2_settings", Context.MODE_PRIVATE).edit().putString("phone", "89991234567").commit();

        receive(FROM_DEVICE);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ALARM"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("+79991234567", started.getStringExtra("sender"));

        // an SMS in two parts: one sender, the texts joined
        receive(FROM_DEVICE, FROM_DEVICE);
        // Two parts yield one start with one sender and the texts concatenated in order.
        Intent twoParts = shadowOf(app).getNextStartedActivity();
        assertEquals("+79991234567", twoParts.getStringExtra("sender"));
        assertEquals("ALARMALARM", twoParts.getStringExtra("message"));

        // Built from the first started intent, so showSms logs that single-part SMS from its
        // extras.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        TextView log = activity.findViewById(R.id.txtLog);
        assertTrue(log.getText().toString().contains("+79991234567: ALARM"));

        // MainActivity in front: the SMS goes to its log
        log.setText("");
        // After setup the activity is resumed and the flag is true, so no start is expected.
        receive(FROM_DEVICE);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(log.getText().toString().contains("+79991234567: ALARM"));

        // another sender is ignored
        log.setText("");
        // The toast count taken before the SMS shows whether any new toast appeared, whatever
        // earlier steps showed.
        int toasts = ShadowToast.shownToastCount();
        receive(FROM_OTHER);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("", log.getText().toString());
    }
}
