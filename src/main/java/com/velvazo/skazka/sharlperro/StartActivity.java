/*
 * Start screen of the app: it wires three buttons to opening the Player activity, sharing a store
 * link as plain text, and exiting. It also loads an interstitial ad in onCreate, which onResume
 * shows once it has loaded. The exit button and the Back key share one path that raises a counter
 * kept in the activity's private preferences. When the device is online and more than four exits
 * have been counted, that path shows a rate-the-app dialog instead of finishing. The dialog either
 * marks the counter done (-1) and opens the store page, or resets it to zero and finishes.
 */
package com.velvazo.skazka.sharlperro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class StartActivity extends Activity implements View.OnClickListener {

	private final static int EXIT_DIALOG = 101;
	private final static int ABOUT_TEST = 102;

	private Animation anim;
	private Animation flow_img;
	private ImageView imgPicture;

	private InterstitialAd interstitial;

	public static boolean story = true;
	public static int width = 240;

	AdView adView;
	
	/**
	 * Static, so getPrefKeyID overwrites it for the whole process; key_id below keeps its initial
	 * value to serve as the default when nothing is stored.
	 */
	public static String keyID = "ca-app-pub-0000000000000000/0000000000";
	private String key_id = keyID;
	private String KEY = "key_pref";
	private String TIME = "time_pref";
	/**
	 * 48*60*60*1000 = 172,800,000 ms; used here only as the default for last_time.
	 */
	private long PAUSE_TIME = 48*60*60*1000;//время паузы
	private long current_time = 0; //текущее время
	private long last_time = 0; //время проверки
	
	private MediaPlayer mp;
	/**
	 * Number of exits since the last reset; -1 means the user agreed to rate, which turns off the
	 * prompt for good.
	 */
	private int exit_count = 0;
	private String vote_me = "voit_me";
	SharedPreferences preferences;
	private String url = "https://play.google.com/store/apps/details?id=";

	private boolean showme = true;
	
	public final String MY_APP_ID = "ca-app-pub-0000000000000000~0000000000";
	public final String MY_PUBLISHER_ID = "ca-app-pub-0000000000000000/1111111111";

//*************************************************************************
//																METODS
//*************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_start);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      current_time = System.currentTimeMillis();
      // Appending the package name yields this app's store page, used by both the share text and
      // the rate dialog.
      url += getPackageName();
      getPref();
    	getPrefKeyID();
    	MobileAds.initialize(this, MY_APP_ID);
    	Bundle extras = new Bundle();
    	extras.putString("max_ad_content_rating", "G");
    	interstitial = new InterstitialAd(this);
      	interstitial.setAdUnitId(MY_PUBLISHER_ID);
        // The child-directed tag and the "G" rating extra limit what ads the request may return.
        AdRequest adRequest = new AdRequest.Builder()
        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
        .tagForChildDirectedTreatment(true)
        .build();
        interstitial.loadAd(adRequest);
      	Button bt_start = findViewById(R.id.bt_start);
      	Button bt_share = findViewById(R.id.bt_share);
      	Button bt_exit = findViewById(R.id.bt_exit);

		bt_start.setOnClickListener(this);
		bt_share.setOnClickListener(this);
		bt_exit.setOnClickListener(this);
		

    }
    
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// The ad is requested in onCreate and may not be ready on the first resume; a later
    	// resume, such as returning from Player, shows it.
    	if (interstitial.isLoaded())
      	interstitial.show();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    
    @Override
    protected void onDestroy() {
		super.onDestroy();
    }
    
    
	private boolean checkInternetConnection() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    // The null check must come first, since with no active network the later calls would
	    // dereference null.
	    if (conMgr.getActiveNetworkInfo() != null
	            && conMgr.getActiveNetworkInfo().isAvailable()
	            && conMgr.getActiveNetworkInfo().isConnected()) {
	        return true;
	    } else {
	    	return false;
	    }
	}
	
    
    
//*************************************************************************
//																DATA SAVE
//*************************************************************************
    
