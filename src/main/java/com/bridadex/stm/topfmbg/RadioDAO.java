/*
 * Downloads the radio's settings XML from the URL in the url string resource. It copies the values
 * from the first "string" element into ActivityPlayer's static fields, which the player reads when
 * it starts. It makes a network call, so it runs from TaskCarregaDados' background step. When no
 * document can be parsed, every field keeps its previous value.
 */
package com.bridadex.stm.topfmbg;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class RadioDAO
{
    Context ctx;
    NodeList nl;
    HttpConnection hc;

    private String resposta;

    public RadioDAO(Context ctx)
    {
        this.ctx = ctx;
        this.hc = new HttpConnection();
    }

    public void pegadados()
    {
        String URL = this.ctx.getString(R.string.url);
        resposta = HttpConnection.getSetDataWeb(URL);
        // The response is parsed here and parsed again on the next line to keep the document.
        if (HttpConnection.getDomElement(resposta) != null)
        {
            Document doc = HttpConnection.getDomElement(resposta);

            NodeList n = doc.getElementsByTagName("string");
            // Only the first "string" element is read; the named values come from its children.
            Element e = (Element) n.item(0);

            ActivityPlayer.URLFACE = HttpConnection.getValue(e, "facebook");
            ActivityPlayer.URLFACEALT = HttpConnection.getValue(e, "facebookalt");
            ActivityPlayer.URLTWITTER = HttpConnection.getValue(e, "twitter");
            ActivityPlayer.URLWHATS = HttpConnection.getValue(e, "whatsapp");
            ActivityPlayer.URLWHATSALT = HttpConnection.getValue(e, "whatsappalt");
            ActivityPlayer.URLINSTA = HttpConnection.getValue(e, "instagram");
            ActivityPlayer.URLINSTAALT = HttpConnection.getValue(e, "instagramalt");
            ActivityPlayer.URLSITE = HttpConnection.getValue(e, "site");
            ActivityPlayer.URLCONTATO = HttpConnection.getValue(e, "contato");
            ActivityPlayer.MSGROLANDO = HttpConnection.getValue(e, "widget");
            ActivityPlayer.URLSTREAM = HttpConnection.getValue(e, "stream");
            ActivityPlayer.URLMETADATA = HttpConnection.getValue(e, "urlmetadata");
            ActivityPlayer.TIPOSTREAM = HttpConnection.getValue(e, "tipostream");
            // Integer.parseInt throws NumberFormatException for a value that is not a whole
            // number, and nothing here catches it.
            ActivityPlayer.INDICE1 = Integer.parseInt(HttpConnection.getValue(e, "indice1"));
            ActivityPlayer.INDICE2 = Integer.parseInt(HttpConnection.getValue(e, "indice2"));
            // Unlike the fields above, indice_1 and indice_2 are looked up across the whole
            // document, taking the text of the first match.
            ActivityPlayer.INDICE_1 = doc.getElementsByTagName("indice_1").item(0).getTextContent();
            ActivityPlayer.INDICE_2 = doc.getElementsByTagName("indice_2").item(0).getTextContent();
        }

    }
}
