/*
 * Switches off mobile data and Wi-Fi for a short time and then turns them back on, from an
 * activity that finishes as soon as it is created. onCreate either opens a market details page
 * named by a "click_action" extra or calls optimize. optimize records which radios were on,
 * switches them off, shows a toast and starts a Timer. Every 500 ms the timer task reads the
 * current radio states and, once tickCount passes 3, turns back on the ones that were on. It marks
 * the run finished when the needed restores are done and cancels itself five ticks later, or after
 * tick 20 at the latest. All of this state lives in instance fields shared by optimize and the
 * timer thread.
 */
package jp.gartenia.android.singnalrecovery;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class Optimization extends Activity {

    /**
     * Replaced with a fresh Timer in optimize. The timer task sets it to null when it cancels.
     */
    Timer timer = new Timer();


    /**
     * Holds whichever ConnectivityManager method was looked up last: the getter, or the setter
     * once mobile data was found on.
     */
    Method mobileDataMethod;
    ConnectivityManager connectivityManager;
    WifiManager wifiManager;
    /**
     * Counts timer runs from 0. With a 500 ms period, tick n runs about n × 500 ms after
     * scheduling.
     */
    int tickCount = 0;
    /**
     * The WasOn flags record the state before switching off and decide what to restore. The On
     * flags hold the latest reading. The Restored flags are set once the matching enable call
     * returns.
     */
    boolean mobileDataWasOn = false;
    boolean mobileDataOn = false;
    boolean wifiWasOn = false;
    boolean wifiOn = false;
    boolean mobileDataRestored = false;
    boolean wifiRestored = false;
    int stopTick = 0;
    boolean finished = false;
    String clickAction = null;
    /**
     * Keeps optimize from starting a second run until the timer task clears this flag.
     */
    boolean running = false;

    private final void optimize(){


        try{
            if(running == false){
                running = true;

                try{
                    connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                }catch (Exception e){e.getStackTrace();}
                try{
                    // The getter is looked up by name through reflection. If any step fails,
                    // mobileDataWasOn stays false, so mobile data is neither switched off nor
                    // restored.
                    mobileDataMethod = connectivityManager.getClass().getMethod("getMobileDataEnabled");
                }catch (Exception e){e.getStackTrace();}
                try{
                    mobileDataWasOn = (boolean) mobileDataMethod.invoke(connectivityManager);
                }catch (Exception e){e.getStackTrace();}

                if(mobileDataWasOn){
                    try{
                        connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                    }catch (Exception e){e.getStackTrace();}
                    try{
                        mobileDataMethod = connectivityManager.getClass().getMethod("setMobileDataEnabled",boolean.class);
                    }catch (Exception e){e.getStackTrace();}
                    try{
                        mobileDataMethod.invoke(connectivityManager,false);
                    }catch (Exception e){e.getStackTrace();mobileDataWasOn = false;}
                }
                try{
                    wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
                    wifiWasOn = wifiManager.isWifiEnabled();
                }catch (Exception e){e.getStackTrace();}
                if(wifiWasOn){
                    try{
                        wifiManager.setWifiEnabled(false);
                    }catch (Exception e){e.getStackTrace();}
                }
                try{
                    // te441 is shown when at least one radio was on, and te442 when neither was.
                    if(mobileDataWasOn && wifiWasOn){
                        Toast.makeText(getApplicationContext(),getString(R.string.te441),Toast.LENGTH_LONG).show();
                    }
                    if(mobileDataWasOn && !wifiWasOn){
                        Toast.makeText(getApplicationContext(),getString(R.string.te441),Toast.LENGTH_LONG).show();
                    }
                    if(!mobileDataWasOn && wifiWasOn){
                        Toast.makeText(getApplicationContext(),getString(R.string.te441),Toast.LENGTH_LONG).show();
                    }
                    if(!mobileDataWasOn && !wifiWasOn){
                        Toast.makeText(getApplicationContext(),getString(R.string.te442),Toast.LENGTH_LONG).show();
                    }
                }catch (Exception e){e.getStackTrace();}

                timer = new Timer();
                // First run has no delay, then runs every 500 ms at a fixed rate on the Timer's
                // own thread.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {

                        try{
                            mobileDataOn = (boolean) mobileDataMethod.invoke(connectivityManager);
                        }catch (Exception e){e.getStackTrace();}
                        try{
                            wifiOn = wifiManager.isWifiEnabled();
                        }catch (Exception e){e.getStackTrace();}

                        // Restoring starts at tick 4, about 2 s after scheduling. It is repeated
                        // on each later tick while a radio that was on still reads off.
                        if(tickCount > 3){

                            if(mobileDataWasOn && !mobileDataOn){
                                try{
                                    mobileDataMethod.invoke(connectivityManager,true);
                                    mobileDataRestored = true;
                                }catch (Exception e){e.getStackTrace();}
                            }
                            if(wifiWasOn && !wifiOn){
                                try{
                                    wifiManager.setWifiEnabled(true);
                                    wifiRestored = true;
                                }catch (Exception e){e.getStackTrace();}
                            }
                            // From tick 4 on, optimize may start a new run.
                            running = false;
                        }




                        // finished is set at most once per run and fixes stopTick five ticks
                        // ahead. Example: both radios on and both restored at tick 4 gives
                        // stopTick 9, so the timer cancels at tick 10 (about 5 s). If neither
                        // radio was on, finished is set at tick 0 with stopTick 5, and the timer
                        // cancels at tick 6.
                        if(finished == false){
                            if(mobileDataWasOn && wifiWasOn && mobileDataRestored && wifiRestored){
                                stopTick = 0;
                                stopTick = tickCount + 5;
                                finished = true;
                            }
                            if(mobileDataWasOn && !wifiWasOn && mobileDataRestored){
                                stopTick = 0;
                                stopTick = tickCount + 5;
                                finished = true;
                            }
                            if(!mobileDataWasOn && wifiWasOn && wifiRestored){
                                stopTick = 0;
                                stopTick = tickCount + 5;
                                finished = true;
                            }
                            if(!mobileDataWasOn && !wifiWasOn){
                                stopTick = 0;
                                stopTick = tickCount + 5;
                                finished = true;
                            }
                        }

                        if(tickCount > stopTick && finished){
                            if( timer != null){
                                timer.cancel();
                                timer = null;
                            }
                        }

                        // Upper bound: the timer cancels at tick 21 (about 10.5 s) even if a
                        // restore never completes.
                        if(tickCount > 20){
                            if( timer != null){
                                timer.cancel();
                                timer = null;
                            }
                        }

                        // Incremented after all checks, so the first run sees 0.
                        tickCount++;
                    }
                }, 0, 500);

            }
        }catch (Exception e){e.getStackTrace();}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);




        try{
            clickAction = getIntent().getStringExtra("click_action");
        }catch (Exception e){e.getStackTrace();}

        if(clickAction != null){

            try{
                // The extra is used as a package id in a market details URI.
                // FLAG_ACTIVITY_NEW_TASK lets the viewer start in its own task.
                Uri uri = Uri.parse("market://details?id=" + clickAction);
                Intent i = new Intent(Intent.ACTION_VIEW,uri);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }catch (Exception e){e.getStackTrace();}
        }else{
            optimize();
        }
        // Runs on both paths. Because onDestroy does not cancel the Timer, the timer keeps running
        // on this instance's fields after the activity finishes.
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


    }


}
