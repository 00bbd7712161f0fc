/*
 * Plays a list of timed notes like a music box and lets the user edit, save, import and export
 * that list. The notes live in the grid view's listScore. A cursor is shared by the timer tasks,
 * the editing commands and the button handlers: iSequence is the index of the next note, and lPast
 * is the current position in the same units as each note's lTick. Playing starts a Timer whose
 * task posts each step to the main-thread Handler, plays through a SoundPool every note whose
 * lTick has been reached, and advances lPast. The last note stops the timer and, when the repeat
 * preference is on, schedules a restart. Every edit is saved as JSON in a preference that onCreate
 * reads back, and export and import copy the same JSON to and from files in the Downloads folder
 * after a runtime storage permission check.
 */
package asia.remix.orgelfree;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import asia.remix.library.Storage;
import asia.remix.library.Utility;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "OrgelFree";
    private static final String EXTENSION = "orgel";
    private static final String PREF_TITLE = "title";
    private static final String PREF_SCORE = "score";
    private static final String PREF_REPEAT = "repeat";
    private static final String PREF_SCREW = "screw";
    private Context context;
    private GridView gv;
    private Toolbar toolbar;
    /**
     * timer drives the playback steps and timerRepeat is a one-shot delay before a restart; null
     * means not scheduled, which playOrgel and repeatOrgel check so they never stack a second
     * timer.
     */
    private Timer timer, timerRepeat;
    private SoundPool soundPool;
    private MediaPlayer mediaPlayerScrew;
    ImageView imageView = null;
    /**
     * Maps each keyboard view id to an index in iNote, 0 to 36; onCreate fills it.
     */
    private HashMap<Integer, Integer> hashMapKeyboard = new HashMap<>();
    /**
     * SoundPool sample ids: index 0 holds the n60 sample and so on up to index 36 with n96. Both
     * playback and the on-screen keyboard index into it.
     */
    public int[] iNote = new int[37];
    /**
     * Index in listScore of the next note to play; it is also the edit point for insertTimeLine
     * and removeTimeLine.
     */
    public int iSequence = 0;
    /**
     * Current playback position in Score.lTick units; it grows by lRange per timer period and
     * stopOrgel rounds it down to a multiple of 100.
     */
    public long lPast = 0;
    /**
     * Stays true across onPause so that onResume can restart; only onClickStop and the end of a
     * score without repeat set it to false.
     */
    private boolean isPlaying = false;
    /**
     * Timer period in milliseconds and also the amount lPast advances per period, so one lTick
     * unit plays as one millisecond.
     */
    private long lRange = 10;
    /**
     * Default pitches, paired by index with lScore; the two arrays must be the same length, since
     * onCreate walks iScore.length and reads lScore at each index.
     */
    private int[] iScore = new int[]{60, 58, 57, 60, 65, 67, 70, 69, 69, 69, 65, 67, 69, 65, 65, 60, 60, 58, 57, 60, 58, 57, 60
            , 65, 67, 70, 69, 69, 69, 65, 67, 69, 65, 65, 60, 60, 60, 58, 57, 65, 67, 69, 69, 69, 69, 70, 69, 67, 70, 67, 69, 70, 70, 70, 70, 72, 70, 69, 69, 72
            , 60, 58, 57, 60, 65, 67, 70, 69, 69, 69, 65, 67, 69, 65, 65, 60, 60, 60, 58, 57, 72, 72, 72, 74, 72, 70, 72, 65, 67, 65, 67, 72, 72, 72, 74, 72, 70, 72, 65, 69, 67
            , 72, 72, 72, 74, 72, 70, 72, 65, 67, 65, 67, 72, 72, 72, 72, 74, 72, 70, 72, 65, 69, 67
            , 60,
            65, 65, 67, 69, 67, 65, 67, 69, 72, 77, 76, 74, 74, 72, 69, 72, 70, 69, 67, 65, 62, 69, 69, 60, 65, 65, 67, 69, 67, 65, 67, 69, 72, 77, 76, 74, 74, 72, 69, 72, 70, 69, 67, 65, 67, 69, 60, 67, 65
    };
    /**
     * Start ticks for iScore in ascending order; playback only moves forward through the list, so
     * notes must be sorted by tick.
     */
    private long[] lScore = new long[]{0, 300, 600, 900, 1200, 2100, 2400, 2700, 3000, 3600, 4800, 5100, 5400, 5700, 6000, 6300, 6600, 7500, 7800, 9600, 9900, 10200, 10500, 10800, 11700, 12000, 12300, 12600, 13200, 14400, 14700, 15000, 15300, 15600, 15900, 16200, 16500, 17100, 17400, 19200, 19500, 19800, 20400, 21000, 21600, 21900, 22200, 22800, 23400, 24000, 24300, 24600, 25200, 25800, 26400, 26700, 27000, 27600, 27900, 28200, 28800, 29100, 29400, 29700, 30000, 30900, 31200, 31500, 31800, 32400, 33600, 33900, 34200, 34500, 34800, 35100, 35400, 35700, 36300, 36600, 39000
            , 39600, 39900, 40200, 40800, 41100, 41400, 42600, 42900, 43200, 43500, 43800, 44400, 44700, 45000, 45600, 45900, 46200, 46800, 47100, 47400, 48600, 49200, 49500, 49800, 50400, 50700, 51000, 52200, 52500, 52800, 53100, 53400, 53700, 54000, 54300, 54600, 55200, 55500
            , 55800, 56400, 56700, 57000, 57900, 58200, 59100, 59400, 59700, 59850, 60000, 60300, 60600, 60900, 61200, 61500, 61800, 62700, 63000, 63600, 63900, 64200, 64500, 64800, 65100, 65400
            , 66000, 66600, 67500, 67800, 68700, 69000, 69300, 69450, 69600, 69900, 70200, 70500, 70800, 71100, 71400, 72300, 72600, 73200, 73500, 73800, 74100, 74400, 74700, 75000, 75300, 75600, 75900, 76200};

    private OrgelTimerTask timerTask = null;
    private Handler handler = new Handler();

    private RepeatTimerTask repeatTimerTask = null;
    /**
     * Request codes sent with requestPermissions so that onRequestPermissionsResult knows which
     * dialog to open after a grant.
     */
    private final int REQUEST_PERMIT_STORAGE_READ = 2000;
    private final int REQUEST_PERMIT_STORAGE_WRITE = 3000;

    // 効果音の属性
    private static final int SE_PRIORITY = 0;
    private static final int SE_LOOP = 0;
    private static final float SE_RATE = 1.0f;
    private static final int SOUND_POOL_MAX = 10;

    /**
     * Plays the sample once (loop 0) at full left and right volume and normal rate.
     */
    public void soundPoolPlay(int nSoundPoolId) {
        soundPool.play(nSoundPoolId, 1, 1, SE_PRIORITY, SE_LOOP, SE_RATE);
    }

    //soundPool 読み込み完了
    private SoundPool.OnLoadCompleteListener soundPool_OnLoadCompleteListener = new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            Log.d(TAG, "●onLoadComplete()ID=" + sampleId + "/status=" + status);
        }
    };

    public void indicateSubtitle() {
        toolbar.setSubtitle(context.getString(R.string.copyright) + String.format("%6d/%d", iSequence + 1, lPast));
        setSupportActionBar(toolbar);
    }

    /**
     * Marks playback as running whenever the score has notes, but creates a timer only when none
     * exists, so a second call while playing does not start a second clock. The task runs at once
     * and then every lRange ms.
     */
    public void playOrgel() {
        if (gv.listScore.size() > 0) {
            isPlaying = true;
            if (timer == null) {
                timer = new Timer();
                timerTask = new OrgelTimerTask();
                timer.schedule(timerTask, 0, lRange);
            }
        }
    }

    /**
     * Schedules one RepeatTimerTask 2500 ms later; the null check stops a pending restart from
     * being scheduled twice.
     */
    public void repeatOrgel() {
        if (gv.listScore.size() > 0 && timerRepeat == null) {
            timerRepeat = new Timer();
            repeatTimerTask = new RepeatTimerTask();
            timerRepeat.schedule(repeatTimerTask, 2500);
        }
    }

    /**
     * Cancels both timers, then lines iSequence up with lPast and rounds lPast down, so that
     * editing and resuming start from a whole 100 step.
     */
    public void stopOrgel() {
        if (timerRepeat != null) {
            timerRepeat.cancel();
            timerRepeat = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (gv.listScore.size() > 0) {
            // Move back past notes later than lPast, then forward to the first note at or after lPast
            int iSequence;
            for (iSequence = this.iSequence; iSequence >= 0 && gv.listScore.get(iSequence).lTick > lPast; iSequence--) ;
            // Example: with ticks 0, 300 and 600, iSequence 2 and lPast 450, the backward walk
            // stops at index 1 (300 ≤ 450) and the forward walk picks index 2 (600 ≥ 450). If the
            // backward walk ends at 0 or below, iSequence keeps its old value.
            if (iSequence > 0) {
                for (; gv.listScore.size() > iSequence; iSequence++) {
                    if (gv.listScore.get(iSequence).lTick >= lPast) {
                        this.iSequence = iSequence;
                        break;
                    }
                }
            }
        }
        // Example: lPast 1230 becomes 1200. The realignment above uses the value before rounding.
        lPast -= lPast % 100;
    }

    /**
     * One-shot task started by repeatOrgel. It posts to the handler so that it changes the cursor
     * on the main thread, the same thread the play task uses.
     */
    class RepeatTimerTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    // Clearing timerRepeat first lets a later repeatOrgel schedule again.
                    timerRepeat = null;
                    // The repeat preference is read again here, so turning repeat off during the
                    // 2500 ms wait cancels the restart.
                    if (Utility.getPref(context, PREF_REPEAT, false)) {
                        lPast = 0;
                        iSequence = 0;
                        if (gv.listScore.size() > 0) {
                            playOrgel();
                        }
                    }
                }
            });
        }
    }

    /**
     * Periodic task. Each run posts one step to the main thread, so every read and write of
     * iSequence, lPast and listScore happens there.
     */
    class OrgelTimerTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    // A step can already be queued when stopOrgel cancels the timer; such a step
                    // only rounds lPast down and returns.
                    if (timer == null) {
                        lPast -= lPast % 100;
                        return;
                    }
                    // Plays every note whose tick has been reached, possibly several in one step,
                    // and advances lPast only when the next note is still ahead. Example: with
                    // ticks 0 and 300 and lPast 0, it plays note 0, moves iSequence to 1, sees 300
                    // > 0 and sets lPast to 10.
                    while (true) {
                        if (gv.listScore.size() <= iSequence) {
                            break;
                        }
                        if (gv.listScore.get(iSequence).lTick <= lPast) {
                            try {
                                Log.d(TAG, String.format("●Seq:%d Pitch:%d Tick:%d"
                                        , iSequence, gv.listScore.get(iSequence).iPitch, gv.listScore.get(iSequence).lTick));
                                // The pitch is shifted by GridView.iAjust to get an iNote index;
                                // an index outside 0 to 36 is caught below, and the note is
                                // skipped with a log line.
                                soundPoolPlay(iNote[gv.listScore.get(iSequence).iPitch + GridView.iAjust]);
                            } catch (ArrayIndexOutOfBoundsException e) {
                                Log.d(TAG, "★範囲外Pitch");
                            }
                            if (gv.listScore.size() - 1 > iSequence) {
                                // The next note due at the same point plays in this period too;
                                // lPast moves on by lRange once, below.
                                iSequence++;
                            } else {
                                Log.d(TAG, String.format("■終了%d/%d", iSequence, gv.listScore.size()));
                                // At the last note, stopOrgel sets timer to null so that a repeat
                                // restart can create a new one.
                                stopOrgel();
                                if (Utility.getPref(context, PREF_REPEAT, false)) {
                                    repeatOrgel();
                                } else {
                                    isPlaying = false;
                                }
                                break;
                            }
                        } else {
                            lPast += lRange;
                            break;
                        }
                    }
                    // Redraws only at multiples of 100, which at lRange 10 is once every ten steps
                    // rather than every step.
                    if (0 == lPast % 100) {
                        gv.invalidate();
                    }
                }
            });
        }
    }

    /**
     * Runs when the screw sound ends. It rewinds the sound for its next use and starts playback;
     * this is how the screw path of onClickPlay reaches playOrgel.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer player) {
            player.seekTo(0);
            if (gv.listScore.size() > 0) {
                playOrgel();
            }
        }
    };

    /**
     * Sets up the toolbar, ad, 37 note samples, keyboard map and screw sound, then builds the
     * score list from the saved preference.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = getApplicationContext();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        AdView adView = findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("YOUR_TEST_DEVICE_ID_1")
                .addTestDevice("YOUR_TEST_DEVICE_ID_2")
                .addTestDevice("YOUR_TEST_DEVICE_ID_3")
                .setRequestAgent("android_studio:ad_template").build());

        // Makes the hardware volume keys control the music stream that the samples play on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Up to SOUND_POOL_MAX samples can sound at once. Loads finish asynchronously, and the
        // listener only logs them.
        soundPool = new SoundPool(SOUND_POOL_MAX, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(soundPool_OnLoadCompleteListener);
        iNote[0] = soundPool.load(this, R.raw.n60, 1);
        iNote[1] = soundPool.load(this, R.raw.n61, 1);
        iNote[2] = soundPool.load(this, R.raw.n62, 1);
        iNote[3] = soundPool.load(this, R.raw.n63, 1);
        iNote[4] = soundPool.load(this, R.raw.n64, 1);
        iNote[5] = soundPool.load(this, R.raw.n65, 1);
        iNote[6] = soundPool.load(this, R.raw.n66, 1);
        iNote[7] = soundPool.load(this, R.raw.n67, 1);
        iNote[8] = soundPool.load(this, R.raw.n68, 1);
        iNote[9] = soundPool.load(this, R.raw.n69, 1);
        iNote[10] = soundPool.load(this, R.raw.n70, 1);
        iNote[11] = soundPool.load(this, R.raw.n71, 1);
        iNote[12] = soundPool.load(this, R.raw.n72, 1);
        iNote[13] = soundPool.load(this, R.raw.n73, 1);
        iNote[14] = soundPool.load(this, R.raw.n74, 1);
        iNote[15] = soundPool.load(this, R.raw.n75, 1);
        iNote[16] = soundPool.load(this, R.raw.n76, 1);
        iNote[17] = soundPool.load(this, R.raw.n77, 1);
        iNote[18] = soundPool.load(this, R.raw.n78, 1);
        iNote[19] = soundPool.load(this, R.raw.n79, 1);
        iNote[20] = soundPool.load(this, R.raw.n80, 1);
        iNote[21] = soundPool.load(this, R.raw.n81, 1);
        iNote[22] = soundPool.load(this, R.raw.n82, 1);
        iNote[23] = soundPool.load(this, R.raw.n83, 1);
        iNote[24] = soundPool.load(this, R.raw.n84, 1);
        iNote[25] = soundPool.load(this, R.raw.n85, 1);
        iNote[26] = soundPool.load(this, R.raw.n86, 1);
        iNote[27] = soundPool.load(this, R.raw.n87, 1);
        iNote[28] = soundPool.load(this, R.raw.n88, 1);
        iNote[29] = soundPool.load(this, R.raw.n89, 1);
        iNote[30] = soundPool.load(this, R.raw.n90, 1);
        iNote[31] = soundPool.load(this, R.raw.n91, 1);
        iNote[32] = soundPool.load(this, R.raw.n92, 1);
        iNote[33] = soundPool.load(this, R.raw.n93, 1);
        iNote[34] = soundPool.load(this, R.raw.n94, 1);
        iNote[35] = soundPool.load(this, R.raw.n95, 1);
        iNote[36] = soundPool.load(this, R.raw.n96, 1);

        // Each key view id maps to the iNote index loaded above, so this map must follow the same
        // order as the loads.
        hashMapKeyboard.put(R.id.imageWhite30, 0);
        hashMapKeyboard.put(R.id.imageBlack31, 1);
        hashMapKeyboard.put(R.id.imageWhite31, 2);
        hashMapKeyboard.put(R.id.imageBlack33, 3);
        hashMapKeyboard.put(R.id.imageWhite32, 4);
        hashMapKeyboard.put(R.id.imageWhite33, 5);
        hashMapKeyboard.put(R.id.imageBlack35, 6);
        hashMapKeyboard.put(R.id.imageWhite34, 7);
        hashMapKeyboard.put(R.id.imageBlack37, 8);
        hashMapKeyboard.put(R.id.imageWhite35, 9);
        hashMapKeyboard.put(R.id.imageBlack39, 10);
        hashMapKeyboard.put(R.id.imageWhite36, 11);

        hashMapKeyboard.put(R.id.imageWhite50, 12);
        hashMapKeyboard.put(R.id.imageBlack51, 13);
        hashMapKeyboard.put(R.id.imageWhite51, 14);
        hashMapKeyboard.put(R.id.imageBlack53, 15);
        hashMapKeyboard.put(R.id.imageWhite52, 16);
        hashMapKeyboard.put(R.id.imageWhite53, 17);
        hashMapKeyboard.put(R.id.imageBlack55, 18);
        hashMapKeyboard.put(R.id.imageWhite54, 19);
        hashMapKeyboard.put(R.id.imageBlack57, 20);
        hashMapKeyboard.put(R.id.imageWhite55, 21);
        hashMapKeyboard.put(R.id.imageBlack59, 22);
        hashMapKeyboard.put(R.id.imageWhite56, 23);

        hashMapKeyboard.put(R.id.imageWhite70, 24);
        hashMapKeyboard.put(R.id.imageBlack71, 25);
        hashMapKeyboard.put(R.id.imageWhite71, 26);
        hashMapKeyboard.put(R.id.imageBlack73, 27);
        hashMapKeyboard.put(R.id.imageWhite72, 28);
        hashMapKeyboard.put(R.id.imageWhite73, 29);
        hashMapKeyboard.put(R.id.imageBlack75, 30);
        hashMapKeyboard.put(R.id.imageWhite74, 31);
        hashMapKeyboard.put(R.id.imageBlack77, 32);
        hashMapKeyboard.put(R.id.imageWhite75, 33);
        hashMapKeyboard.put(R.id.imageBlack79, 34);
        hashMapKeyboard.put(R.id.imageWhite76, 35);
        hashMapKeyboard.put(R.id.imageWhite90, 36);

        mediaPlayerScrew = MediaPlayer.create(context, R.raw.neji);
        mediaPlayerScrew.setOnCompletionListener(onCompletionListener);

        gv = findViewById(R.id.gridView);
        // Builds the default score from the paired arrays and turns it into JSON to serve as the
        // fallback value. A saved score in PREF_SCORE replaces it; on first run the default JSON
        // itself is parsed back.
        for (int i = 0; i < iScore.length; i++) {
            gv.listScore.add(new Score(lScore[i], iScore[i]));
        }
        Gson gson = new Gson();
        String str = gson.toJson(gv.listScore);
        Log.d(TAG, "■1■" + str);
        str = Utility.getPref(this, PREF_SCORE, str);
        Log.d(TAG, "■2■" + str);
        Type collectionType = new TypeToken<List<Score>>() {
        }.getType();
        gv.listScore.clear();
        gv.listScore = null;
        // The list becomes whatever Gson returns for the stored JSON, so a saved empty score stays
        // empty.
        gv.listScore = gson.fromJson(str, collectionType);
    }

    /**
     * Saves the whole list as JSON under PREF_SCORE. Every edit, clear and import calls it so that
     * onCreate can restore the same score.
     */
    public void setPrefScore() {
        Gson gson = new Gson();
        String str = gson.toJson(gv.listScore);
        Log.d(TAG, "■" + str);
        Utility.setPref(this, PREF_SCORE, str);
    }

    public void onRestart() {
        super.onRestart();
        Log.d(TAG, "★onRestart()");
    }

    public void onStart() {
        super.onStart();
        Log.d(TAG, "★onStart()");
    }

    public void onResume() {
        super.onResume();
        Log.d(TAG, "★onResume()");
        // onPause stopped the timer but kept isPlaying, so playback resumes here from the
        // realigned cursor.
        if (isPlaying) {
            playOrgel();
        }
    }

    public void onPause() {
        super.onPause();
        Log.d(TAG, "★onPause()");
        // Cancels the timers so no step runs while paused; stopOrgel also rounds lPast down.
        stopOrgel();
    }

    /**
     * Stops and frees the screw player and the SoundPool, then cancels the timers.
     */
    public void onDestroy() {
        Log.d(TAG, "★onDestroy()");
        if (mediaPlayerScrew.isPlaying()) {
            mediaPlayerScrew.stop();
        }
        mediaPlayerScrew.release();
        if (soundPool != null) {
            soundPool.release();
        }
        stopOrgel();
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Each toggle's title shows its current on or off state, and export is enabled only when there
     * are notes to write.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "★onPrepareOptionsMenu()");
        menu.findItem(R.id.screw).setTitle(getResources().getString(R.string.screw) + getStatus(Utility.getPref(this, PREF_SCREW, false)));
        menu.findItem(R.id.repeat).setTitle(getResources().getString(R.string.repeat) + getStatus(Utility.getPref(this, PREF_REPEAT, false)));
        if (gv.listScore.size() > 0) {
            menu.findItem(R.id.export).setEnabled(true);
        } else {
            menu.findItem(R.id.export).setEnabled(false);
        }
        return true;
    }

    public String getStatus(boolean yes) {
        if (yes) {
            return " [" + getResources().getString(R.string.on) + "]";
        }
        return " [" + getResources().getString(R.string.off) + "]";
    }

    /**
     * Import and export open their dialogs here only if the permission check passes at once;
     * otherwise the dialog opens from onRequestPermissionsResult. Repeat and screw just flip their
     * boolean preference, and onPrepareOptionsMenu shows the new state the next time the menu
     * opens.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.insert:
                insertTimeLine();
                break;
            case R.id.remove:
                removeTimeLine();
                break;
            case R.id.clear:
                dialogClear();
                break;
            case R.id.import_:
                if (isPermitStrage(REQUEST_PERMIT_STORAGE_READ)) {
                    dialogImport();
                }
                break;
            case R.id.export:
                if (isPermitStrage(REQUEST_PERMIT_STORAGE_WRITE)) {
                    dialogExport();
                }
                break;
            case R.id.sample:
                Utility.intentActionView(this, getResources().getString(R.string.url));
                break;
            case R.id.repeat:
                Utility.setPref(this, PREF_REPEAT, !Utility.getPref(this, PREF_REPEAT, false));
                break;
            case R.id.screw:
                Utility.setPref(this, PREF_SCREW, !Utility.getPref(this, PREF_SCREW, false));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Inserts 100 units of silence at the cursor by moving every note from iSequence to the end
     * 100 later. Example: ticks 0, 300 and 600 with iSequence 1 become 0, 400 and 700. An empty
     * list is left as it is.
     */
    public void insertTimeLine() {
        int ii;
        for (ii = gv.listScore.size() - 1; ii >= iSequence; ii--) {
            gv.listScore.get(ii).lTick += 100L;
        }
        setPrefScore();
        gv.invalidate();
    }

    /**
     * Deletes the notes at lPast and closes the 100-unit gap behind them.
     */
    public void removeTimeLine() {
        if (gv.listScore.size() == 0) {
            return;
        }
        // If the cursor note is exactly at lPast, the cursor steps back to the first of any notes
        // sharing that tick, so that all of them are removed.
        Score score = gv.listScore.get(iSequence);
        if (score.lTick == lPast) {
            while (iSequence > 0) {
                score = gv.listScore.get(iSequence - 1);
                if (score.lTick == lPast) {
                    iSequence--;
                } else {
                    break;
                }
            }
            score = gv.listScore.get(iSequence);
        }
        // Removes consecutive notes at lPast starting at iSequence, and stops at the first later
        // note or at the end of the list.
        while (true) {
            if (score.lTick != lPast) {
                break;
            }
            gv.listScore.remove(iSequence);
            if (gv.listScore.size() <= iSequence) {
                break;
            }
            score = gv.listScore.get(iSequence);
        }
        // Moves the remaining notes back by 100, even when no note was at lPast. Example: ticks 0,
        // 300, 400 and 700 with lPast 300 and iSequence 1 lose the 300 note and become 0, 300 and
        // 600.
        for (int ii = gv.listScore.size() - 1; ii >= iSequence; ii--) {
            gv.listScore.get(ii).lTick -= 100L;
        }
        // When the last notes were removed, iSequence steps back to the new last note, or 0 when
        // the score is empty.
        if (gv.listScore.size() <= iSequence) {
            iSequence = Math.max(gv.listScore.size() - 1, 0);
        }
        setPrefScore();
        gv.invalidate();
    }

    /**
     * On OK, empties the list, saves the empty score and rewinds the cursor; Cancel does nothing.
     */
    protected void dialogClear() {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.confirm))
                .setNegativeButton(getResources().getString(R.string.cancel), null)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        gv.listScore.clear();
                        setPrefScore();
                        lPast = 0;
                        iSequence = 0;
                        gv.invalidate();
                    }
                })
                .show();
    }

    /**
     * Asks for a file name, filled in with the last one used, and writes the score as JSON.
     */
    protected void dialogExport() {
        final EditText editText = new EditText(this);
        editText.setText(Utility.getPref(this, PREF_TITLE, "sample"));
        new android.support.v7.app.AlertDialog.Builder(this)
                .setIcon(getResources().getIdentifier("ic_menu_save", "drawable", "android"))
                .setTitle(getResources().getString(R.string.export))
                .setMessage(getResources().getString(R.string.msgFileName))
                .setView(editText)
                .setNegativeButton(getResources().getString(R.string.cancel), null)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JsonWriter writer = null;
                        try {
                            String fileName = editText.getText().toString().trim();
                            if (fileName.length() == 0) {
                                Toast.makeText(MainActivity.this, getResources().getString(R.string.msgFileName), Toast.LENGTH_LONG).show();
                                return;
                            }
                            // The title is saved even if the write fails later, so the next prompt
                            // shows it.
                            Utility.setPref(context, PREF_TITLE, fileName);
                            if (!Storage.isExternalStorageWritable()) {
                                Toast.makeText(MainActivity.this, getResources().getString(R.string.msgNoExternalStorageWritable), Toast.LENGTH_LONG).show();
                                return;
                            }
                            File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            // Files go to the public Downloads folder as the name plus "." plus
                            // EXTENSION; an existing file is never overwritten.
                            File file = new File(sdCard, fileName + "." + EXTENSION);
                            if (file.exists()) {
                                Toast.makeText(MainActivity.this, getResources().getString(R.string.msgFileExists), Toast.LENGTH_LONG).show();
                                return;
                            }
                            writer = new JsonWriter(new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8"));
                            Gson gson = new Gson();
                            // Writes the list using its runtime class; importJson reads it back as
                            // a List<Score>.
                            gson.toJson(gv.listScore, gv.listScore.getClass(), writer);
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.msgExport), Toast.LENGTH_LONG).show();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.msgFaile), Toast.LENGTH_LONG).show();
                        } finally {
                            // The early returns inside try still reach this finally block; writer
                            // is null in those cases, so nothing is closed.
                            if (writer != null) {
                                try {
                                    writer.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }).show();
    }

    /**
     * Lists the matching files in Downloads sorted by name and imports the one the user taps.
     */
    private void dialogImport() {
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File directory, String fileName) {
                // Accepts any file name that ends with the EXTENSION text.
                if (fileName.endsWith(EXTENSION)) {
                    return true;
                }
                return false;
            }
        };

        final List<File> listFile = new ArrayList<File>();
        File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // listFiles returns null when the folder cannot be read; that case is handled like an
        // empty folder.
        File[] files = sdCard.listFiles(filter);
        if (files != null) {
            for (File file : files) {
                listFile.add(file);
            }
        }
        if (listFile.size() == 0) {
            Toast.makeText(this, getResources().getString(R.string.msgFileNothing), Toast.LENGTH_LONG).show();
            return;
        }
        Collections.sort(listFile, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        // items is in the same order as listFile, so the tapped index selects the matching file.
        String items[] = new String[listFile.size()];
        for (int ii = 0; ii < listFile.size(); ii++) {
            items[ii] = listFile.get(ii).getName();
        }
        new android.support.v7.app.AlertDialog.Builder(this)
                .setIcon(getResources().getIdentifier("ic_menu_archive", "drawable", "android"))
                .setTitle(sdCard.getAbsolutePath())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "★dialogImport()" + which);
                        importJson(listFile.get(which));
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "★dialogImport()" + which);
                    }
                }).show();
    }

    /**
     * Parses the whole file before touching the current score, so a syntax or read error leaves
     * the score unchanged and only shows a toast with the message.
     */
    protected void importJson(File file) {
        JsonReader reader = null;
        try {
            Log.d(TAG, "★dialogImport()" + file.getAbsolutePath() + file.getName());
            reader = new JsonReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            Gson gs = new Gson();
            Type collectionType = new TypeToken<List<Score>>() {
            }.getType();
            List<Score> ls = gs.fromJson(reader, collectionType);
            gv.listScore.clear();
            lPast = 0;
            iSequence = 0;
            // The parsed list replaces the old one, the cursor rewinds, and the result is saved so
            // it is loaded on the next start.
            gv.listScore = ls;
            setPrefScore();
            gv.invalidate();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            Toast.makeText(this, getResources().getString(R.string.msgFaile) + "\n" + e.getMessage(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, getResources().getString(R.string.msgFaile) + "\n" + e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Returns true when storage access can go ahead now; below Android M, permissions are granted
     * at install. Otherwise, if the permission is not yet granted, it asks the system and returns
     * false, and the request code comes back in onRequestPermissionsResult. Both request codes
     * check and request WRITE_EXTERNAL_STORAGE.
     */
    public boolean isPermitStrage(int requestCode) {
        if (Build.VERSION_CODES.M > Build.VERSION.SDK_INT) {
            return true;
        }
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            return true;
        }
        // When no rationale is due, a toast explains first; both branches make the request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            Toast.makeText(this, R.string.msgPermissionStrage, Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        return false;
    }

    // ダイアログでアクセス許可が押された時のコールバックを受け取る
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // On a grant, the request code picks which dialog to open. A denial, or an empty result
        // from a cancelled request, shows the toast instead.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_PERMIT_STORAGE_WRITE:
                    dialogExport();
                    break;
                case REQUEST_PERMIT_STORAGE_READ:
                    dialogImport();
                    break;
            }
        } else {
            Toast.makeText(this, R.string.msgPermissionStrage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Plays the key's sample at once, apart from the score and timers. Every view wired to this
     * handler must be in hashMapKeyboard, because get returns null for an unknown id and null
     * cannot be unboxed to int.
     */
    public void onClickKeyboard(View view) {
        Log.d(TAG, "★onClickKeyboard()" + view.getId());
        int ii = hashMapKeyboard.get(view.getId());
        soundPoolPlay(iNote[ii]);
    }

    /**
     * Moves the cursor to the start without stopping a running timer, so the next step plays from
     * note 0.
     */
    public void onClickRewind(View view) {
        lPast = 0L;
        iSequence = 0;
        gv.invalidate();
    }

    /**
     * At the start of the score with the screw preference on, plays the screw sound first and lets
     * its completion listener start playback; otherwise playback starts at once.
     */
    public void onClickPlay(View view) {
        if (gv.listScore.size() > 0) {
            if (iSequence == 0 && Utility.getPref(this, PREF_SCREW, false)) {
                Log.d(TAG, "★onClickPlay()");
                mediaPlayerScrew.start();
            } else {
                playOrgel();
            }
        }
    }

    /**
     * Pausing the screw sound stops it from reaching completion, so its listener does not start
     * playback. stopOrgel then cancels the timers and realigns the cursor.
     */
    public void onClickStop(View view) {
        isPlaying = false;
        if (mediaPlayerScrew.isPlaying()) {
            mediaPlayerScrew.pause();
        }
        stopOrgel();
        gv.invalidate();
    }
}
