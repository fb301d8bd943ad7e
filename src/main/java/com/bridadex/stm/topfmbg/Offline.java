/*
 * Screen shown when no connection was found at startup. Retry reopens the splash with CLEAR_TOP
 * and finishes this screen, while exit or the back key simply finish it.
 */
package com.bridadex.stm.topfmbg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class Offline extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);
}

    /**
     * Finishing before starting MainActivity keeps this screen out of the back stack, so the
     * splash can route here again without piling up copies.
     */
    public void btnTentar(View v){
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        startActivity(i);
    }

    public void btnSair(View v){
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back finishes on key-down, and the event is still passed on to the default handling.
        if ((event.getAction() == KeyEvent.ACTION_DOWN))
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_BACK:
                    finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
