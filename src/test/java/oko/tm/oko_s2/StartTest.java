/*
 * Launches MainActivity with the package's launcher intent and checks the first screen and the two
 * service starts. Before any connection broadcast arrives, the status is expected to read
 * connect_no. Robolectric records startService calls instead of running the services, and
 * getNextStartedService returns them in call order, so MyService comes first and SupervisorService
 * second, as in onCreate.
 */
package oko.tm.oko_s2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: MainActivity opens its screen and starts both services. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainActivityOpensAndStartsServices() {
        // Taken from the package manager as Android would launch the app, so the activity receives
        // a real launch intent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("oko.tm.oko_s2");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // No status broadcast has arrived yet, so this is the text the screen starts with.
        assertEquals(activity.getString(R.string.connect_no),
                ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString());
        assertNotNull(activity.findViewById(R.id.txtLog));
        assertNotNull(activity.findViewById(R.id.txtCommand));
        assertNotNull(activity.findViewById(R.id.btnSend));
        assertNotNull(activity.findViewById(R.id.btnSettings));

        Application app = RuntimeEnvironment.getApplication();
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(SupervisorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
