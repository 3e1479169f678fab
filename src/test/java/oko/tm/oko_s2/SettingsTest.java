/*
 * Checks that btnSettings on MainActivity opens SettingsActivity, and that values typed into its
 * three fields survive that activity being paused, stopped and destroyed. A second instance built
 * from the same intent must show them again. The storage is never read directly, so the test holds
 * whatever place SettingsActivity saves to.
 */
package oko.tm.oko_s2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Settings: opened from the main screen, saved when left, shown again when opened. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void typedSettingsAreSavedAndShownAgain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnSettings).performClick();
        // The shadow records the startActivity intent instead of launching it, so the test builds
        // the activity itself.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

        ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class, opened).setup();
        ((EditText) first.get().findViewById(R.id.txtPhoneNo_)).setText("89991234567");
        ((EditText) first.get().findViewById(R.id.txtPassword_)).setText("4321");
        ((EditText) first.get().findViewById(R.id.txtIMEI_)).setText("123456789012345");
        // Runs the whole shutdown, so a save done anywhere from pause to destroy has happened
        // before the second instance reads.
        first.pause().stop().destroy();

        // A new instance can show the values only if they were stored, not kept in the old views.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        assertEquals("89991234567", ((EditText) again.findViewById(R.id.txtPhoneNo_)).getText().toString());
        assertEquals("4321", ((EditText) again.findViewById(R.id.txtPassword_)).getText().toString());
        assertEquals("123456789012345", ((EditText) again.findViewById(R.id.txtIMEI_)).getText().toString());
    }
}
