/*
 * Receives the service's status broadcasts, keeps the action text in the static STATUS and asks
 * the player activity to update its status display.
 */
package com.bridadex.stm.topfmbg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RadioUpdateReceiver extends BroadcastReceiver
{
    public static String STATUS;
    private final ActivityPlayer player;

    public RadioUpdateReceiver(Context ctx, ActivityPlayer player)
    {
        this.player = player;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        STATUS = intent.getAction();
        player.atualizaStatus();
    }
}
