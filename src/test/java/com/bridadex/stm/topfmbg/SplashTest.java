/*
 * Robolectric tests for the splash and offline screens, started through App.splash, which answers
 * the phone-state permission request as a user would. With permission and a network, the splash
 * must fill ActivityPlayer's static configuration and open the player. With no network, it must
 * open Offline, whose retry, exit and back paths are each checked. With permission denied, it must
 * either show an explanation and ask again or close, depending on whether a rationale is to be
 * shown.
 */
package com.bridadex.stm.topfmbg;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashTest
{
    @Test
    public void permissaoConcedidaLevaAsConfiguracoesAoPlayer() throws Exception
    {
        MainActivity main = App.splash(true);
        // Both views must have an animation attached at this point.
        assertNotNull(main.findViewById(R.id.lin_lay).getAnimation());
        assertNotNull(main.findViewById(R.id.logomarca).getAnimation());

        Intent i = App.proximaActivity();
        assertEquals(ActivityPlayer.class.getName(), i.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Read after the splash has finished, these statics hold the values it set; INDICE_1 with
        // INDICE1 9 is the 9-character title marker that HttpConnection.getArtist skips past.
        assertEquals("https://m.facebook.com/topfmbg", ActivityPlayer.URLFACEALT);
        assertEquals("http://localhost:8642/stream", ActivityPlayer.URLSTREAM);
        assertEquals("http://localhost:8642/metadata.json", ActivityPlayer.URLMETADATA);
        assertEquals("\"title\":\"", ActivityPlayer.INDICE_1);
        assertEquals(9, ActivityPlayer.INDICE1);

        Activity player = App.abre(i);
        // The opened player shows the configured scrolling message and one button per link, five
        // in all.
        assertEquals("Top FM BG - a sua radio, 24 horas no ar!", ActivityPlayer.msgrolando.getText().toString());
        assertEquals(5, ((ViewGroup) player.findViewById(R.id.llButton)).getChildCount());
    }

    @Test
    public void semRedeAbreOfflineQueTentaDeNovoOuSai() throws Exception
    {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network the splash sends the user to Offline instead of the player.
        shadowOf(cm).setActiveNetworkInfo(null);
        App.splash(true);
        Intent i = App.proximaActivity();
        assertEquals(Offline.class.getName(), i.getComponent().getClassName());

        Activity off = Robolectric.buildActivity(Offline.class, i).setup().get();
        // Retry finishes Offline and starts MainActivity again with FLAG_ACTIVITY_CLEAR_TOP set.
        off.findViewById(R.id.btnTentar).performClick();
        assertTrue(off.isFinishing());
        Intent tentar = App.proximaActivity();
        assertEquals(MainActivity.class.getName(), tentar.getComponent().getClassName());
        assertTrue((tentar.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Still offline, the restarted splash goes to Offline again, and its Timer threads must
        // end, so the count falls back to at most its earlier value and repeated retries do not
        // pile up threads.
        long antes = App.timers();
        Robolectric.buildActivity(MainActivity.class, tentar).setup();
        assertEquals(Offline.class.getName(), App.proximaActivity().getComponent().getClassName());
        App.espera(() -> App.timers() <= antes);

        // A fresh Offline is built for each path, and both the exit button and the back key must
        // finish it.
        off = Robolectric.buildActivity(Offline.class, i).setup().get();
        off.findViewById(R.id.btnSair).performClick();
        assertTrue(off.isFinishing());

        off = Robolectric.buildActivity(Offline.class, i).setup().get();
        off.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(off.isFinishing());
    }

    @Test
    public void permissaoNegadaExplicaEPedeDeNovoOuFecha() throws Exception
    {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // With a rationale to show, a denial brings up the explanatory toast and a new permission
        // request, and the splash stays open.
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        MainActivity main = App.splash(false);
        assertEquals("É necessário fornecer permissão para o app funcionar!", ShadowToast.getTextOfLatestToast());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).peekNextStartedActivity().getAction());
        assertFalse(main.isFinishing());

        // With no rationale to show, a denial finishes the splash.
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, false);
        App.responde(main, false);
        assertTrue(main.isFinishing());
    }
}
