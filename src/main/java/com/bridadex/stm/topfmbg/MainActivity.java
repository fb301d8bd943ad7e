/*
 * Splash screen that decides where the app goes next. On each start it builds the network watcher,
 * the data loader and the two target intents, then makes sure READ_PHONE_STATE is granted. Once it
 * is granted, TaskCarregaDados plays the splash animations and fetches the radio settings in the
 * background if there is a connection. It then finishes and opens either the player or the offline
 * screen. Denying the permission with no rationale to show closes the app.
 */
package com.bridadex.stm.topfmbg;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class MainActivity extends Activity
{
    private NetManager nManager;
    private RadioDAO dao;

    private Intent iPlayer, iOff;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The window feature is requested before setContentView, which Android requires.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.splash);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        // Runs on every start, and each new NetManager restarts the shared connectivity polling.
        this.nManager = new NetManager(this);
        dao = new RadioDAO(this);
        iOff = new Intent(MainActivity.this, Offline.class);
        iPlayer = new Intent(MainActivity.this, ActivityPlayer.class);

        verificaPermissao();
        super.onStart();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    private void verificaPermissao()
    {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        // Request code 0 is the only case handled in onRequestPermissionsResult.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) //Se permissão == 0, permissão concedida.
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
        }
        else
        {
            new TaskCarregaDados().execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 0:
                // An empty result array, as when the request is cancelled, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    new TaskCarregaDados().execute();
                }
                else
                {
                    // Asks again with a toast while Android still allows a rationale; once it no
                    // longer does, the splash just finishes.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE))
                    {
                        Toast.makeText(this, "É necessário fornecer permissão para o app funcionar!", Toast.LENGTH_LONG).show();
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
                    }
                    else
                    {
                        finish();
                    }
                }
                return;

        }
    }

    /**
     * Fades the layout with the alpha animation and moves the logo with the translate animation;
     * reset and clearAnimation make a repeat start from the beginning.
     */
    private void StartAnimations()
    {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha);
        anim.reset();

        LinearLayout l = findViewById(R.id.lin_lay);
        l.clearAnimation();
        l.startAnimation(anim);

        anim = AnimationUtils.loadAnimation(this, R.anim.translate);
        anim.reset();

        ImageView iv = findViewById(R.id.logomarca);
        iv.clearAnimation();
        iv.startAnimation(anim);

    }

    private class TaskCarregaDados extends AsyncTask<Void, Void, Void>
    {
        protected void onPreExecute()
        {
            StartAnimations();
            super.onPreExecute();
        }

        protected Void doInBackground(Void... arg0)
        {
            // Settings are fetched only with a connection; the fetch fills ActivityPlayer's static
            // fields and runs off the UI thread.
            if (nManager.hasConnectivity())
            {
                dao.pegadados();
            }
            return null;
        }

        protected void onPostExecute(Void result)
        {
            // Connectivity is checked again after the fetch, so the destination follows the state
            // at the end, not at the start. finish comes first so the splash does not stay in the
            // back stack.
            if (nManager.hasConnectivity())
            {
                finish();
                startActivity(iPlayer);
            }
            else
            {
                finish();
                startActivity(iOff);
            }
            super.onPostExecute(result);
        }
    }
}
