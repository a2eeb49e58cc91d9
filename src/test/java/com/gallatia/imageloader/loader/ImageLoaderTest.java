/*
 * Exercises the ImageLoader singleton with PNGs written into the app's cache dir. Remote URLs are
 * served through OnGetRemoteImageListener, which returns a local file in place of a download.
 * Observer records every bitmap it receives and opens its latch on the first, and await then
 * checks that exactly one arrived within 10 s. The listener lives on the shared singleton, so
 * tearDown clears it after every test.
 */
package com.gallatia.imageloader.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.gallatia.imageloader.loader.data.BitmapInfo;
import com.gallatia.imageloader.loader.data.GetBitmapObserver;
import com.gallatia.imageloader.loader.data.GetURL;
import com.gallatia.imageloader.loader.data.LocalPath;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import brabenia.wherami.common.application.BaseApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class ImageLoaderTest {

    /** Records what it is told and counts down once. */
    static class Observer implements GetBitmapObserver {
        /**
         * With a count of one, later calls still append to bitmaps without touching the latch, so
         * await's size check catches a second delivery that came before it.
         */
        final CountDownLatch told = new CountDownLatch(1);
        final List<Bitmap> bitmaps = new ArrayList<Bitmap>();

        @Override
        public void onGetBitmap(Bitmap bitmap) {
            bitmaps.add(bitmap);
            told.countDown();
        }

        Bitmap await() throws InterruptedException {
            assertTrue("observer was not told", told.await(10, TimeUnit.SECONDS));
            assertEquals(1, bitmaps.size());
            return bitmaps.get(0);
        }
    }

    /**
     * Writes a blank ARGB_8888 PNG of the given size, so each test knows the dimensions the loader
     * should decode.
     */
    private static File imageFile(String name, int width, int height) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    @After
    public void tearDown() {
        ImageLoader.getInstance().setOnGetRemoteImageListener(null);
    }

    @Test
    public void loadsALocalFileAndThenServesItFromTheCache() throws Exception {
        File file = imageFile("local.png", 40, 20);
        Observer first = new Observer();
        ImageLoader.getInstance().loadImage(first, new BitmapInfo(new LocalPath(file.getPath()), null, null));
        Bitmap bitmap = first.await();
        assertEquals(40, bitmap.getWidth());
        assertEquals(20, bitmap.getHeight());

        // An equal key, even with the file gone, is answered from the cache at once.
        assertTrue(file.delete());
        Observer second = new Observer();
        ImageLoader.getInstance().loadImage(second, new BitmapInfo(new LocalPath(file.getPath()), null, null));
        // Read without await: the test expects loadImage to answer a cached key before it returns,
        // with the very same Bitmap instance.
        assertSame(bitmap, second.bitmaps.get(0));
    }

    @Test
    public void scalesALocalFileToFitTheWantedSize() throws Exception {
        File file = imageFile("scaled.png", 40, 20);
        Observer observer = new Observer();
        // FIT into 10×10 keeps the 2:1 shape. 40×20 scaled by min(10/40, 10/20) = 0.25 gives 10×5.
        ImageLoader.getInstance().loadImage(observer,
                new BitmapInfo(new LocalPath(file.getPath()), 10, 10, ScaleMethod.FIT));
        Bitmap bitmap = observer.await();
        assertEquals(10, bitmap.getWidth());
        assertEquals(5, bitmap.getHeight());
    }

    @Test
    public void tellsNullWhenThereIsNoSuchImage() throws Exception {
        Observer observer = new Observer();
        ImageLoader.getInstance().loadImage(observer, new BitmapInfo(new LocalPath("/no/such/image.png"), null, null));
        // A missing file still reaches the observer, as null, rather than leaving it waiting.
        assertNull(observer.await());
    }

    @Test
    public void everyObserverWaitingOnOneImageIsToldFromOneLoad() throws Exception {
        final File file = imageFile("remote.png", 8, 8);
        final AtomicInteger loads = new AtomicInteger();
        final CountDownLatch allWaiting = new CountDownLatch(1);
        ImageLoader.getInstance().setOnGetRemoteImageListener(new ImageLoader.OnGetRemoteImageListener() {
            @Override
            public File onGetRemoteImage(BitmapInfo bitmapInfo) throws IOException {
                loads.incrementAndGet();
                try {
                    // The listener blocks until all three requests are in, so they all overlap one
                    // pending load.
                    allWaiting.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The interrupt is wrapped because onGetRemoteImage may only throw
                    // IOException.
                    throw new IOException(e);
                }
                return file;
            }
        });
        Observer[] observers = {new Observer(), new Observer(), new Observer()};
        for (Observer observer : observers) {
            ImageLoader.getInstance().loadImage(observer, new BitmapInfo(new GetURL("https://images.test/a.png", null), null, null));
        }
        allWaiting.countDown();
        Bitmap bitmap = observers[0].await();
        for (Observer observer : observers) {
            assertSame(bitmap, observer.await());
        }
        // One call to the listener for three equal keys shows the observers were joined onto a
        // single load.
        assertEquals(1, loads.get());
    }

    @Test
    public void anObserverThatAsksForAnotherImageIsNotToldTheEarlierOneLater() throws Exception {
        final File first = imageFile("first.png", 8, 8);
        final CountDownLatch release = new CountDownLatch(1);
        ImageLoader.getInstance().setOnGetRemoteImageListener(new ImageLoader.OnGetRemoteImageListener() {
            @Override
            public File onGetRemoteImage(BitmapInfo bitmapInfo) throws IOException {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return first;
            }
        });
        File second = imageFile("second.png", 30, 10);
        // Loading second.png first puts it in the cache, so the later request for it is answered
        // at once.
        Observer cached = new Observer();
        ImageLoader.getInstance().loadImage(cached, new BitmapInfo(new LocalPath(second.getPath()), null, null));
        cached.await();

        // The view asks for the remote image, then for the cached one before the first arrives.
        Observer view = new Observer();
        Observer other = new Observer();
        BitmapInfo remote = new BitmapInfo(new GetURL("https://images.test/first.png", null), null, null);
        ImageLoader.getInstance().loadImage(view, remote);
        ImageLoader.getInstance().loadImage(other, remote);
        // The view switches to the cached image while the remote load is still blocked on release.
        ImageLoader.getInstance().loadImage(view, new BitmapInfo(new LocalPath(second.getPath()), null, null));
        release.countDown();
        // other is told by the same remote load, so its delivery shows that load has run its
        // callbacks.
        other.await();
        // Taking the singleton's monitor waits out any thread still holding it.
        synchronized (ImageLoader.getInstance()) {
            // the remote load has told all its observers
        }
        // The view must hold only the 30-wide cached bitmap and not the 8-wide remote one.
        assertEquals(1, view.bitmaps.size());
        assertEquals(30, view.bitmaps.get(0).getWidth());
    }
}
