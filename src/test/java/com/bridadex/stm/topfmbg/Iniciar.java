/*
 * Robolectric run that goes from the splash to the player, starts playback and prints the screen's
 * message, stream, status, track, buttons and links to standard output for inspection. It checks
 * nothing beyond waiting, for at most 10 seconds, until playback and a track name both show.
 */
package com.bridadex.stm.topfmbg;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** O inicio do app (mvn test -Dtest=Iniciar): abre a splash, chega ao player, toca e mostra a tela. */
@RunWith(RobolectricTestRunner.class)
public class Iniciar
{
    @Test
    public void iniciar() throws Exception
    {
        ActivityPlayer player = App.player();
        player.player(null);
        // Both conditions must hold before printing, so the status and the track name are already
        // filled in; App.espera fails the test once its 10 seconds run out.
        App.espera(() -> "Tocando".equals(ActivityPlayer.textostatus.getText().toString())
                && ActivityPlayer.textonomedamusica.getText().length() > 0);

        System.out.println("Mensagem: " + ActivityPlayer.msgrolando.getText());
        System.out.println("Stream:   " + ActivityPlayer.URLSTREAM);
        System.out.println("Status:   " + ActivityPlayer.textostatus.getText());
        System.out.println("Musica:   " + ActivityPlayer.textonomedamusica.getText());
        ViewGroup botoes = player.findViewById(R.id.llButton);
        // Each child of llButton is cast to TextView, so a child of any other type there would
        // throw ClassCastException.
        for (int i = 0; i < botoes.getChildCount(); i++)
        {
            System.out.println("Botao:    " + ((TextView) botoes.getChildAt(i)).getText());
        }
        System.out.println("Links:    " + ActivityPlayer.URLFACE + " " + ActivityPlayer.URLTWITTER + " " + ActivityPlayer.URLWHATS
                + " " + ActivityPlayer.URLINSTA + " " + ActivityPlayer.URLSITE);
    }
}
