/*
 * Lets the user edit the phone number, device password and IMEI kept in the "oko_s2_settings"
 * preferences that ClientThread and SmsReceiver read. onResume fills the fields from stored values
 * and onPause writes all three back, so edits are saved whenever the screen leaves the foreground.
 */
package oko.tm.oko_s2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

public class SettingsActivity extends Activity {

    SharedPreferences mSettings;
    EditText txtPhoneNo_, txtIMEI_, txtPassword_;
    String ini_password = "1234";


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        mSettings = getSharedPreferences("oko_s2_settings", MODE_PRIVATE);
        txtPhoneNo_ = findViewById(R.id.txtPhoneNo_);
        txtPassword_ = findViewById(R.id.txtPassword_);
        txtIMEI_ = findViewById(R.id.txtIMEI_);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each field is filled only if its key is stored; otherwise it keeps its current text.
        if(mSettings.contains("phone")) {
            txtPhoneNo_.setText(mSettings.getString("phone", ""));
        }
        if(mSettings.contains("password"))
        {
            txtPassword_.setText(mSettings.getString("password", ini_password));
        }
        if(mSettings.contains("imei"))
        {
            txtIMEI_.setText(mSettings.getString("imei", ""));
        }
    }

    protected void onPause() {
        super.onPause();
        String phoneNo_ = txtPhoneNo_.getText().toString();
        String password_ = txtPassword_.getText().toString();
        String IMEI_ = txtIMEI_.getText().toString();
        // All three keys are written even when blank, so an empty field stores "" and takes the
        // place of the getter defaults in ClientThread.
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString("phone", phoneNo_);
        editor.putString("password", password_);
        editor.putString("imei", IMEI_);
        editor.commit();
    }
}
