/*
 * Stand-in for PanoramaGL's PLView, the activity that draws a 360-degree panorama with OpenGL; no
 * registry here serves PanoramaGL. Nothing is drawn: the view keeps the current panorama (its
 * hotspots, its camera), loads the next one through a PLILoader off the UI thread and sends the
 * listener's events on the UI thread: begin loader, then (with a transition) begin and end
 * transition around the change, then complete loader, or error loader. In place of the GL
 * surface it shows one plain button per hotspot, named by its identifier; a tap sends
 * onDidClickHotspot and runs the hotspot's onClick command (PLCommandInterpreter).
 */
package com.tortelio;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tortelio.hotspots.PLIHotspot;
import com.tortelio.interpreters.PLCommandInterpreter;
import com.tortelio.ios.structs.CGPoint;
import com.tortelio.loaders.PLILoader;
import com.tortelio.structs.PLPosition;
import com.tortelio.transitions.PLITransition;

import java.util.ArrayList;
import java.util.List;

public class PLView extends Activity implements PLIView {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PLViewListener mListener;
    private Panorama mPanorama = new Panorama(new ArrayList<PLIHotspot>());
    private LinearLayout mHotspotViews;

    /** The current panorama; one without hotspots until a load completes. */
    public class Panorama {
        private final List<PLIHotspot> mHotspots;
        private final PLICamera mCamera = new Camera();

        Panorama(List<PLIHotspot> hotspots) {
            mHotspots = hotspots;
        }

        public int hotspotsLength() {
            return mHotspots.size();
        }

        public PLIHotspot getHotspot(int index) {
            return mHotspots.get(index);
        }

        public PLICamera getCamera() {
            return mCamera;
        }

        /** Nothing to turn: tells the listener where it was asked to look. */
        private class Camera implements PLICamera {
            @Override
            public void lookAt(float pitch, float yaw, boolean animated) {
                if (mListener != null) {
                    mListener.onDidLookAtCamera(PLView.this, Panorama.this, this, pitch, yaw, animated);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHotspotViews = new LinearLayout(this);
        mHotspotViews.setGravity(Gravity.CENTER);
        setContentView(onContentViewCreated(mHotspotViews));
    }

    /** Given the panorama's view; what it returns becomes the content view. */
    protected View onContentViewCreated(View plView) {
        return plView;
    }

    public void setListener(PLViewListener listener) {
        mListener = listener;
    }

    /** There are no sensors here, so no shake to reset the camera on. */
    public void setShakeResetEnabled(boolean enabled) {
    }

    public Panorama getPanorama() {
        return mPanorama;
    }

    public void load(PLILoader loader) {
        load(loader, false, null);
    }

    /** No images are kept, so clean has nothing to clear. */
    @Override
    public void load(final PLILoader loader, boolean clean, final PLITransition transition) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onDidBeginLoader(PLView.this, loader);
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<PLIHotspot> hotspots = null;
                String error = null;
                try {
                    hotspots = loader.loadHotspots();
                } catch (Exception e) {
                    error = e.toString();
                }
                final List<PLIHotspot> loaded = hotspots;
                final String failure = error;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoaded(loader, transition, loaded, failure);
                    }
                });
            }
        }, "PLView loader").start();
    }

    private void onLoaded(PLILoader loader, PLITransition transition, List<PLIHotspot> hotspots, String error) {
        if (hotspots == null) {
            if (mListener != null) {
                mListener.onDidErrorLoader(this, loader, error);
            }
            return;
        }
        if (transition != null && mListener != null) {
            mListener.onDidBeginTransition(this, transition);
        }
        mPanorama = new Panorama(hotspots);
        mHotspotViews.removeAllViews();
        for (final PLIHotspot hotspot : hotspots) {
            Button button = new Button(this);
            button.setText(String.valueOf(hotspot.getIdentifier()));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onHotspotTapped(hotspot, v);
                }
            });
            mHotspotViews.addView(button);
        }
        if (transition != null && mListener != null) {
            mListener.onDidEndTransition(this, transition);
        }
        if (mListener != null) {
            mListener.onDidCompleteLoader(this, loader);
        }
    }

    private void onHotspotTapped(PLIHotspot hotspot, View view) {
        if (mListener != null) {
            // The hotspot's direction on the unit sphere.
            double ath = Math.toRadians(hotspot.getAth());
            double atv = Math.toRadians(hotspot.getAtv());
            mListener.onDidClickHotspot(this, hotspot,
                    new CGPoint(view.getX() + view.getWidth() / 2f, view.getY() + view.getHeight() / 2f),
                    new PLPosition((float) (Math.cos(atv) * Math.sin(ath)), (float) Math.sin(atv),
                            (float) (Math.cos(atv) * Math.cos(ath))));
        }
        if (hotspot.getOnClick() != null) {
            new PLCommandInterpreter().interpret(this, hotspot.getOnClick());
        }
    }
}
