/*
 * Runs MyService with no server listening and SupervisorService beside it, and checks that the
 * supervisor stops MyService after about 90 s without an alive broadcast and then starts it again.
 * Robolectric's ActivityManager shadow is given a running-services list holding MyService, so the
 * supervisor can find it. The test plays Android's part by destroying the stopped service, which
 * sets ClientThread's stop flags. Teardown destroys the supervisor and clears all four static
 * flags for later tests.
 */
package oko.tm.oko_s2;

import static oko.tm.oko_s2.MonitorStub.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Watchdog: with no alive broadcast for 90 s SupervisorService restarts MyService. */
@RunWith(RobolectricTestRunner.class)
public class WatchdogTest {

    Application app = RuntimeEnvironment.getApplication();
    ServiceController<SupervisorService> supervisor;

    @After
    public void stopSupervisor() {
        // Destroying the supervisor keeps its timer from acting during later tests in the same
        // JVM.
        supervisor.destroy();
        ClientThread.stopThread_client = false;
        ClientThread.stopThread_periodic = false;
        MainActivity.Client_Thread_stop = false;
        MainActivity.Periodic_Thread_stop = false;
    }

    @Test
    public void restartsMyServiceAfter90SecondsWithoutAlive() {
        // MyService runs, with no server to reach
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
        // Only the service field is filled. It names MyService so a lookup through
        // getRunningServices finds it running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MyService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));

        supervisor = Robolectric.buildService(SupervisorService.class).create();
        Intent[] stopped = new Intent[1];
        // Allows 90 s plus a margin. The one-element array lets the lambda keep the stop intent,
        // which a plain local variable cannot hold.
        assertTrue(waitFor(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null, 100));
        assertEquals(MyService.class.getName(), stopped[0].getComponent().getClassName());
        // Android destroys the stopped service; ClientThread's threads end and report it
        service.destroy();

        // The restart is expected only after the old instance is gone, within 10 s of its destroy.
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedService() != null, 10));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        // Both end flags are already true by the restart, so the old threads finished before the
        // new start was seen.
        assertTrue(MainActivity.Client_Thread_stop && MainActivity.Periodic_Thread_stop);
    }
}
