/*
 * Tests that the scanner screen reads QR codes from camera preview frames it is given. The test
 * calls the fake surface's callbacks itself so the activity opens its camera. It then reads the
 * camera out of the activity's private fields and passes frames built by frame straight to the
 * preview callback. After each frame, waitForStart runs the main looper until the activity starts
 * another screen or time runs out. A grey frame must start nothing. A frame with a QR link must
 * open RedirectActivity with that link and a "from" extra of 11, and the scanner must then finish.
 */
package brabenia.wherami.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import brabenia.wherami.application.WheramiApplication;
import brabenia.wherami.common.scanner.CameraManager;
import wherami.oceanterminal.R;

/** The QR scanner of the older program; Robolectric's camera shadow hands it preview frames. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WheramiApplication.class)
public class ScannerActivityTest {

    /** A preview frame (NV21) of the given size: grey, or with a QR code of the text in the middle. */
    static byte[] frame(int width, int height, String text) throws Exception {
        // An NV21 buffer is a full luma plane followed by chroma at half its size, so 640x480
        // gives 307200 + 153600 = 460800 bytes.
        byte[] data = new byte[width * height * 3 / 2];
        // The value 128 makes the luma plane mid grey and the chroma neutral. Grey is also the
        // background that stays around the code.
        Arrays.fill(data, (byte) 128);
        if (text != null) {
            // The code's side is half the shorter edge, so 640x480 gives a side of 240.
            int side = Math.min(width, height) / 2;
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            // These offsets centre the code. For 640x480 with side 240, left is (640-240)/2 = 200
            // and top is (480-240)/2 = 120.
            int left = (width - side) / 2, top = (height - side) / 2;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    // Only the luma plane is written, one byte per pixel, so the chroma bytes stay
                    // at 128. Dark modules become 0 and light ones 255.
                    data[(top + y) * width + left + x] = qr.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        return data;
    }

    private static Intent waitForStart(ScannerActivity activity) throws Exception {
        // Each of up to 200 rounds runs the pending main-looper tasks and then checks for a
        // started screen. The 10 ms sleep gives other threads time to post their results. If
        // nothing starts in that time, the method returns null.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void aFrameWithoutACodeAsksForAnotherAndAQrLinkOpensTheRedirectScreen() throws Exception {
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        SurfaceView preview = (SurfaceView) activity.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake holder does not create its surface by itself. Calling every registered callback
        // here is what makes the activity open the camera and start the preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The manager and its camera sit in private fields, so reflection is the only way to reach
        // the shadow camera.
        CameraManager cameraManager = ReflectionHelpers.getField(activity, "cameraManager");
        Camera camera = ReflectionHelpers.getField(cameraManager, "camera");
        ShadowCamera shadowCamera = shadowOf(camera);
        assertTrue(shadowCamera.isPreviewing());
        // The frames are built at the camera's own preview size, so their width and height match
        // what the decoder expects for a preview buffer.
        Camera.Size size = camera.getParameters().getPreviewSize();

        shadowCamera.invokePreviewCallback(frame(size.width, size.height, null));
        // For a frame with no code, nothing must start within the polling window.
        assertNull(waitForStart(activity));

        String link = "https://shareproxy.example/share/1/?action=shareFacility&facilityId=7";
        shadowCamera.invokePreviewCallback(frame(size.width, size.height, link));
        Intent next = waitForStart(activity);
        assertEquals(RedirectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(link, next.getDataString());
        // The redirect screen gets 11 as its "from" extra. The -1 default shows when the extra is
        // missing.
        assertEquals(11, next.getIntExtra("from", -1));
        assertTrue(activity.isFinishing());
    }
}
