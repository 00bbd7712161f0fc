/*
 * Builds MainActivity once with native graphics, renders its whole window into a bitmap, saves
 * that as a PNG and prints the action bar's title and subtitle. addWindUpSound is also called
 * before every activity start in MainActivityTest, since each start needs the wind-up sound
 * registered first.
 */
package asia.remix.orgelfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the phone would, under Robolectric: `mvn -B test -Dtest=Start`. The host's part
 * is done here: the wind-up sound is made known to the media player, and the window is drawn once
 * into target/screen.png, since Robolectric draws no frame by itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** Without this, MediaPlayer.create returns null for raw/neji under Robolectric. */
    static void addWindUpSound() {
        // The key must equal the android.resource URI the app opens for R.raw.neji;
        // MediaInfo(1000, 0) gives the sound a 1000 ms length and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://asia.remix.orgelfree/" + R.raw.neji),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void start() throws Exception {
        addWindUpSound();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();
        // setup has already laid out the window, so it has a real size here.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // The grid's first draw sets the subtitle; the second shows it in the toolbar.
        window.draw(new Canvas(bitmap));
        // Runs the work posted during the first draw, which updates the subtitle.
        shadowOf(getMainLooper()).idle();
        window.draw(new Canvas(bitmap));
        // The target folder must already exist, since FileOutputStream does not create folders.
        try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Lets a run from the command line show the title and subtitle without opening the image.
        System.out.println(activity.getSupportActionBar().getTitle() + " / " + activity.getSupportActionBar().getSubtitle());
    }
}
