/*
 * Drives MainActivity under Robolectric through its real views, menu and dialogs, then checks the
 * GridView's listScore, the saved "score" preference, the sound pool's record of played samples
 * and the activity's position fields lPast and iSequence. A test seeds a score as JSON through
 * start, and restart builds the activity, which reads that preference back. Touches are made in
 * pixels from the grid's size, with rows counted upward from its bottom edge relative to the
 * current position. Playback tests let the activity's real timer run on wall-clock time while
 * pumping the main looper, and private fields are read by reflection.
 */
package asia.remix.orgelfree;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;

import asia.remix.library.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Preferences written on this application outlive restart within a test, which is how edits
     * are checked for persistence.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private GridView grid;
    private File downloads;

    @Before
    public void setUp() {
        // Robolectric's download folder is created up front so export can write into it and import
        // can list files there.
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
    }

    /** Starts the app as the phone does. */
    private void restart() {
        Start.addWindUpSound();
        // setup takes the activity through create, start and resume and makes it visible, so the
        // grid has a real size before touches.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        grid = activity.findViewById(R.id.gridView);
    }

    /** Starts the app with a saved score of (tick, pitch) pairs. */
    private void start(long... tickPitch) {
        StringBuilder json = new StringBuilder("[");
        // Arguments come in pairs, e.g. start(0, 60, 100, 62) saves
        // [{"lTick":0,"iPitch":60},{"lTick":100,"iPitch":62}], and start() saves "[]", an empty
        // score.
        for (int i = 0; i < tickPitch.length; i += 2) {
            json.append(i > 0 ? "," : "").append("{\"lTick\":").append(tickPitch[i]).append(",\"iPitch\":").append(tickPitch[i + 1]).append("}");
        }
        Utility.setPref(app, "score", json.append("]").toString());
        restart();
    }

    private String notes() {
        StringBuilder s = new StringBuilder();
        for (Score score : grid.listScore) {
            // The text follows listScore's own order, and the tests compare it literally, so the
            // order the grid keeps matters.
            s.append(s.length() > 0 ? " " : "").append(score.lTick).append(":").append(score.iPitch);
        }
        return s.toString();
    }

    private int rowHeight() {
        // 15 dp per row, truncated to whole pixels, so 15 px at density 1.
        return (int) (app.getResources().getDisplayMetrics().density * 15.0);
    }

    private void touch(int action, float x, float y) {
        // Both times are zero and there are no meta keys; only the action and coordinates matter
        // to the grid.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        grid.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Taps the centre of a white key's column (0 is pitch 48, 2 is 52, 7 is 60) on a row above the play line. */
    private void tap(int column, int row) {
        // The width splits into 22 equal columns, and y is the upper edge of the row, (row + 1)
        // heights above the bottom. In these tests row r edits tick lPast + r * 100, e.g. tap(7,
        // 2) at lPast 0 gives 200:60.
        float x = (column + 0.5f) * grid.getWidth() / 22, y = grid.getHeight() - rowHeight() * (row + 1);
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Drags down (positive) or up (negative) by one row and a pixel. */
    private void drag(int direction) {
        touch(MotionEvent.ACTION_DOWN, 10, 100);
        // Moving one pixel more than a row height makes the move cross a row boundary; drag(1)
        // takes lPast from 0 to 100.
        touch(MotionEvent.ACTION_MOVE, 10, 100 + direction * (rowHeight() + 1));
        touch(MotionEvent.ACTION_UP, 10, 100 + direction * (rowHeight() + 1));
    }

    private void draw() {
        // Drawing matters to the tests because the grid sets the subtitle and corrects iSequence
        // while it draws.
        grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private boolean played(int raw) {
        // The shadow SoundPool records every resource id played. In these tests a note of pitch p
        // sounds raw n(p + 12), e.g. 60 sounds n72.
        return shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool")).wasResourcePlayed(raw);
    }

    private boolean playing() {
        return ReflectionHelpers.getField(activity, "isPlaying");
    }

    /**
     * Lets the real timer run, handing its steps to the main thread, until the condition holds or
     * the time is up (SystemClock.sleep only moves Robolectric's clock).
     */
    private boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        // Checking the condition first lets it return at once, and the final check after the
        // deadline tells whether it ever held.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            // The timer's work reaches the main looper as posted tasks, which only run when the
            // paused looper is idled.
            shadowOf(getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Six seconds of real time covers a whole short score, the repeat pause or the wind-up.
        assertTrue(runUntil(condition, 6000));
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void clickButton(int which) {
        dialog().getButton(which).performClick();
        // Idling runs whatever the click posted before the test looks at the result.
        shadowOf(getMainLooper()).idle();
    }

    private void storageReady() {
        // With permission granted and storage mounted, export and import go straight to their
        // dialogs instead of asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void write(String name, String text) throws IOException {
        try (FileWriter writer = new FileWriter(new File(downloads, name))) {
            writer.write(text);
        }
    }

    private Menu preparedMenu() {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Called directly so the titles and enabled state reflect the current toggles and score.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void startShowsTheBuiltInTuneAndTheSubtitle() {
        restart();
        // With no saved score the grid loads its built-in tune of 173 notes.
        assertEquals(173, grid.listScore.size());
        draw();
        assertEquals(activity.getString(R.string.copyright) + "     1/0", activity.getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void keySoundsItsNote() {
        start();
        activity.findViewById(R.id.imageBlack51).performClick();
        // Only that key's sample may sound; n73 is pitch 61 by the p + 12 pattern.
        assertTrue(played(R.raw.n73));
        assertFalse(played(R.raw.n72));
    }

    @Test
    public void tapAddsASoundingNoteAndRemovesIt() {
        start();
        tap(7, 2);
        assertEquals("200:60", notes());
        assertTrue(played(R.raw.n72));
        // Every edit is saved at once as the same JSON that start writes.
        assertEquals("[{\"lTick\":200,\"iPitch\":60}]", Utility.getPref(app, "score", ""));
        // Tapping the same place again removes the note rather than adding a duplicate.
        tap(7, 2);
        assertEquals("", notes());
        assertEquals("[]", Utility.getPref(app, "score", ""));
    }

    @Test
    public void tapRemovesAnyNoteOfAChord() {
        start();
        // Two pitches at tick 0 make a chord, and a tap removes only the pitch under it.
        tap(0, 0);
        tap(2, 0);
        assertEquals("0:52 0:48", notes());
        tap(0, 0);
        assertEquals("0:52", notes());
        tap(2, 0);
        assertEquals("", notes());
    }

    @Test
    public void tapRemovingTheNoteAtThePositionKeepsTheGridDrawable() {
        // After one drag iSequence is 1 and the tap removes 100:48, leaving a one-note list that
        // iSequence now points past; drawing must bring it back to 0 without failing.
        start(0, 48, 100, 48);
        drag(1);
        assertEquals(1, activity.iSequence);
        tap(0, 0);
        assertEquals("0:48", notes());
        draw();
        assertEquals(0, activity.iSequence);
    }

    @Test
    public void dragScrollsTheScoreARowAtATime() {
        restart();
        drag(1);
        // One row is 100 ticks, and iSequence moves to the index of the note at the new position.
        assertEquals(100, activity.lPast);
        assertEquals(1, activity.iSequence);
        draw();
        assertTrue(activity.getSupportActionBar().getSubtitle().toString().endsWith("     2/100"));
        drag(-1);
        assertEquals(0, activity.lPast);
        assertEquals(0, activity.iSequence);
    }

    @Test
    public void playSoundsTheNotesAndEndsAfterTheLast() throws InterruptedException {
        start(0, 60, 100, 62);
        activity.findViewById(R.id.play).performClick();
        assertTrue(playing());
        // Playback ends by itself after the last note; iSequence stays on that note, index 1.
        waitFor(() -> !playing());
        assertTrue(played(R.raw.n72) && played(R.raw.n74));
        assertEquals(1, activity.iSequence);
        // With repeat off, no repeat timer is left scheduled.
        assertNull(ReflectionHelpers.getField(activity, "timerRepeat"));
    }

    @Test
    public void playMovesOneRangeAPeriodWhateverNotesItPlays() throws InterruptedException {
        start(0, 60, 0, 64, 100, 67, 300, 67);
        activity.findViewById(R.id.play).performClick();
        long end = System.currentTimeMillis() + 5000;
        // Running one looper task at a time stops the loop right after the step that sounds n76,
        // before later steps move the position.
        while (!played(R.raw.n76) && System.currentTimeMillis() < end) {
            Thread.sleep(2);
            if (!shadowOf(getMainLooper()).isIdle()) {
                shadowOf(getMainLooper()).runOneTask();
            }
        }
        assertTrue(played(R.raw.n72) && played(R.raw.n76));
        // The chord of 60 and 64 at tick 0 plays in a single step, and that step moves lPast by
        // exactly 10, no matter how many notes it sounded.
        assertEquals(10, activity.lPast);
        activity.findViewById(R.id.stop).performClick();
    }

    @Test
    public void stopKeepsThePositionRoundedDownToItsRow() throws InterruptedException {
        restart();
        activity.findViewById(R.id.play).performClick();
        // Waiting for a position past 100 that is not a row boundary, e.g. 137, makes the rounding
        // visible.
        waitFor(() -> activity.lPast > 100 && activity.lPast % 100 != 0);
        activity.findViewById(R.id.stop).performClick();
        long position = activity.lPast;
        // Stop rounds down to the row, e.g. 137 becomes 100.
        assertTrue(position >= 100 && position % 100 == 0);
        runUntil(() -> false, 50);
        // 50 ms more of timer and looper time leaves the position unchanged, so stop really ended
        // the timer.
        assertEquals(position, activity.lPast);
        assertFalse(playing());
    }

    @Test
    public void rewindGoesBackToTheFirstNote() {
        restart();
        drag(1);
        drag(1);
        // Rewind resets both the tick position and the note index, from 200 to 0.
        activity.findViewById(R.id.rewind).performClick();
        assertEquals(0, activity.lPast);
        assertEquals(0, activity.iSequence);
    }

    @Test
    public void menuTitlesShowOnOffAndExportNeedsNotes() {
        start();
        Menu menu = preparedMenu();
        assertEquals("Repeat [off]", menu.findItem(R.id.repeat).getTitle().toString());
        assertEquals("Wind-up [off]", menu.findItem(R.id.screw).getTitle().toString());
        // An empty score leaves export disabled; the tap below adds a note and enables it.
        assertFalse(menu.findItem(R.id.export).isEnabled());
        shadowOf(activity).clickMenuItem(R.id.repeat);
        shadowOf(activity).clickMenuItem(R.id.screw);
        tap(7, 0);
        menu = preparedMenu();
        assertEquals("Repeat [on]", menu.findItem(R.id.repeat).getTitle().toString());
        assertEquals("Wind-up [on]", menu.findItem(R.id.screw).getTitle().toString());
        assertTrue(menu.findItem(R.id.export).isEnabled());
    }

    @Test
    public void repeatStartsAgainFromTheTopAfterThePause() throws InterruptedException {
        start(0, 60);
        shadowOf(activity).clickMenuItem(R.id.repeat);
        activity.findViewById(R.id.play).performClick();
        waitFor(() -> played(R.raw.n72));
        long ended = System.currentTimeMillis();
        // Clearing the record lets the next wait see the second pass rather than the first.
        shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool")).clearPlayed();
        waitFor(() -> played(R.raw.n72));
        // At least 2400 ms must pass between the first and second sounding of the single note.
        assertTrue(System.currentTimeMillis() - ended >= 2400);
        activity.findViewById(R.id.stop).performClick();
    }

    @Test
    public void windUpSoundsBeforeTheScoreStarts() throws InterruptedException {
        start(0, 60);
        shadowOf(activity).clickMenuItem(R.id.screw);
        activity.findViewById(R.id.play).performClick();
        MediaPlayer screw = ReflectionHelpers.getField(activity, "mediaPlayerScrew");
        // With wind-up on, play starts the wind-up sound first.
        assertTrue(screw.isPlaying());
        runUntil(() -> false, 50);
        // No note may sound while the wind-up runs.
        assertFalse(played(R.raw.n72));
        // Moving the looper clock by the 1000 ms length that addWindUpSound gave the sound ends
        // it, and only then does the score start.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> played(R.raw.n72));
    }

    @Test
    public void insertTimeLineMovesLaterNotesARowAndIsKept() {
        start(0, 60, 100, 62, 200, 64);
        drag(1);
        shadowOf(activity).clickMenuItem(R.id.insert);
        // Inserting at lPast 100 moves every note at tick 100 or later one row on: 100:62 becomes
        // 200:62 and 200:64 becomes 300:64.
        assertEquals("0:60 200:62 300:64", notes());
        restart();
        // The shifted score must also be what was saved, since restart reloads it.
        assertEquals("0:60 200:62 300:64", notes());
    }

    @Test
    public void removeTimeLineDropsTheRowAndIsKept() {
        start(0, 60, 100, 62, 200, 64);
        drag(1);
        shadowOf(activity).clickMenuItem(R.id.remove);
        // The row at 100 goes with its note, and later notes move back a row: 200:64 becomes
        // 100:64.
        assertEquals("0:60 100:64", notes());
        restart();
        assertEquals("0:60 100:64", notes());
    }

    @Test
    public void removeTimeLineAtTheLastNote() {
        start(0, 60, 100, 62, 200, 64);
        drag(1);
        drag(1);
        shadowOf(activity).clickMenuItem(R.id.remove);
        assertEquals("0:60 100:62", notes());
        // Removing the last note at lPast 200 leaves iSequence on the new last note, index 1.
        assertEquals(1, activity.iSequence);
        start(200, 64);
        // Setting lPast directly skips the drag, so iSequence is still 0 when the only note is
        // removed.
        activity.lPast = 200;
        shadowOf(activity).clickMenuItem(R.id.remove);
        assertEquals("", notes());
        assertEquals(0, activity.iSequence);
    }

    @Test
    public void clearAsksAndEmptiesTheScoreOnOk() {
        restart();
        drag(1);
        shadowOf(activity).clickMenuItem(R.id.clear);
        // Cancel leaves the built-in tune untouched.
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(173, grid.listScore.size());
        shadowOf(activity).clickMenuItem(R.id.clear);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", notes());
        // OK also takes the position back to the start and saves the empty score.
        assertEquals(0, activity.lPast);
        assertEquals("[]", Utility.getPref(app, "score", ""));
    }

    @Test
    public void exportWritesTheScoreToDownloads() throws IOException {
        storageReady();
        start(0, 60);
        // The title preference, set before the dialog opens, names the file: "tune" gives
        // tune.orgel.
        Utility.setPref(app, "title", "tune");
        shadowOf(activity).clickMenuItem(R.id.export);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[{\"lTick\":0,\"iPitch\":60}]", new String(Files.readAllBytes(new File(downloads, "tune.orgel").toPath()), "UTF-8"));
        assertEquals(activity.getString(R.string.msgExport), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportRefusesAnEmptyNameAnExistingFileAndUnwritableStorage() throws IOException {
        storageReady();
        start(0, 60);
        // Each case pairs a title with the name of the string resource expected as the toast: a
        // blank name, a file already there, and unmounted storage.
        String[][] cases = {{" ", "msgFileName"}, {"old", "msgFileExists"}, {"new", "msgNoExternalStorageWritable"}};
        write("old.orgel", "[]");
        for (String[] c : cases) {
            if (c[0].equals("new")) {
                // Storage is unmounted only for the last case, so the first two are refused for
                // their names alone.
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            }
            Utility.setPref(app, "title", c[0]);
            shadowOf(activity).clickMenuItem(R.id.export);
            clickButton(DialogInterface.BUTTON_POSITIVE);
            // The message is looked up by resource name so one loop covers all three cases.
            assertEquals(activity.getString(activity.getResources().getIdentifier(c[1], "string", activity.getPackageName())), ShadowToast.getTextOfLatestToast());
        }
        // A refused export must leave the existing file as it was and create no new one.
        assertEquals("[]", new String(Files.readAllBytes(new File(downloads, "old.orgel").toPath()), "UTF-8"));
        assertFalse(new File(downloads, "new.orgel").exists());
    }

    @Test
    public void importReplacesTheScoreWithThePickedFile() throws IOException {
        storageReady();
        restart();
        write("a.orgel", "[{\"lTick\":0,\"iPitch\":72}]");
        shadowOf(activity).clickMenuItem(R.id.import_);
        // Position 0 picks the first file in the list, here the only one.
        dialog().getListView().performItemClick(null, 0, 0);
        assertEquals("0:72", notes());
        restart();
        assertEquals("0:72", notes());
    }

    @Test
    public void importRefusesNoFileAndAFileThatIsNoScore() throws IOException {
        storageReady();
        start(0, 60);
        shadowOf(activity).clickMenuItem(R.id.import_);
        // With no .orgel file in downloads import shows a toast and opens no dialog.
        assertEquals(activity.getString(R.string.msgFileNothing), ShadowToast.getTextOfLatestToast());
        // A JSON object rather than an array is not accepted as a score.
        write("bad.orgel", "{}");
        shadowOf(activity).clickMenuItem(R.id.import_);
        dialog().getListView().performItemClick(null, 0, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.msgFaile)));
        // A failed import leaves the current score in place.
        assertEquals("0:60", notes());
    }

    @Test
    public void sampleOpensTheUrl() {
        start();
        shadowOf(activity).clickMenuItem(R.id.sample);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.url), intent.getDataString());
    }

    @Test
    public void editsAreThereOnTheNextStart() {
        restart();
        tap(7, 1);
        String edited = notes();
        restart();
        // The built-in 173 notes plus the one tapped, reloaded in the same order.
        assertEquals(174, grid.listScore.size());
        assertEquals(edited, notes());
    }

    @Test
    public void pauseStopsPlayAndResumeGoesOn() throws InterruptedException {
        restart();
        activity.findViewById(R.id.play).performClick();
        waitFor(() -> activity.lPast >= 50);
        // Pausing the activity must halt the timer, and resuming must restart it from the same
        // position.
        controller.pause();
        long position = activity.lPast;
        runUntil(() -> false, 50);
        assertEquals(position, activity.lPast);
        controller.resume();
        waitFor(() -> activity.lPast > position);
        activity.findViewById(R.id.stop).performClick();
    }

    @Test
    public void permissionIsAskedAndItsAnswerOpensTheDialogOrShowsAToast() {
        // Storage is mounted but the permission is not granted, so export has to ask first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start(0, 60);
        shadowOf(activity).clickMenuItem(R.id.export);
        assertEquals(activity.getString(R.string.msgPermissionStrage), ShadowToast.getTextOfLatestToast());
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // No dialog may open before the permission answer.
        assertNull(ShadowDialog.getLatestDialog());
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting opens the export dialog.
        assertTrue(dialog().isShowing());
        int toasts = ShadowToast.shownToastCount();
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // Denying shows exactly one toast and nothing else.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }
}
