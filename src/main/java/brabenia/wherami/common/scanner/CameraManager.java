package brabenia.wherami.common.scanner;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import brabenia.wherami.common.R;

/**
 * Runs the back camera's preview and decodes QR codes from single preview frames (zxing), one
 * frame per requestPreviewFrame(). Each result goes to the listener's handler as
 * R.id.decode_succeeded (obj: the text) or R.id.decode_failed.
 */
public class CameraManager {
	private final OnGetHandlerListener listener;
	private final ScanningArea scanningArea;
	private final MultiFormatReader reader = new MultiFormatReader();
	private Camera camera;

	public CameraManager(OnGetHandlerListener listener, ScanningArea scanningArea) {
		this.listener = listener;
		this.scanningArea = scanningArea;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
		reader.setHints(hints);
	}

	/**
	 * The square the decoder reads, centred, with a side of 5/8 of the shorter side: the same
	 * share of the preview frame as of the cover drawn over it.
	 */
	static Rect getFramingRect(int width, int height) {
		int side = Math.min(width, height) * 5 / 8;
		int left = (width - side) / 2, top = (height - side) / 2;
		return new Rect(left, top, left + side, top + side);
	}

	public synchronized void startPreview(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("No camera");
			}
		}
		camera.setPreviewDisplay(holder);
		camera.startPreview();
		scanningArea.invalidate();
		requestPreviewFrame();
	}

	public synchronized void stopPreview() {
		if (camera != null) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** Decodes the next preview frame. */
	public synchronized void requestPreviewFrame() {
		if (camera != null) {
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(final byte[] data, Camera c) {
					final Camera.Size size = c.getParameters().getPreviewSize();
					final int width = size.width, height = size.height;
					new Thread(new Runnable() {
						@Override
						public void run() {
							decode(data, width, height);
						}
					}).start();
				}
			});
		}
	}

	private void decode(byte[] data, int width, int height) {
		Rect frame = getFramingRect(width, height);
		String text = null;
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
					frame.left, frame.top, frame.width(), frame.height(), false);
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			text = result.getText();
		} catch (ReaderException e) {
			// no code in this frame
		} finally {
			reader.reset();
		}
		Handler handler = listener.getHandler();
		if (handler != null) {
			if (text != null) {
				handler.obtainMessage(R.id.decode_succeeded, text).sendToTarget();
			} else {
				handler.obtainMessage(R.id.decode_failed).sendToTarget();
			}
		}
	}
}