private void getPref(){
		
		preferences = getPreferences(MODE_PRIVATE);
				
		// Defaults to 0 on first launch, so prompting starts after five exits.
		exit_count = preferences.getInt(vote_me, 0);
		
	}
	
	
	private void getPrefKeyID(){
		
		preferences = getPreferences(MODE_PRIVATE);
		
		keyID = preferences.getString(KEY, key_id);
		last_time = preferences.getLong(TIME, PAUSE_TIME);
	}
	
	
	private void setPref(){
		
		preferences = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// commit() writes synchronously, so the count is stored before finish() runs.
		editor.putInt(vote_me, exit_count);
		editor.commit();
				
	}
	
	
	public void putPrefKeyID(){
		
		preferences = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// clear() wipes every key in these preferences, including the vote_me exit counter, before
		// the time and key are written back.
		editor.clear();
		editor.putLong(TIME, current_time);
		editor.putString(KEY,keyID);
		editor.commit();
		
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_start:	
			Intent intent = new Intent(StartActivity.this, Player.class);
			startActivity(intent);
			break;
		
		case R.id.bt_share:	
			
			// Without a connection only a toast is shown and no chooser opens.
			if(!checkInternetConnection()){
				Toast toast = Toast.makeText(this,
			             "Необходимо подключение к интенету", Toast.LENGTH_LONG);
			        toast.show();
			}else{
			Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		    sendIntent.setType("text/plain"); // тип пересылаемых данных
		    String text = "Самые известные сказки Шарля Перро! Качайте! Все совершенно бесплатно! " + url;

			    sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
			        "Большой сборник сказок Шарля Перро");
			    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

			    startActivity(Intent.createChooser(sendIntent, "Поделиться ..."));
			}
			break;

		
		case R.id.bt_exit:				
			// Trace: with a stored count of 4, this exit makes it 5, which is > 4, so if online
			// the dialog appears; offline the activity just finishes.
			if(exit_count >= 0){
				exit_count++;
				setPref();
				if(checkInternetConnection() && exit_count > 4)
					showDialog(EXIT_DIALOG);
				else{
					finish();
				}
				
			}else{
				finish();
			}
			
			break;

		default:
			break;
		}
	}
	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		    if (keyCode == KeyEvent.KEYCODE_BACK) {
		    	// Same exit-count logic as the exit button, so Back and the button count toward
		    	// the same prompt.
		    	if(exit_count >= 0){
					exit_count++;
					setPref();		
					if(checkInternetConnection() && exit_count > 4)
						showDialog(EXIT_DIALOG);
					else{
						finish();
					}					
				}else{
					finish();
				}
		        // super.onKeyDown is skipped for Back, so exiting goes only through the counting
		        // path above.
		        return false;
		    }
		return super.onKeyDown(keyCode, event);
	  }
	
	 
	 
		@Override
		protected Dialog onCreateDialog(int id) {
		    AlertDialog.Builder adb;
		    FrameLayout layout;
		    LayoutInflater inflater;
		    switch (id) {
		    // The activity creates this dialog once for the id via showDialog and reuses it
		    // afterwards.
		    case EXIT_DIALOG:
		    	adb = new AlertDialog.Builder(this);
		    	// Not cancelable, so only one of the two buttons can close it.
		    	adb.setCancelable(false)
				.setPositiveButton(R.string.voit_yes, new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        		dialog.cancel();
					        		// -1 fails the >= 0 check in both exit paths, so later exits
					        		// finish at once and the prompt never returns.
					        		exit_count = -1;
					        		setPref();
						    		
						    		Intent intent = new Intent(Intent.ACTION_VIEW);
						    		intent.setData(Uri.parse(url));
						    		startActivity(intent);
						    		
								   
					           }
					       }
						)
				.setNegativeButton(R.string.voit_later,	new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									// Resetting to 0 means five more exits are needed before the
									// prompt comes back.
									exit_count = 0;
									setPref();
									finish();				
								}
							});
		    	inflater = getLayoutInflater();
				layout = new FrameLayout(this);
				// Inflating with the FrameLayout as parent but not attached lets the layout's root
				// params apply before adding it.
				layout.addView(inflater.inflate(R.layout.exit_dialog_layout, layout, false));
				adb.setView(layout);
		    	return adb.create();
		    default:
		      return null;
		    }
		  }
		
	  
	  
}
