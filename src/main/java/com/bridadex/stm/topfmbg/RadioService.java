/*
 * Bound service that plays ActivityPlayer.URLSTREAM with a MediaPlayer and reports each state as a
 * broadcast whose action is the status text. play releases any earlier player and prepares a new
 * one asynchronously. Once it is prepared, onPrepared starts it and moves the service to the
 * foreground with a notification showing ActivityPlayer.TRACK. stop, a playback error or a setup
 * exception release the player and leave the foreground. The tocando flag is set only in
 * onPrepared and cleared on every release, and it decides whether an UPDATE_NOTIFY broadcast
 * refreshes the notification.
 */
package com.bridadex.stm.topfmbg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

public class RadioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener
{
    private static final int NOTIFICACAO = 1;
    private static final String CANAL = "radio";

    private final IBinder binder = new LocalBinder();
    private MediaPlayer mp;
    private boolean tocando;

    private BroadcastReceiver rNotify = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Refreshing only while playing keeps an UPDATE_NOTIFY broadcast from posting a
            // notification after a stop; the shared id replaces the foreground notification.
            if (tocando)
            {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICACAO, notificacao());
            }
        }
    };

    public class LocalBinder extends Binder
    {
        public RadioService getService()
        {
            return RadioService.this;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(CANAL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // service.
        registerReceiver(rNotify, new IntentFilter("UPDATE_NOTIFY"));
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onDestroy()
    {
        unregisterReceiver(rNotify);
        libera();
        super.onDestroy();
    }

    public void play()
    {
        // Releasing first means repeated calls to play do not leave an earlier player running.
        libera();
        status("Conectando...");
        mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnPreparedListener(this);
        mp.setOnErrorListener(this);
        try
        {
            mp.setDataSource(ActivityPlayer.URLSTREAM);
            status("Carregando...");
            // Preparation runs off the main thread, and onPrepared or onError carries on from
            // here; tocando stays false until then.
            mp.prepareAsync();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            para("Stream indisponível");
        }
    }

    public void stop()
    {
        para("Parado");
    }

    public boolean isTocando()
    {
        return tocando;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mp.start();
        tocando = true;
        // Foreground starts only once audio is playing, under the same id that the refresh
        // receiver later replaces.
        startForeground(NOTIFICACAO, notificacao());
        status("Tocando");
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        para("Stream indisponível");
        // Returning true marks the error as handled, so MediaPlayer does not also call a
        // completion listener.
        return true;
    }

    private void para(String status)
    {
        libera();
        // Passing true also removes the notification.
        stopForeground(true);
        status(status);
    }

    private void libera()
    {
        tocando = false;
        if (mp != null)
        {
            mp.release();
            mp = null;
        }
    }

    private void status(String status)
    {
        // The status text is the intent action itself, and RadioUpdateReceiver reads it back with
        // getAction.
        sendBroadcast(new Intent(status));
    }

    private Notification notificacao()
    {
        // Android O and later need a channel id; CANAL is the channel created in onCreate.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CANAL) : new Notification.Builder(this);
        return builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(ActivityPlayer.TRACK)
                .build();
    }
}
