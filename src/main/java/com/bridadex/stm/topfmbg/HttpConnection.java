/*
 * Static helpers that fetch a URL as a UTF-8 string, parse XML text into a DOM document, read the
 * text of the first element with a given tag, and cut a track title out of a fetched page between
 * two markers. Fetch and parse failures give an empty string or null instead of an exception,
 * while getArtist throws when a marker is not found.
 */
package com.bridadex.stm.topfmbg;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

class HttpConnection
{
    public static String getSetDataWeb(String url)
    {
        try (InputStream in = new URL(url).openStream())
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The loop ends when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A bad URL or a network error gives an empty string, so getArtist then finds no
            // markers.
            return "";
        }
    }

    public static Document getDomElement(String xml)
    {
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static String getValue(Element e, String tag)
    {
        // Only the first descendant with this tag is used, and with none the result is null.
        Node n = e.getElementsByTagName(tag).item(0);
        return n == null ? null : n.getTextContent();
    }

    //O titulo vai de indice1 caracteres apos indice_1 ate indice2 caracteres apos o indice_2 seguinte.
    public static String getArtist(String url, String tipostream, String indice_1, int indice1, String indice_2, int indice2)
    {
        String pagina = getSetDataWeb(url);
        int inicio = indice_1 == null ? -1 : pagina.indexOf(indice_1);
        // The end marker is searched from indice1 characters past the start of the start marker,
        // so it must lie after the title start; a missing marker on either side leaves fim at -1.
        int fim = inicio < 0 || indice_2 == null ? -1 : pagina.indexOf(indice_2, inicio + indice1);
        if (fim < 0)
        {
            throw new StringIndexOutOfBoundsException("Metadata sem os indices");
        }
        // Example: for {"title":"Ab - Cd"} with indice_1 "title":" (9 characters), indice1 9,
        // indice_2 a double quote and indice2 0, inicio is 1, fim is 17 and the result is Ab - Cd;
        // with indice_2 " - " fim is 12 and the result is Ab.
        return pagina.substring(inicio + indice1, fim + indice2);
    }
}
