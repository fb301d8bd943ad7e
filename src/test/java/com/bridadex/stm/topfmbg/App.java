package com.bridadex.stm.topfmbg;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.Socket;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Faz so a parte do Android nos testes e no exemplo: o servidor de stubs/, a permissao, o servico ligado. */
class App
{
    private static Process servidor;
    static ActivityController<ActivityPlayer> controle;

    static synchronized void servidor() throws Exception
    {
        // Starts once per JVM and is killed at shutdown. Later calls only wait for the port.
        if (servidor == null)
        {
            servidor = new ProcessBuilder("sh", "stubs/servidor").redirectErrorStream(true)
                    .redirectOutput(new File("target/servidor.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(servidor::destroy));
        }
        // Waits until port 8642 accepts a connection, so tests never race the server startup.
        espera(() -> {
            try (Socket s = new Socket("127.0.0.1", 8642))
            {
                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        });
    }

    /** Roda o looper principal ate a condicao valer (no maximo 10 s). */
    static void espera(Callable<Boolean> condicao) throws Exception
    {
        // The deadline is checked before each round, so a condition still false after 10 s fails
        // with "tempo esgotado".
        long fim = System.currentTimeMillis() + 10000;
        // A do-while always drains the main looper at least once, so espera(() -> true) just runs
        // pending work.
        do
        {
            assertTrue("tempo esgotado", System.currentTimeMillis() < fim);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (!condicao.call());
    }

    /** Threads de java.util.Timer vivas. */
    static long timers()
    {
        // Counts by name prefix only, so any thread named "Timer-..." is included.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    static Intent proximaActivity() throws Exception
    {
        // The one-element array lets the lambda hand back the intent it found.
        Intent[] i = new Intent[1];
        espera(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return i[0];
    }

    /** Abre a splash como o launcher e responde ao pedido de permissao como o usuario. */
    static MainActivity splash(boolean concede) throws Exception
    {
        servidor();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        responde(main, concede);
        return main;
    }

    /** A resposta do usuario ao pedido de permissao, entregue como o Android a entrega. */
    static void responde(MainActivity main, boolean concede)
    {
        if (concede)
        {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        }
        Intent resposta = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.READ_PHONE_STATE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{concede ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The result goes to the pending permission request, which must be the activity's next
        // started intent.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, resposta);
    }

    /** Da splash ao player. */
    static ActivityPlayer player() throws Exception
    {
        splash(true);
        Intent i = proximaActivity();
        // The stream must be known to ShadowMediaPlayer before play, or preparing it fails.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ActivityPlayer.URLSTREAM), new ShadowMediaPlayer.MediaInfo());
        return abre(i);
    }

    /** Abre o player, entregando o RadioService real quando o player o liga. */
    static ActivityPlayer abre(Intent i) throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        RadioService servico = Robolectric.setupService(RadioService.class);
        // Binding to RadioService then returns this real instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class), servico.onBind(null));
        controle = Robolectric.buildActivity(ActivityPlayer.class, i).setup();
        ActivityPlayer player = controle.get();
        // Waits for the player's connection callback to store the service in rService.
        espera(() -> ActivityPlayer.rService == servico);
        return player;
    }
}
