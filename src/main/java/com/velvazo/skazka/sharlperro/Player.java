/*
 * Plays bundled audio stories in an activity. Taps on the story list or the player buttons change
 * story_number, and play opens the asset for that index in a MediaPlayer held in mp. A handler
 * reposts the progress updater every second to refresh the seek bar and the time text. A
 * completion listener advances to the next story and restarts playback. A separate minute-based
 * sleep timer stops playback when it reaches zero, and a banner ad is requested only while a
 * network is connected.
 */
package com.velvazo.skazka.sharlperro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class Player extends Activity implements View.OnClickListener {

    private TextView tvTime;
    private Button btTime, btPlay;

    private ScrollView scrollText;

    private FrameLayout songsAndPlayer,starsLayout;
    private FrameLayout mPlayer;
    private LinearLayout songBox;

    private ListView songsList;
    private SongsList songsAdapterList;
    private Animation animImg, animStars1, animStars2, animStars3;

    private ImageView songImg;
    private ImageView stars1_img, stars2_img, stars3_img;
    private int[] story_img;
    private String[] story_name;
    private String[] story_time;

    private SeekBar seekBar;
    private TextView storyName = null;
    private TextView storyNumber = null;
    private TextView storyTime = null;
    private Button btPrevious, btNext, btShowPlayer, btSongsList;

    /**
     * Ad unit id, copied from StartActivity.keyID by parsKeyID.
     */
    private String key_id = "";

    private LinearLayout admobView = null;

    private AdView adView = null;

    /**
     * Current story index into story_name, story_time and story_img; next and previous wrap it to
     * stay within 0..length-1.
     */
    private int story_number = 0;
    /**
     * Last story whose text was shown; starting at -1 makes the first setText reset the scroll
     * position.
     */
    private int old_story_number = -1;
    /**
     * Set by play and cleared by stop and pause; it decides whether the play button pauses or
     * starts, and whether the stars animate.
     */
    private boolean playing = false;
    /**
     * When true, setNextSong keeps the same story after completion.
     */
    private boolean isLooping = false;
    /**
     * When true, setNextSong replaces the next index with a random different one.
     */
    private boolean randomSong = false;

    private SharedPreferences preferences;
    private SharedPreferences.Editor ed;
    /**
     * Null whenever no track is loaded; stop releases it and sets it to null, and play creates a
     * new one only when it is null, otherwise it resumes.
     */
    private MediaPlayer mp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_layout);

        // Keeps the screen on while this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        preferences = getPreferences(MODE_PRIVATE);
        ed = preferences.edit();

        admobView = findViewById(R.id.adMob);

        // key_id must be read before setBanner uses it as the ad unit id.
        parsKeyID();
        setBanner();

        MyListAdapter mainAdapter = new MyListAdapter(this);
        songsList = findViewById(R.id.songsList);
        songsList.setAdapter(mainAdapter.getAdapter());
        songsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        songsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                // A list position maps straight to a story index, because MyListAdapter builds its
                // rows in story_name order.
                story_number = position;
                hideShowPlayList();
                // Releases the current player first, so play builds a new one for the chosen story
                // instead of resuming the old one.
                stop();
                play(story_number);
                playing = true;
            }
        });

        songsAdapterList = new SongsList(getApplicationContext());

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        animImg = AnimationUtils.loadAnimation(this, R.anim.start_play);
        animStars1 = AnimationUtils.loadAnimation(this, R.anim.stars_1);
        animStars2 = AnimationUtils.loadAnimation(this, R.anim.stars_2);
        animStars3 = AnimationUtils.loadAnimation(this, R.anim.stars_3);

        Display display = getWindowManager().getDefaultDisplay();
        int half_height = display.getHeight() / 2;
        // A quarter of the display height; for example, a display 1920 tall gives a half height of
        // 960 and a distance of 480.
        distance = (int) (half_height * 0.5);

        // Indexed by story_number, so it needs at least as many entries as story_name. Some
        // stories share an image.
        story_img = new int[]{
                R.drawable.i1, R.drawable.i2, R.drawable.i3,
                R.drawable.i3, R.drawable.i4, R.drawable.i44,
                R.drawable.i5, R.drawable.i6, R.drawable.i6,
                R.drawable.i7, R.drawable.i8, R.drawable.i8,
                R.drawable.i9, R.drawable.i9, R.drawable.i9,
                R.drawable.i9, R.drawable.i10, R.drawable.i10,
                R.drawable.i11, R.drawable.i12, R.drawable.i13,
                R.drawable.i14, R.drawable.i15};
        story_name = getResources().getStringArray(R.array.story_name);
        story_time = getResources().getStringArray(R.array.story_time);

        storyName = findViewById(R.id.storyName);
        storyTime = findViewById(R.id.storyTime);

        seekBar = findViewById(R.id.seekBar);

        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                seekChange(v);
                // Returning false lets the seek bar still handle the touch itself and move its
                // thumb.
                return false;
            }
        });
        mPlayer = findViewById(R.id.player);

        scrollText = findViewById(R.id.scrollText);

        Typeface tf = Typeface.createFromAsset(getAssets(), "lcd.ttf");
        tvTime = findViewById(R.id.tvTime);
        tvTime.setTypeface(tf);

        songBox = findViewById(R.id.songBox);
        songsAndPlayer = findViewById(R.id.songlist_and_player);

        // Must come after mPlayer, scrollText, songBox and songsAndPlayer are found, because
        // showPlayList sets their visibility.
        showPlayList();
        songImg = findViewById(R.id.songImg);

        btTime = findViewById(R.id.bt_time);
        btPlay = findViewById(R.id.bt_play);
        btPrevious = findViewById(R.id.bt_previous);
        btNext = findViewById(R.id.bt_next);
        btShowPlayer = findViewById(R.id.bt_hide_show_player);
        btSongsList = findViewById(R.id.bt_songs_list_text);

        starsLayout = findViewById(R.id.stars_layout);
        stars1_img = findViewById(R.id.stars_1);
        stars2_img = findViewById(R.id.stars_2);
        stars3_img = findViewById(R.id.stars_3);

        btPlay.setOnClickListener(this);
        btPrevious.setOnClickListener(this);
        btNext.setOnClickListener(this);
        btTime.setOnClickListener(this);
        btTime.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // showDialog obtains the dialog through onCreateDialog with this id.
                showDialog(TIME_DIALOG_ID);
                return true;
            }
        });
        btShowPlayer.setOnClickListener(this);
        btShowPlayer.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A long press toggles the player panel both ways, while a short press in onClick
                // can only hide it.
                if (mPlayer.getVisibility() != View.VISIBLE) {
                    mPlayer.setVisibility(View.VISIBLE);
                } else {
                    mPlayer.setVisibility(View.GONE);
                }
                return true;
            }
        });
        btSongsList.setOnClickListener(this);
        btSongsList.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                hideShowPlayList();
                return true;
            }
        });
    }

    private void setText() {

        // Shows a 1-based number, so story_number 0 gives "1. " followed by the name.
        storyName.setText((story_number + 1) + ". "
                + story_name[story_number]);

        storyTime.setText(story_time[story_number]);

        // The scroll is reset only when the story changes, because this method runs every second
        // from the progress updater.
        if (story_number != old_story_number) {
            old_story_number = story_number;
            scrollText.scrollTo(0, 0);
        }

        if (mp != null) {
            long totalDuration = mp.getDuration();
            long currentDuration = mp.getCurrentPosition();
            // Minutes, then the remaining seconds zero-padded; for example 125000 ms gives 2
            // minutes and 125 - 120 = 5 seconds, shown as "2:05".
            String current = String.format("%d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(currentDuration),
                    TimeUnit.MILLISECONDS.toSeconds(currentDuration)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                            .toMinutes(currentDuration)));
            String total = String.format("%d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(totalDuration),
                    TimeUnit.MILLISECONDS.toSeconds(totalDuration)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                            .toMinutes(totalDuration)));

            storyTime.setText(current + "/" + total);

        } else {
            // With no player loaded, the static duration string from resources is shown instead.
            storyTime.setText(story_time[story_number]);
        }
        songImg.setImageResource(story_img[story_number]);

    }

    @Override
    public void onClick(View v) {
        ed.clear();
        switch (v.getId()) {
            case R.id.bt_hide_show_player:
                // A short press only hides the panel; when it is already hidden, a toast asks for
                // a long press.
                if (mPlayer.getVisibility() == View.VISIBLE) {
                    mPlayer.setVisibility(View.GONE);
                } else {
                    Toast.makeText(Player.this,
                            "Необходимо длительное нажатие кнопки",
                            Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.bt_play:
                // The play button toggles between pausing and starting the current story.
                if (playing) {
                    pause();
                } else {
                    songImg.startAnimation(animImg);
                    play(story_number);
                    playing = true;
                    hidePlayList();
                }
                break;
            case R.id.bt_time:
                Toast.makeText(Player.this,
                        "Необходимо длительное нажатие кнопки", Toast.LENGTH_SHORT)
                        .show();
                break;
            case R.id.bt_songs_list_text:
                Toast.makeText(Player.this,
                        "Необходимо длительное нажатие кнопки", Toast.LENGTH_SHORT)
                        .show();
                break;
            case R.id.bt_next:
                story_number++;
                // Wraps past the end; with 5 stories, index 4 + 1 = 5 > 4 gives 0.
                if (story_number > story_name.length - 1) {
                    story_number = 0;
                }
                // Only stops and releases the player, so the new story starts on the next press of
                // play rather than at once.
                stop();
                songImg.startAnimation(animImg);
                break;
            case R.id.bt_previous:
                story_number--;
                if (story_number < 0) {
                    story_number = story_name.length - 1;
                }
                stop();
                songImg.startAnimation(animImg);
                break;
            default:
                break;
        }
    }

    /**
     * Uses the list's visibility as the state of the toggle.
     */
    void hideShowPlayList() {
        if (songsList.getVisibility() == View.VISIBLE) {
            hidePlayList();
        } else {
            showPlayList();
        }
    }

    private void hidePlayList() {
        mPlayer.setVisibility(View.VISIBLE);
        songsAndPlayer.setVisibility(View.VISIBLE);
        // songBox returns only when scrollText is gone, which showPlayList ensures.
        if (scrollText.getVisibility() == View.GONE) {
            songBox.setVisibility(View.VISIBLE);
        }
        songsList.setVisibility(View.GONE);
    }

    private void showPlayList() {
        mPlayer.setVisibility(View.GONE);
        songsAndPlayer.setVisibility(View.GONE);
        scrollText.setVisibility(View.GONE);
        songBox.setVisibility(View.GONE);
        songsList.setVisibility(View.VISIBLE);
    }

    /**
     * Divides by the density factor densityDpi / 160; at 320 dpi the factor is 2, so 100 px gives
     * 50 dp.
     */
    public float pxToDp(final float px) {
        return px
                / (getApplicationContext().getResources().getDisplayMetrics().densityDpi / 160f);

    }

    /**
     * Chooses the story to play after a completion: it advances with wrap-around unless looping,
     * and in random mode it replaces the result with a random index.
     */
    private void setNextSong() {
        if (!isLooping) {
            story_number++;
            if (story_number > story_name.length - 1)
                story_number = 0;
        }
        if (randomSong) {
            // Math.random() is below 1, so r always falls within 0..length-1.
            int r = (int) (Math.random() * story_name.length);
            if (r == story_number) {
                // A draw equal to the current index is retried by calling this method again.
                setNextSong();
            } else {
                story_number = r;
            }
        }
    }

    /**
     * Shows and animates the three star images while playing, and hides them and clears their
     * animations otherwise.
     */
    private void animationStars() {
        if (playing) {
            starsLayout.setVisibility(View.VISIBLE);
            stars1_img.startAnimation(animStars1);
            stars2_img.startAnimation(animStars2);
            stars3_img.startAnimation(animStars3);
        } else {
            starsLayout.setVisibility(View.GONE);
            stars1_img.clearAnimation();
            stars2_img.clearAnimation();
            stars3_img.clearAnimation();
        }
    }

    /**
     * Resumes an existing player. Otherwise it opens the asset named after story_number, so story
     * 0 plays "0.aac". Any failure is only logged.
     */
    public void play(int index) {
        try {
            btPlay.setBackgroundResource(R.drawable.mp_pause);
            songImg.startAnimation(animImg);

            playing = true;
            animationStars();
            if (mp != null) {
                mp.start();
            } else {
                mp = new MediaPlayer();
                // Opens the asset through a file descriptor with a start offset and a length,
                // because the asset sits inside the package file; the descriptor is closed once
                // the data source is set.
                AssetFileDescriptor afd = getAssets().openFd(story_number + ".aac");
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
                afd.close();
                mp.prepare();
                // The maximum is the duration in milliseconds, so the seek bar's progress can be
                // the playback position itself.
                seekBar.setMax(mp.getDuration());

                mp.start();
                // On completion, it picks the next story, releases the finished player through
                // stop, and then builds a new one in play.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mpLocal) {
                        setNextSong();
                        stop();
                        play(story_number);
                    }
                });
            }
        } catch (Exception e) {
            Log.d("result", "key CAN NOT load mp3 ");
        }
        // Runs after every call, including a failed load; with mp still null, the updater falls
        // through to stop.
        startPlayProgressUpdater();
    }

    /**
     * Even with no player, it refreshes the text, the stars and the seek bar.
     */
    private void stop() {
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
            btPlay.setBackgroundResource(R.drawable.mp_play);
            playing = false;
        }
        setText();
        animationStars();
        seekBar.setProgress(0);
    }

    private void pause() {
        setText();
        if (mp != null) {
            mp.pause();
            btPlay.setBackgroundResource(R.drawable.mp_play);
            playing = false;
            animationStars();
        }
    }

    /**
     * Created during field initialisation on the activity's thread, so its posted runnables run on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * While mp exists, it copies the position to the seek bar and reposts itself 1000 ms later;
     * once mp is null it calls stop instead, which ends the chain.
     */
    public void startPlayProgressUpdater() {
        if (mp != null) {
            seekBar.setProgress(mp.getCurrentPosition());

            Runnable notification = new Runnable() {
                public void run() {
                    startPlayProgressUpdater();
                }
            };
            handler.postDelayed(notification, 1000);
        } else {
            stop();
        }
        setText();
    }

    private void seekChange(View v) {
        if (mp != null) {
            SeekBar sb = (SeekBar) v;
            // Progress is in milliseconds because the maximum was set to the duration, so it can
            // be passed straight to seekTo.
            mp.seekTo(sb.getProgress());
        }
    }

    /**
     * Dialog id shared by the long-press handler and onCreateDialog.
     */
    private final int TIME_DIALOG_ID = 0;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TIME_DIALOG_ID:
                // Opens in 24-hour mode at the last chosen hour and minute, which default to 0 and
                // 20.
                TimePickerDialog dialog = new TimePickerDialog(this,
                        timeSetListener, hour, min, true);
                dialog.setTitle("Время до остановки");
                return dialog;

        }
        return null;
    }

    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            hour = hourOfDay;
            min = minute;
            // The timer counts minutes; for example 1 hour 30 gives 90.
            timer = hour * 60 + min;
            tvTime.setText(getDigitTime(timer));
            // A countdown starts only if none is running; a running one simply picks up the new
            // timer value on its next tick.
            if (view.isShown() && updTime == null) {
                startTimer();
            }
        }
    };

    private Runnable updTime = null;
    private final Handler handler_time = new Handler();
    /**
     * Last chosen hours and minutes, and the remaining minutes counted down by startTimer.
     */
    int hour;
    int min = 20;
    int timer;
    private int distance;

    /**
     * Each call shows the remaining time, and each tick takes one minute off before calling again
     * 60000 ms later; with timer 2, ticks give 1 and then 0, at which point playback stops and
     * "--:--" is shown.
     */
    public void startTimer() {
        tvTime.setText(getDigitTime(timer));
        // A timer set to 00:00 with no countdown running only updates the display.
        if (timer <= 0 && updTime != null) {
            stop();
            updTime = null;
            tvTime.setText("--:--");
        } else if (updTime == null && timer > 0) {
            updTime = new Runnable() {
                public void run() {
                    timer--;
                    startTimer();
                }
            };
        }

        if (timer > 0 && updTime != null) {
            handler_time.postDelayed(updTime, 60000);
        }
    }

    /**
     * Formats minutes as hh:mm, zero-padding each part; 90 gives h = 1 and m = 30, so "01:30", and
     * hours above 99 show with more digits.
     */
    private String getDigitTime(int time) {
        int h = time / 60;
        int m = time - h * 60;
        String str_h, str_m;
        if (h <= 9) {
            str_h = "0" + h;
        } else {
            str_h = String.valueOf(h);
        }
        if (m <= 9) {
            str_m = "0" + m;
        } else {
            str_m = String.valueOf(m);
        }
        return str_h + ":" + str_m;

    }

    private void parsKeyID() {
        key_id = StartActivity.keyID;
    }

    private void setBanner() {
        // The ad view is created only when connected; otherwise adView stays null, and onDestroy
        // skips destroying it.
        if (checkInternetConnection()) {
            adView = new AdView(this);
            adView.setAdUnitId(key_id);
            adView.setAdSize(AdSize.SMART_BANNER);
            admobView.removeAllViews();
            admobView.addView(adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // мы проинформированы, что реклама загружена
                    super.onAdLoaded();
                    // The ad container is made visible only once an ad has loaded.
                    admobView.setVisibility(View.VISIBLE);
                }
            });
            Bundle extras = new Bundle();
            // Limits ads to the G content rating and tags the request as child-directed.
            extras.putString("max_ad_content_rating", "G");
            AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(
                    AdMobAdapter.class, extras).tagForChildDirectedTreatment(true)
                    .build();
            adView.loadAd(adRequest);
        }
    }

    private boolean checkInternetConnection() {
        // Returns true only when an active network exists and is both available and connected.
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conMgr.getActiveNetworkInfo() == null
                //Доступен ли интернет в настоящий момент
                || !conMgr.getActiveNetworkInfo().isAvailable()
                //Подключено ли устройство к сети интернет
                || !conMgr.getActiveNetworkInfo().isConnected()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onDestroy() {
        // Releases the MediaPlayer and drops the pending progress and timer tasks before the
        // activity goes away.
        stop();
        handler.removeCallbacksAndMessages(null);
        handler_time.removeCallbacksAndMessages(null);
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
