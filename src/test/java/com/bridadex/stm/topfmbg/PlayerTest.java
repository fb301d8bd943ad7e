/*
 * Robolectric tests for the player screen and RadioService, run through App helpers that start a
 * local stub server on port 8642, get past the splash and bind the real service. The tests read
 * state from ActivityPlayer's static fields and views, such as the status text, the track name,
 * rService and the URLs. App.espera runs the main looper until a condition holds, which lets
 * broadcasts, timers and network fetches complete before the checks. Several tests overwrite
 * static URLs or markers before acting on them.
 */
package com.bridadex.stm.topfmbg;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
    /**
     * The status text currently shown by the player.
     */
    private static String status()
    {
        return ActivityPlayer.textostatus.getText().toString();
    }

    /**
     * Shared start for tests that need audio playing: opens the player, starts playback and waits
     * for the Tocando status.
     */
    private static ActivityPlayer tocando() throws Exception
    {
        ActivityPlayer player = App.player();
        player.player(null);
        App.espera(() -> "Tocando".equals(status()));
        return player;
    }

    @Test
    public void carregaButtonsTiraOsLinksQueFaltamOuSaoDeOutroTipo() throws Exception
    {
        // URLTWITTER holds an address on another site and two links are null, so the layout is
        // expected to keep only the R.id.Facebook and R.id.Insta buttons, in that order.
        ActivityPlayer.URLFACE = "https://fb.me/topfmbg";
        ActivityPlayer.URLTWITTER = "https://www.facebook.com/topfmbg";
        ActivityPlayer.URLWHATS = null;
        ActivityPlayer.URLINSTA = "https://www.instagram.com/topfmbg";
        ActivityPlayer.URLSITE = null;
        // App.abre opens the player without the splash, which SplashTest shows filling these
        // static fields, so the values set above stay in place.
        ActivityPlayer player = App.abre(new Intent());
        ViewGroup botoes = player.findViewById(R.id.llButton);
        assertEquals(2, botoes.getChildCount());
        assertEquals(R.id.Facebook, botoes.getChildAt(0).getId());
        assertEquals(R.id.Insta, botoes.getChildAt(1).getId());
    }

    @Test
    public void tocaEParaMostrandoCadaStatus() throws Exception
    {
        tocando();
        assertTrue(ActivityPlayer.isTocando());
        List<String> enviados = new ArrayList<>();
        // getBroadcastIntents holds every broadcast sent so far, including ones that are not
        // status broadcasts.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
        {
            enviados.add(i.getAction());
        }
        List<String> status = Arrays.asList("Conectando...", "Carregando...", "Tocando");
        // retainAll keeps only the three status actions in the order they were sent, so the check
        // covers both presence and order, and a repeated status would fail it.
        enviados.retainAll(status);
        assertEquals(status, enviados);

        // Stopping through the service checks that the Parado broadcast reaches the screen even
        // without any action on the activity.
        ActivityPlayer.rService.stop();
        App.espera(() -> "Parado".equals(status()));
        assertFalse(ActivityPlayer.isTocando());

        // After a pause and a resume exactly one receiver listens for Tocando, so resuming must
        // not register a second one; after destroy none may remain.
        App.controle.pause().resume();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("Tocando")).size());
        App.controle.destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("Tocando")).isEmpty());
    }

    @Test
    public void streamQueNaoAbreMostraIndisponivel() throws Exception
    {
        ActivityPlayer player = App.player();
        // The stream URL is changed after the player opens, and the shadow MediaPlayer throws
        // IOException for that source, so play ends in its catch branch with Stream indisponível.
        ActivityPlayer.URLSTREAM = "http://localhost:8642/fora-do-ar";
        ShadowMediaPlayer.addException(DataSource.toDataSource(ActivityPlayer.URLSTREAM), new IOException("fora do ar"));
        player.player(null);
        App.espera(() -> "Stream indisponível".equals(status()));
        assertFalse(ActivityPlayer.isTocando());
    }

    @Test
    public void musicaDoMomentoNaTelaENaNotificacao() throws Exception
    {
        tocando();
        NotificationManager nm = (NotificationManager) ActivityPlayer.rService.getSystemService(Context.NOTIFICATION_SERVICE);
        // The stub metadata first gives the full title.
        App.espera(() -> "Artista - Música".equals(ActivityPlayer.textonomedamusica.getText().toString()));

        // A page without the markers, with 4.5 seconds of real time passing while the looper runs,
        // must leave the last title on screen instead of clearing it.
        ActivityPlayer.URLMETADATA = "http://localhost:8642/contato.html";
        long fim = System.currentTimeMillis() + 4500;
        App.espera(() -> System.currentTimeMillis() > fim);
        assertEquals("Artista - Música", ActivityPlayer.textonomedamusica.getText().toString());

        // With " - " as the end marker, the cut stops before the separator, so Artista - Música
        // becomes Artista, both on screen and in the text of notification 1.
        ActivityPlayer.URLMETADATA = "http://localhost:8642/metadata.json";
        ActivityPlayer.INDICE_2 = " - ";
        App.espera(() -> "Artista".equals(ActivityPlayer.textonomedamusica.getText().toString())
                && "Artista".equals(shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TEXT)));

        // Destroying the player must end a java.util.Timer thread, seen as the count of threads
        // named Timer- dropping below its earlier value.
        long antes = App.timers();
        App.controle.destroy();
        App.espera(() -> App.timers() < antes);
    }

    @Test
    public void semConexaoApareceNoStatus() throws Exception
    {
        App.player();
        // A null active network must make the player show Sem conexão without any further action.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        App.espera(() -> "Sem conexão".equals(status()));
    }

    @Test
    public void sairComSimParaTudoEComNaoContinuaTocando() throws Exception
    {
        ActivityPlayer player = tocando();
        // The negative button must keep playback going and the activity open.
        player.sair(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A condition that is already true runs the looper once after a 50 ms sleep, so queued
        // work has run before the checks.
        App.espera(() -> true);
        assertTrue(ActivityPlayer.isTocando());
        assertFalse(player.isFinishing());

        player.sair(null);
        // The positive button must stop playback, stop the service, leave the foreground and
        // finish the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.espera(() -> "Parado".equals(status()));
        assertFalse(ActivityPlayer.isTocando());
        assertEquals(RadioService.class.getName(), shadowOf(player).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(ActivityPlayer.rService).isForegroundStopped());
        assertTrue(player.isFinishing());
    }

    @Test
    public void ligacaoParaORadioEODevolveAoTerminar() throws Exception
    {
        ActivityPlayer player = tocando();
        TelephonyManager tm = (TelephonyManager) player.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call stops playback and sets tocandoCall; going back to idle resumes playback
        // and clears the flag.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        App.espera(() -> "Parado".equals(status()));
        assertTrue(ActivityPlayer.tocandoCall);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        App.espera(() -> "Tocando".equals(status()));
        assertFalse(ActivityPlayer.tocandoCall);

        // Playback stopped by the user before a call must stay stopped after the call goes
        // off-hook and then ends.
        player.stop(null);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        App.espera(() -> true);
        assertFalse(ActivityPlayer.isTocando());
        assertEquals("Parado", status());

        App.controle.destroy();
        // Destroy must unregister the phone-state listener, leaving no event flags.
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(tm).getEventFlags());
    }

    @Test
    public void volumeSegueABarraAsTeclasEOSistema() throws Exception
    {
        ActivityPlayer player = App.player();
        AudioManager am = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        SeekBar barra = player.findViewById(R.id.volumebar);
        // Moving the bar to 3 sets the music volume to 3, and the volume-up key then raises it by
        // one step to 4.
        barra.setProgress(3);
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A volume change made outside the app reaches the bar through the volume_music setting,
        // whose change is notified by hand here.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        player.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music"), null);
        App.espera(() -> barra.getProgress() == 9);
    }

    @Test
    public void linksAbremNoQuePodeMostraLos() throws Exception
    {
        ActivityPlayer player = App.player();
        // A handler registered for the site URL lets abrirSite resolve it, and the result is
        // expected to be a chooser that wraps a VIEW intent for that address.
        ResolveInfo navegador = new ResolveInfo();
        navegador.activityInfo = new ActivityInfo();
        navegador.activityInfo.packageName = "navegador";
        navegador.activityInfo.name = "Navegador";
        shadowOf(player.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ActivityPlayer.URLSITE)), navegador);
        player.abrirSite(null);
        Intent aberto = App.proximaActivity();
        assertEquals(Intent.ACTION_CHOOSER, aberto.getAction());
        assertEquals(Uri.parse(ActivityPlayer.URLSITE), ((Intent) aberto.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

        // With the social app's package installed, abrirFace must target that package with
        // URLFACEALT.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(player.getPackageManager()).installPackage(facebook);
        player.abrirFace(null);
        aberto = App.proximaActivity();
        assertEquals("com.facebook.katana", aberto.getPackage());
        assertEquals(Uri.parse(ActivityPlayer.URLFACEALT), aberto.getData());

        // With no app installed for this link, abrirWhats opens URLWHATSALT without setting a
        // package.
        player.abrirWhats(null);
        aberto = App.proximaActivity();
        assertEquals(null, aberto.getPackage());
        assertEquals(Uri.parse(ActivityPlayer.URLWHATSALT), aberto.getData());
    }

    @Test
    public void contatoMostraAPaginaDeContato() throws Exception
    {
        // abrirContato must start Contato, whose web view loads the stub server's contact page.
        App.player().abrirContato(null);
        Intent i = App.proximaActivity();
        Contato contato = Robolectric.buildActivity(Contato.class, i).setup().get();
        WebView web = contato.findViewById(R.id.webview);
        assertEquals("http://localhost:8642/contato.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void compartilharOfereceONomeEOLinkDaLoja() throws Exception
    {
        // The share chooser must wrap a SEND intent whose subject is the app name and whose text
        // ends with the name and the store link.
        App.player().abrirCompartilhar(null);
        Intent envio = App.proximaActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("Top FM BG", envio.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT).endsWith("Top FM BG - https://play.google.com/store/apps/details?id=com.bridadex.stm.topfmbg"));
    }
}
