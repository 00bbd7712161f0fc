package asia.remix.orgelfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private GridView grid;

    @Before
    public void setUp() {
        Start.addWindUpSound();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        grid = activity.findViewById(R.id.gridView);
    }

    private void draw() {
        grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void startShowsTheBuiltInTuneAndTheSubtitle() {
        assertEquals(173, grid.listScore.size());
        draw();
        String subtitle = activity.getSupportActionBar().getSubtitle().toString();
        assertTrue(subtitle, subtitle.startsWith(activity.getString(R.string.copyright)) && subtitle.endsWith("     1/0"));
    }
}
