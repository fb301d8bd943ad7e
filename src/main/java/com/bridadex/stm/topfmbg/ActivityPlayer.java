/*
 * Main player screen. It binds to and starts RadioService and builds its UI from static link and
 * text fields that RadioDAO.pegadados fills in beforehand. It keeps a SeekBar in step with the
 * music stream volume in both directions. A Timer polls track metadata every two seconds and hands
 * it to the UI thread, and a call-state listener stops playback during calls and restarts it
 * afterwards. The service reference, the playing flag and the TextViews are static so that the
 * receiver, the listener and the timer task can reach them. onCreate must create the wake and
 * Wi-Fi locks and the Timer before onResume and onDestroy use them.
 */
package com.bridadex.stm.topfmbg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityPlayer extends Activity
{
    /**
     * Set from the binder in onServiceConnected and cleared in onServiceDisconnected, so it is
     * null until the binding first connects; isTocando checks for that case.
     */
    public static RadioService rService;
    private Intent iService;
    private RadioUpdateReceiver rReceiver;

    /**
     * Set only when a non-idle call state stopped playback that was running, so the later return
     * to idle restarts playback once, and only in that case.
     */
    public static boolean tocandoCall;

    private LinearLayout lButton;
    private SeekBar volControl;

    private AudioManager audioManager;
    private ContentObserver mVolumeObserver;

    public static boolean tocando;
    /**
     * Static so the runnable in updateMetadata and atualizaStatus can write to the views of the
     * current screen.
     */
    public static TextView msgrolando, textonomedamusica, textostatus;
    /**
     * Both are filled by RadioDAO.pegadados before this activity starts; they stay null if that
     * fetch did not run or found no document.
     */
    public static String MSGROLANDO, URLSTREAM; //recebem valor
    public static String URLSITE, URLFACE, URLTWITTER, URLWHATS, URLINSTA, URLCONTATO, URLFACEALT, URLWHATSALT, URLINSTAALT; //recebe link

    //Variaveis para metadata
    public static String URLMETADATA, INDICE_1, INDICE_2, TIPOSTREAM;
    /**
     * Written on the Timer thread by getMeta and read on the UI thread by updateMetadata.
     */
    public static String TRACK;
    /**
     * Parsed with Integer.parseInt in RadioDAO and passed with INDICE_1 and INDICE_2 to
     * HttpConnection.getArtist.
     */
    public static int INDICE1, INDICE2;

    private PowerManager pm;
    private PowerManager.WakeLock wake;
    private WifiManager wm;
    private WifiManager.WifiLock wifilock;

    private TelephonyManager telephonyManager;
    private phoneStateListener ouvinteTelefone;
    private Timer timer;

    /**
     * Both buttons of the exit dialog built in sair share this listener; the negative button only
     * closes the dialog.
     */
    DialogInterface.OnClickListener Sair = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:

                    Intent mainIntent = new Intent();
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    dialogo = new ProgressDialog(ActivityPlayer.this);
                    dialogo.setMessage("Obrigado por ouvir a nossa rádio!");
                    dialogo.show();

                    // Playback is stopped through the bound service first, then the started
                    // service is stopped, then stopForeground(true) removes its foreground
                    // notification.
                    rService.stop();
                    stopService(iService);

                    rService.stopForeground(true);

                    Handler handler = new Handler();
                    Runnable mRunnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            finish();
                        }
                    };
                    // finish runs right away on the next line; the posted runnable calls finish
                    // again after 5000 ms.
                    handler.postDelayed(mRunnable, 5000);
                    finish();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    private ProgressDialog dialogo;

    /**
     * Only swaps the static rService, so every caller sees whichever instance was connected last.
     */
    private ServiceConnection sConnect = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            rService = ((RadioService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            rService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // BIND_AUTO_CREATE creates the service if needed; onStart also calls startService, so the
        // service stays started after unbindService in onDestroy until stopService is called.
        this.iService = new Intent(this, RadioService.class);
        bindService(this.iService, sConnect, Context.BIND_AUTO_CREATE);

        // requestWindowFeature has to come before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_player);

        lButton = findViewById(R.id.llButton);
        msgrolando = findViewById(R.id.msgrolando);
        textonomedamusica = findViewById(R.id.textonomemusica);
        textostatus = findViewById(R.id.textostatus);

        // A TextView with marquee ellipsizing scrolls only while it is selected.
        msgrolando.setSelected(true);
        msgrolando.setText(MSGROLANDO);

        // The order matters: powerManager must create the locks before onResume reads them, and
        // getMeta starts polling last, once the TextViews are bound.
        carregaButtons();
        telefoneManager();
        initialize();
        powerManager();
        getMeta();
    }

    /**
     * The listener is registered only when the telephony service exists; onDestroy repeats the
     * same null check before unregistering it.
     */
    private void telefoneManager()
    {
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            ouvinteTelefone = new phoneStateListener();
            telephonyManager.listen(ouvinteTelefone, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    @Override
    protected void onStart()
    {
        startService(this.iService);
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The null check registers the receiver once per activity instance, because this runs on
        // every resume; each of the seven registerReceiver calls adds one action filter for the
        // same receiver.
        if (this.rReceiver == null)
        {
            rReceiver = new RadioUpdateReceiver(this, this);
            registerReceiver(this.rReceiver, new IntentFilter("Conectando..."));
            registerReceiver(this.rReceiver, new IntentFilter("Carregando..."));
            registerReceiver(this.rReceiver, new IntentFilter("Tocando"));
            registerReceiver(this.rReceiver, new IntentFilter("Parado"));
            registerReceiver(this.rReceiver, new IntentFilter("Pausado"));
            registerReceiver(this.rReceiver, new IntentFilter("Stream indisponível"));
            registerReceiver(this.rReceiver, new IntentFilter("Sem conexão"));
        }

        // Once the service reports playback, the locks taken in powerManager are released. The
        // isHeld checks matter because releasing a reference-counted lock that is not held throws.
        if (this.isTocando())
        {
            if (wake.isHeld())
            {
                wake.release();
            }

            if (wifilock.isHeld())
            {
                wifilock.release();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Undoes what onCreate set up: locks, polling timer, receiver, volume observer, call
        // listener and finally the service binding.
        if (wake.isHeld())
        {
            wake.release();
        }

        if (wifilock.isHeld())
        {
            wifilock.release();
        }

        timer.cancel();
        unregisterReceiver(this.rReceiver);
        getContentResolver().unregisterContentObserver(this.mVolumeObserver);
        if (telephonyManager != null)
        {
            telephonyManager.listen(ouvinteTelefone, PhoneStateListener.LISTEN_NONE);
        }
        unbindService(sConnect);

        super.onDestroy();
    }

    //----------------BUTTONS-------------------------------------
    private void carregaButtons(){
        // Each social button stays only when its link is non-null and contains its keyword in any
        // letter case; for example, a Facebook value containing "FB" passes because it is
        // lowercased before the "fb" test. The site button is removed only when its link is null.
        if(URLFACE!=null){
            if(URLFACE.toLowerCase().contains("facebook") || URLFACE.toLowerCase().contains("fb")){
                //Nothing to do
            }else{
                lButton.removeView(findViewById(R.id.Facebook));
            }
        }else{
            lButton.removeView(findViewById(R.id.Facebook));
        }
        if(URLTWITTER!=null){
            if(URLTWITTER.toLowerCase().contains("twitter")){
                //Nothing to do
            }else{
                lButton.removeView(findViewById(R.id.Twitter));
            }
        }else{
            lButton.removeView(findViewById(R.id.Twitter));
        }
        if(URLWHATS!=null){
            if(URLWHATS.toLowerCase().contains("whats")){
                //Nothing to do
            }else{
                lButton.removeView(findViewById(R.id.Whats));
            }
        }else{
            lButton.removeView(findViewById(R.id.Whats));
        }
        if(URLINSTA!=null){
            if(URLINSTA.toLowerCase().contains("insta")){
                //Nothing to do
            }else{
                lButton.removeView(findViewById(R.id.Insta));
            }
        }else{
            lButton.removeView(findViewById(R.id.Insta));
        }
        if(URLSITE==null){
            lButton.removeView(findViewById(R.id.Site));
        }//else nothing to do
    }
    //----------------BUTTONS-------------------------------------

    //----------------REDES SOCIAIS--------------------------------
    public void abrirFace(View view){
        // The Twitter and site handlers pass the same link as both primary and alternate, so only
        // Facebook, WhatsApp and Instagram have a separate fallback link.
        chamaIntent(URLFACE, URLFACEALT, "Facebook");
    }

    public void abrirTwitter(View view){
        chamaIntent(URLTWITTER,URLTWITTER,"Twitter");
    }

    public void abrirWhats(View view){
        chamaIntent(URLWHATS, URLWHATSALT, "WhatsApp");
    }

    public void abrirInsta(View view){
        chamaIntent(URLINSTA, URLINSTAALT, "Instagram");
    }

    public void abrirSite(View view){
        chamaIntent(URLSITE,URLSITE,"Navegador");
    }

    //----------------REDES SOCIAIS--------------------------------
    //----------------NAVEGAÇÃO-------------------------------------
    public void abrirContato(View view)
    {
        Intent abrecontato = new Intent(ActivityPlayer.this, Contato.class);
        startActivity(abrecontato);
    }

    public void abrirCompartilhar(View view)
    {
        // The subject is the app name, and the text appends a store link built from
        // getPackageName, so the link always matches the installed package.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = getString(R.string.app_name);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareBody);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "Baixe agora nosso aplicativo - " + shareBody + " - https://play.google.com/store/apps/details?id="+ getPackageName());
        startActivity(Intent.createChooser(sharingIntent, "Compartilhar"));
    }

    /**
     * Asks for confirmation; the real shutdown happens in Sair on the positive button.
     */
    public void sair(View view)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Deseja sair do aplicativo?");
        builder.setPositiveButton("Sim", Sair);
        builder.setNegativeButton("Não", Sair);
        builder.show();
    }
    //----------------NAVEGAÇÃO-------------------------------------
    //-------------PLAYER------------------------------------------
    public void player(View view)
    {
        // Both handlers call the bound service directly.
        rService.play();
    }

    public void stop(View view)
    {
        rService.stop();
    }
    //-------------PLAYER------------------------------------------

    private void chamaIntent(String url, String urlalt, String app){
        // If any activity can view the primary link, a chooser opens it. Otherwise the app label
        // picks a main and a lite package for Facebook and Twitter, and the alternate link opens
        // in the first one installed, or in any viewer. For example, for Twitter with nothing
        // resolving the primary link, no main app and the lite app installed, intentAlt is pinned
        // to the lite package.
        Toast.makeText(this, "aguarde... redirecionando...", Toast.LENGTH_LONG).show();
        Uri uri = Uri.parse(url);
        Uri uriAlt = Uri.parse(urlalt);
        Intent intentUrl = new Intent(Intent.ACTION_VIEW, uri);
        Intent intentAlt = new Intent(Intent.ACTION_VIEW, uriAlt);
        List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intentUrl, 0);
        boolean instalado = activities.size() > 0;
        if(instalado){
            startActivity(Intent.createChooser(intentUrl, app));
        }else{
            String apps = null, appsAlt = null;
            if (app == "Facebook") {
                apps = "com.facebook.katana";
                appsAlt = "com.facebook.lite";
            }
            if (app == "Twitter") {
                apps = "com.twitter.android";
                appsAlt = "com.twitter.android.lite";
            }
            if(checaPackage(apps)){
                intentAlt.setPackage(apps);
                startActivity(intentAlt);
            }else{
                if(checaPackage(appsAlt)){
                    intentAlt.setPackage(appsAlt);
                    startActivity(intentAlt);
                }else{
                    startActivity(new Intent(Intent.ACTION_VIEW, uriAlt));
                }
            }
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which gives
     * false here.
     */
    private boolean checaPackage(String packageName){
        try {
            int versionCode = getPackageManager().getPackageInfo(packageName, 0).versionCode;
            return String.valueOf(versionCode) != packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The bar's range is the music stream's 0..max, and moving it writes the volume with flags 0,
     * so no system volume panel appears.
     */
    public void initialize()
    {
        try
        {
            this.volControl = findViewById(R.id.volumebar);

            this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int currentVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            this.volControl = findViewById(R.id.volumebar);

            this.volControl.setMax(maxVolume);
            this.volControl.setProgress(currentVolume);

            this.volControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }

            });

            Handler handler = new Handler();
            // Watches all of Settings.System, including descendants, and resets the bar from the
            // real stream volume on any change. That setProgress also fires onProgressChanged,
            // which writes the same level back.
            this.mVolumeObserver = new ContentObserver(handler)
            {
                @Override
                public void onChange(boolean selfChange)
                {
                    super.onChange(selfChange);

                    if ((volControl == null) || (audioManager == null))
                    {
                        return;
                    }
                    int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    volControl.setProgress(curVolume);
                }
            };
            getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this.mVolumeObserver);
        }
        catch (Exception xcp)
        {
            xcp.printStackTrace();
        }
    }

    /**
     * The volume keys move the bar by one step and its listener applies the change. Returning true
     * keeps the system from changing the volume a second time. SeekBar clamps progress, so at a
     * max of 15 pressing volume up asks for 16 and stays at 15.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        volControl = findViewById(R.id.volumebar);

        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            int vol = volControl.getProgress();
            volControl.setProgress(vol+1);
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            int vol = volControl.getProgress();
            volControl.setProgress(vol-1);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The partial wake lock keeps the CPU running and the Wi-Fi lock keeps the radio up. Both are
     * acquired without a timeout and released only in onResume while playing or in onDestroy.
     */
    private void powerManager()
    {
        this.pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        this.wake = this.pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My tag");

        this.wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.wifilock = this.wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifilock");

        this.wake.acquire();
        this.wifilock.acquire();
    }

    /**
     * The first run is immediate and then every 2000 ms on the Timer's own thread, so the network
     * call is off the UI thread. Only StringIndexOutOfBoundsException is caught; any other
     * exception ends the Timer thread and the polling with it.
     */
    private void getMeta()
    {
        timer = new Timer();
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                try{
                    TRACK = HttpConnection.getArtist(URLMETADATA, TIPOSTREAM, INDICE_1, INDICE1, INDICE_2, INDICE2);
                    updateMetadata();
                }catch (StringIndexOutOfBoundsException e){
                    e.printStackTrace();
                }

            }
        };
        timer.schedule(task, 0, 2000);
    }

    /**
     * Static, and refreshes the cached tocando field as a side effect; false whenever no service
     * is bound.
     */
    public static boolean isTocando()
    {
        if (rService != null)
        {
            tocando = rService.isTocando();
        }
        else
        {
            tocando = false;
        }
        return tocando;
    }

    /**
     * TextViews can only be changed on the UI thread. The UPDATE_NOTIFY broadcast goes out after
     * the text is set, so listeners see the same TRACK.
     */
    public void updateMetadata()
    {
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                textonomedamusica.setText(TRACK);
                sendBroadcast(new Intent("UPDATE_NOTIFY"));
            }
        });
    }

    /**
     * Reads the status held by RadioUpdateReceiver; it touches a view, so it has to be called on
     * the UI thread.
     */
    public void atualizaStatus()
    {
        textostatus.setText(RadioUpdateReceiver.STATUS);
    }

    /**
     * Ringing and off-hook both count as non-idle. Trace: ringing while playing stops and sets
     * tocandoCall; off-hook then finds nothing playing and does nothing; idle plays again and
     * clears the flag.
     */
    private class phoneStateListener extends PhoneStateListener
    {
        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            if (state != TelephonyManager.CALL_STATE_IDLE)
            {
                if (isTocando())
                {
                    rService.stop();
                    tocandoCall = true;
                }
            }
            else if (tocandoCall)
            {
                rService.play();
                tocandoCall = false;
            }
        }
    }

}
