/*
 * Checks that HCAdvertisementViewer draws an image file scaled to the view's width. The test
 * writes a 200x100 PNG (red left half, blue right half) to the cache directory and hands the
 * viewer a FileBitmapLoader for that path. It then measures and lays out the viewer at 100x100 and
 * redraws it into an offscreen bitmap until the image shows. Finally it checks one pixel in each
 * half of the image and one below it.
 */
package kelvin.bitmap_loader;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import brabenia.wherami.common.application.BaseApplication;
import kelvin.bitmap_loader.loader.bitmap.FileBitmapLoader;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HCAdvertisementViewerTest {

    @Test
    public void showsAnImageFileFittedToItsWidth() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // 200x100: red left half, blue right half.
        Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        for (int x = 100; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                image.setPixel(x, y, Color.BLUE);
            }
        }
        File file = new File(context.getCacheDir(), "ad.png");
        FileOutputStream out = new FileOutputStream(file);
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        HCAdvertisementViewer viewer = new HCAdvertisementViewer(context);
        // 16 * 1024 * 1024 = 16,777,216 bytes, while the 200x100 ARGB_8888 image needs only 200 *
        // 100 * 4 = 80,000 bytes.
        viewer.setMaxAllowedMemory(16 * 1024 * 1024);
        viewer.setBitmap(new FileBitmapLoader(file.getPath()));
        viewer.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        viewer.layout(0, 0, 100, 100);

        // Fitted to the 100 px width, the image fills the top 50 px.
        Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // The loop does not assume the image is ready once setBitmap returns. It redraws every 20
        // ms until the blue half shows at (75, 25) or 5 s pass, and the assertions then judge the
        // last frame drawn.
        for (long end = System.currentTimeMillis() + 5000;
             screen.getPixel(75, 25) != Color.BLUE && System.currentTimeMillis() < end; ) {
            screen.eraseColor(Color.TRANSPARENT);
            viewer.draw(new Canvas(screen));
            Thread.sleep(20);
        }
        // The scale is 100 / 200 = 0.5, so view x 25 reads source x 50 (red) and view x 75 reads
        // source x 150 (blue). The drawn height is 100 * 0.5 = 50, so y 75 lies below the image
        // and stays transparent.
        assertEquals(Color.RED, screen.getPixel(25, 25));
        assertEquals(Color.BLUE, screen.getPixel(75, 25));
        assertEquals(Color.TRANSPARENT, screen.getPixel(50, 75));
        viewer.release();
    }
}
