/*
 * Answers whether a network is up. It also runs a background Timer that broadcasts the "Sem
 * conexão" action every two seconds while no network is up. The Timer is static, so creating
 * another NetManager cancels the previous poller and only one runs at a time. The application
 * context is kept, so the timer never holds an activity.
 */
package com.bridadex.stm.topfmbg;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Timer;
import java.util.TimerTask;

class NetManager
{
    private static Timer timer;
    private final Context ctx;

    public NetManager(final Context ctx)
    {
        // The application context outlives the activity that builds this object, which the static
        // timer needs.
        this.ctx = ctx.getApplicationContext();
        ouvinteRede();
    }

    private void ouvinteRede()
    {
        // Cancels the poller left by an earlier instance before starting a new one.
        if (timer != null)
        {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    if (!hasConnectivity())
                    {
                        ctx.sendBroadcast(new Intent("Sem conexão"));
                    }
                }catch (StringIndexOutOfBoundsException e){
                    e.printStackTrace();
                }
            }
        };
        timer.schedule(task, 0, 2 * 1000);

    }

    public boolean hasConnectivity()
    {
        ConnectivityManager conMgr = (ConnectivityManager) this.ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conMgr.getActiveNetworkInfo();

        // Connecting counts as connected here, so a network that is still coming up suppresses the
        // broadcast.
        return ((info != null) && info.isConnectedOrConnecting());
    }

}
