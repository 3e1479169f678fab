/*
 * Runs a watchdog that restarts MyService whenever no "alive" local broadcast arrives for more
 * than 90 seconds. onCreate starts one background thread that registers a receiver for that action
 * and counts seconds in a loop. Each received broadcast sets the counter back to zero. When the
 * counter passes 90, the thread itself runs Reset_Connection, which stops MyService, waits for
 * static stop flags in MainActivity, resets ClientThread's flags and starts MyService again. The
 * loop ends once onDestroy sets stopThread_supervisor.
 */
package oko.tm.oko_s2;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class SupervisorService extends Service
{

    final String LOG_TAG = "myLogs";
    public static final String SUPERVISOR_BROADCAST_RECIEVE_ALIVE = "oko.tm.oko_s2.supervisorreceivealive";

    /**
     * Written by onDestroy on the main thread and read by the watchdog loop, which checks it once
     * per second.
     */
    private boolean stopThread_supervisor = false;
    public static BroadcastReceiver br_supervisor;
    /**
     * Seconds since the last alive broadcast; the receiver zeroes it and the watchdog thread
     * increments it.
     */
    int second = 0;

    public static Context mContext;

    @Override
    public void onCreate()
    {
        super.onCreate();

        mContext = this;

        Log.d(LOG_TAG, "Supervisor Service onCreate");

        // onCreate runs once per service instance, so each instance starts exactly one watchdog
        // thread.
        periodic_check();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(LOG_TAG, "Supervisor Service_onStartCommand");
        readFlags(flags);

        Log.d(LOG_TAG, "Supervisor #" + startId + " create");

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and a fresh watchdog again.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        stopThread_supervisor = true;
        try
        {
            // The watchdog thread also unregisters this receiver when its loop ends, so any
            // exception here is caught and ignored.
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(br_supervisor);
            Log.d(LOG_TAG, "unregister Supervisor_Receiver in Service supervisor");
        }
        catch (Exception e){}
        Log.d(LOG_TAG, "Supervisor Service_onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d(LOG_TAG, "Supervisor Service_onBind");
        return null;
    }

    void readFlags(int flags)
    {
        // Each flag bit is tested on its own, so a start carrying both bits logs both lines.
        if ((flags & START_FLAG_REDELIVERY) == START_FLAG_REDELIVERY)
            Log.d(LOG_TAG, "START_FLAG_REDELIVERY");
        if ((flags & START_FLAG_RETRY) == START_FLAG_RETRY)
            Log.d(LOG_TAG, "START_FLAG_RETRY");
    }

    private void periodic_check()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    br_supervisor = new BroadcastReceiver()
                    {
                        // действия при получении сообщений
                        public void onReceive(Context context, Intent intent)
                        {
                            Log.d(LOG_TAG, "Supervisor br_onReceive alive ");
                            // Any broadcast with the alive action postpones the reset by a full 91
                            // seconds from this moment.
                            second = 0;
                        }
                    };

                    // создаем фильтр для BroadcastReceiver
                    // будем фильтровать по action SUPERVISOR_BROADCAST_RECIEVE_ALIVE - сообщение от клиента
                    IntentFilter intFilt_alive = new IntentFilter(SUPERVISOR_BROADCAST_RECIEVE_ALIVE);
                    // регистрируем (включаем) BroadcastReceiver
                    LocalBroadcastManager.getInstance(mContext).registerReceiver(br_supervisor, intFilt_alive);

                    while (!stopThread_supervisor)
                    {
                        try
                        {
                            // каждую секунду увеличиваем счётчик; больше 90 секунд без сигнала - сброс соединения
                            Thread.sleep(1000);
                            second++;

                            // The counter must exceed 90: with no broadcast at all, the reset
                            // fires after the 91st one-second sleep. The stop flag is checked
                            // again because onDestroy may have run during the sleep.
                            if (second > 90 && !stopThread_supervisor)
                            {
                                second = 0;
                                // This call blocks the watchdog thread for up to 60 seconds, and
                                // no counting happens during that time.
                                Reset_Connection();
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    LocalBroadcastManager.getInstance(mContext).unregisterReceiver(br_supervisor);
                    Log.d(LOG_TAG, "unregister Supervisor_Receiver in periodic supervisor thread");

                    Log.d(LOG_TAG, "Periodic supervisor thread closed");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // Сброс соединения при зависании клиента
    private void Reset_Connection()
    {
        // Raised for the duration of the reset and cleared at the end of this method, right after
        // the restart thread is launched rather than once MyService is running.
        MainActivity.Service_Restart = true;

        try
        {
            // The stop-and-wait phase is skipped when MyService is not in the running list, and
            // only the restart follows.
            if (isMyServiceRunning(MyService.class))
            {
                // Переводим переменные в состояние Ложь, чтобы в потом понять когда все остановилось
                MainActivity.Client_Thread_stop = false;
                MainActivity.Periodic_Thread_stop = false;

                // Выключаем сам сервис
                stopService(new Intent(mContext, MyService.class));

                // Ждем, пока все не закрится (стредние потоки клиента и потока который разсылает состояния сервиса)
                int timesleep = 60;
                // The loop exits early only when both MainActivity flags read true. Otherwise it
                // gives up after 60 checks one second apart, about a minute, and the restart goes
                // ahead anyway.
                while (timesleep != 0)
                {
                    if (MainActivity.Client_Thread_stop && MainActivity.Periodic_Thread_stop)
                    {
                        break;
                    }
                    timesleep--;
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        try
        {
            // Вернули состояния клиента и потока которые отсылает состояния сервису на свои места, в дальнейшем пригодится
            ClientThread.stopThread_periodic = false;
            ClientThread.stopThread_client = false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Запускаем службу еще раз
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Runs on its own short-lived thread, so Reset_Connection returns without
                    // waiting for the start request.
                    SupervisorService.this.startService(new Intent(mContext, MyService.class));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();

        MainActivity.Service_Restart = false;
    }

    private boolean isMyServiceRunning(Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name against every service the ActivityManager lists as
        // running.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds a start id for logging. stop() passes that id to stopSelfResult, which stops the
     * service only if that id is the most recent start request.
     */
    class MyRun implements Runnable
    {
        int startId;

        public MyRun(int startId)
        {
            this.startId = startId;
            Log.d(LOG_TAG, "Supervisor  MyRun#" + startId + " create");
        }

        public void run()
        {
            Log.d(LOG_TAG, "Supervisor  MyRun#" + startId + " start");
        }

        void stop()
        {
            Log.d(LOG_TAG, "Supervisor  MyRun#" + startId + " end, stopSelfResult(" + startId + ") = "
                    + stopSelfResult(startId));
        }
    }
}
