/*
 * Checks DipRects at xhdpi, where one dip is two pixels, so every dip value is half its pixel
 * value.
 */
package unnamed;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class DipRectsTest {

    @Test
    public void keepsPixelRectsAndTheirDipTwins() {
        DipRects rects = new DipRects(RuntimeEnvironment.getApplication(), 1f);
        rects.setSize(200, 100);
        // The last two arguments act as width and height: 10+100 and 20+50 give the raw right and
        // bottom.
        rects.setBounds(10, 20, 100, 50);
        // Padding takes the same form: 4+16 gives 20 and 8+2 gives 10.
        rects.setPadding(4, 8, 16, 2);
        rects.setMargin(2, 2, 6, 6);

        assertEquals(new Rect(0, 0, 100, 50), rects.getSizeDp());
        assertEquals(new Rect(10, 20, 110, 70), rects.getRawBounds());
        assertEquals(new Rect(5, 10, 55, 35), rects.getBoundsDp());
        assertEquals(new Rect(4, 8, 20, 10), rects.getRawPadding());
        assertEquals(new Rect(2, 4, 10, 5), rects.getPaddingDp());
        // The margin 2, 2, 6, 6 becomes 2, 2, 8, 8 in pixels, which halves to 1, 1, 4, 4.
        assertEquals(new Rect(1, 1, 4, 4), rects.getMarginDp());
    }
}
