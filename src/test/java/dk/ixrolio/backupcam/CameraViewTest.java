/*
 * Checks CameraView's drawing of one frame in a 200x300 view. The 40x30 frame is scaled by 5 to
 * 200x150 and centred at y 75 to 225, leaving black bars above and below. The test then locates
 * the frame's red corner through MainActivityTest.redCorner after each mirror and rotate setting.
 */
package dk.ixrolio.backupcam;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class CameraViewTest {

    @Test
    public void frameIsFittedCentredAndTurnedOrMirroredAroundTheCentre() {
        // A 40x30 green frame with a red top-left corner, in a tall 200x300 view: 200x150 at y 75.
        Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GREEN);
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) frame.setPixel(x, y, Color.RED);
        }
        CameraView view = new CameraView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 200, 300);
        view.setBitmap(frame);
        Bitmap drawn = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        // y 70 lies in the top bar (0–75) and y 80 inside the picture; likewise y 220 and y 230
        // lie on either side of the picture's bottom edge at 225.
        assertEquals(Color.BLACK, drawn.getPixel(100, 70));
        assertEquals(Color.GREEN, drawn.getPixel(100, 80));
        assertEquals(Color.GREEN, drawn.getPixel(100, 220));
        assertEquals(Color.BLACK, drawn.getPixel(100, 230));
        assertEquals("top-left", MainActivityTest.redCorner(view));

        // Mirroring swaps left and right, and turning by 180 degrees swaps both axes. So mirror
        // plus turn gives bottom-left, and the turn alone gives bottom-right.
        view.setMirror(true);
        assertEquals("top-right", MainActivityTest.redCorner(view));
        view.setRotate180(true);
        assertEquals("bottom-left", MainActivityTest.redCorner(view));
        view.setMirror(false);
        assertEquals("bottom-right", MainActivityTest.redCorner(view));
    }
}
