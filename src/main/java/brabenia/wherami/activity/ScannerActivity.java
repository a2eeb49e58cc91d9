/*
 * Shows a camera preview and scans it for a link, then opens RedirectActivity with the decoded
 * text as the intent data and FROM_SCANNER in "from". The camera starts only once a preview
 * surface exists, tracked by hasSurface, which the SurfaceHolder callbacks set. onResume starts
 * the preview directly when it is true; otherwise it registers this activity as callback so
 * surfaceCreated starts it. The handler, handed out through getHandler, receives decode results,
 * and a failure asks CameraManager for another preview frame, so scanning goes on until one
 * succeeds.
 */
package brabenia.wherami.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import brabenia.wherami.common.scanner.CameraManager;
import brabenia.wherami.common.scanner.OnGetHandlerListener;
import brabenia.wherami.common.scanner.ScanningArea;
import brabenia.wherami.utils.ConstantValue;

import wherami.oceanterminal.R;

public class ScannerActivity extends Activity implements SurfaceHolder.Callback, OnGetHandlerListener {
	private boolean hasSurface;
	private Handler handler;
	private CameraManager cameraManager;

	@Override
	public Handler getHandler() {
		return handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.scanner_activity);

		hasSurface = false;
		// msg.obj is taken as the decoded String. Finishing here drops the scanner, and
		// RedirectActivity reopens it if the link can't be parsed.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == brabenia.mapviewapi.R.id.decode_succeeded) {
					Intent intent = new Intent(ScannerActivity.this, RedirectActivity.class);
					intent.setData(Uri.parse((String) msg.obj));
					// FROM_SCANNER tells RedirectActivity the link came from this scanner
					intent.putExtra("from", ConstantValue.FROM_SCANNER);
					finish();
					startActivity(intent);
				} else if (msg.what == brabenia.mapviewapi.R.id.decode_failed) {
					cameraManager.requestPreviewFrame();
				}
			}
		};

		ScanningArea scanningArea = (ScanningArea)findViewById(R.id.cover_view);
		cameraManager = new CameraManager(this,scanningArea);
		scanningArea.setCameraManager(cameraManager);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			try {
				// An exception while starting the preview is swallowed, leaving the screen without
				// a preview.
				cameraManager.startPreview(surfaceHolder);
			} catch (Exception e) {
				return;
			}
		} else {
			surfaceHolder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		cameraManager.stopPreview();
		// The callback is removed only while no surface was created yet, the state in which
		// onResume added it.
		if (!hasSurface) {
			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		try {
			cameraManager.startPreview(holder);
		} catch (Exception e) {
			return;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
}
