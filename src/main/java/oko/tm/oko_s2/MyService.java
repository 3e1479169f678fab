package oko.tm.oko_s2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Runs the link to the monitoring server: ClientThread on a thread of its own.
 */
public class MyService extends Service
{

    final String LOG_TAG = "myLogs";

    public static Context mContext;

    @Override
    public void onCreate()
    {
        super.onCreate();

        mContext = this;

        Log.d(LOG_TAG, "MyService onCreate");

        new Thread(new ClientThread()).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(LOG_TAG, "MyService onStartCommand #" + startId);
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Both threads of ClientThread end on these flags and then report it in MainActivity
        ClientThread.stopThread_client = true;
        ClientThread.stopThread_periodic = true;
        Log.d(LOG_TAG, "MyService onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
