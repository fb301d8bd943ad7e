/*
 * Shows the contact page by loading the address held in ActivityPlayer.URLCONTATO into the
 * activity's web view.
 */
package com.bridadex.stm.topfmbg;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class Contato extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contato);

        WebView web = findViewById(R.id.webview);
        web.loadUrl(ActivityPlayer.URLCONTATO);
    }
}
