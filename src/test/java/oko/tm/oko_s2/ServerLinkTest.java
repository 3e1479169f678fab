/*
 * Runs MyService under Robolectric against the MonitorStub process and checks the TCP side of the
 * app: the periodic query, the status display, event lines that start or feed MainActivity, typed
 * commands, and reconnection. Each test stores an imei and password, starts a fresh stub and
 * service, and waits for the first query. Teardown destroys the service, stops the stub and waits
 * for both ClientThread threads to report their end before clearing the four static flags.
 */
package oko.tm.oko_s2;

import static oko.tm.oko_s2.MonitorStub.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Server link, device events and commands: MyService's ClientThread against the stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {

    /**
     * The query built from the stored imei with an empty command, as the stub prints it on
     * arrival.
     */
    static final String QUERY = "{123456789012345/COMMAND:;/OKO-S2}";

    Application app;
    MonitorStub server;
    ServiceController<MyService> service;

    @Before
    public void startServerAndService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Other test classes can leave this static true. The event test needs it false so that a
        // device event starts MainActivity.
        ClientThread.MainActivity_Started = false;
        app.getSharedPreferences("oko_s2_settings", Context.MODE_PRIVATE).edit()
                .putString("imei", "123456789012345").putString("password", "4321").commit();
        server = new MonitorStub();
        service = Robolectric.buildService(MyService.class).create();
        // The first query proves the service read the preferences and reached the stub.
        assertTrue(server.printedLine(QUERY, 20));
    }

    @After
    public void stopServiceAndServer() throws Exception {
        service.destroy();
        server.stop();
        // Only after both end flags are true are all four flags cleared, so the next test's
        // threads start from false.
        assertTrue(waitFor(() -> MainActivity.Client_Thread_stop && MainActivity.Periodic_Thread_stop, 90));
        MainActivity.Client_Thread_stop = false;
        MainActivity.Periodic_Thread_stop = false;
        ClientThread.stopThread_client = false;
        ClientThread.stopThread_periodic = false;
    }

    /**
     * Reads a TextView's current text as a String so it can be compared with equals.
     */
    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void linkQueriesServerAndShowsStatus() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // "ok" is not an event line, so it only changes the status to connect_to_server and leaves
        // the log empty.
        server.type("ok");
        assertTrue(waitFor(() -> text(activity, R.id.txtStatus).equals(activity.getString(R.string.connect_to_server)), 10));
        // a line that is no event does not go to the log
        assertEquals("", text(activity, R.id.txtLog));
        // the query again every 30 s
        assertTrue(server.printedLine(QUERY, 35));
    }

    @Test
    public void deviceEventBringsUpMainActivityExceptIgnoredCodes() {
        // No MainActivity is open and the flag is false, so this event is expected to start one.
        server.type("{1,F1,0,0,0,0,OKO-S2}");
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Building from the recorded intent launches the activity as Android would. The event then
        // reaches its log through br_tcp.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, started).setup();
        MainActivity activity = controller.get();
        assertTrue(waitFor(() -> text(activity, R.id.txtLog).contains("{1,F1,0,0,0,0,OKO-S2}"), 15));

        // Pausing sets MainActivity_Started to false, so the missing start below comes from F9
        // being an ignored code. The receiver stays registered until onDestroy, so the log still
        // fills.
        controller.pause();
        server.type("{2,F9,0,0,0,0,OKO-S2}");
        assertTrue(waitFor(() -> text(activity, R.id.txtLog).contains("{2,F9,0,0,0,0,OKO-S2}"), 15));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void commandsGoToServer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txtCommand)).setText("STATUS");
        // The server line puts the stored password straight before the command, giving 4321STATUS.
        activity.findViewById(R.id.btnSend).performClick();
        assertTrue(server.printedLine("{123456789012345/COMMAND:4321STATUS;/OKO-S2}", 10));

        ((EditText) activity.findViewById(R.id.txtCommand)).setText("");
        // An empty command produces exactly the periodic query line.
        activity.findViewById(R.id.btnSend).performClick();
        assertTrue(server.printedLine(QUERY, 10));
    }

    @Test
    public void reconnectsWhenStreamEnds() throws Exception {
        // Stopping the stub ends the app's stream. A new stub listens on the same port for the
        // reconnect.
        server.stop();
        server = new MonitorStub();
        // a failed connect is tried again after 60 s
        assertTrue(server.printedLine(QUERY, 75));
    }
}
