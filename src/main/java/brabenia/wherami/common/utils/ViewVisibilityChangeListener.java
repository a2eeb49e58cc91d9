/*
 * Watches one view's visibility while it is attached and reports each change to a listener as an
 * old and a new VisibleState. Attaching registers a pre-draw callback that maps the view's
 * visibility and calls the listener only when the mapped state differs from the last one.
 * Detaching reports REMOVED and unregisters the callback. The view and the listener are held
 * through weak references, so either can be collected, after which the callbacks skip them.
 */
package brabenia.wherami.common.utils;

import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ViewVisibilityChangeListener implements
		View.OnAttachStateChangeListener {
	private final static String TAG =
			"ViewVisibilityMonitor";
	private ViewTreeObserver.OnPreDrawListener onPreDrawListener;
	private VisibleState oldVisibility;
	private VisibleState currVisibility;
	private WeakReference<View> viewRef;
	private WeakReference<OnVisibilityChangeListener> listenerRef;
	private boolean isOnViewHierarchy;
	@SuppressWarnings("unused")
	private boolean isCurWinDisplaying;

	private VisibleState getVisibleStateFromViewVisibility(int viewVisibility) {
		switch (viewVisibility) {
			case View.VISIBLE:
				return VisibleState.ADDED_VISIBLE;
			case View.INVISIBLE:
				return VisibleState.ADDED_INVISIBLE;
			case View.GONE:
				return VisibleState.ADDED_GONE;
		}

		// Any value other than VISIBLE, INVISIBLE or GONE maps to REMOVED.
		return VisibleState.REMOVED;
	}

	public interface OnVisibilityChangeListener {
		void stateChange(VisibleState oldState, VisibleState newState);
	} 

	public enum VisibleState{
		REMOVED, ADDED_VISIBLE, ADDED_INVISIBLE, ADDED_GONE
	}
	
	public ViewVisibilityChangeListener(
			OnVisibilityChangeListener onGlobalVisibilityChangeListener) {
		this.listenerRef = new WeakReference<OnVisibilityChangeListener>(
				onGlobalVisibilityChangeListener); 
		this.onPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				View curView = viewRef.get();
				// Every exit returns true, so the pending draw always proceeds; the callback only
				// observes.
				if (curView == null) {
					return true;
				}

				OnVisibilityChangeListener listenerObj = listenerRef
						.get();
				if (!isOnViewHierarchy) {
					return true;
				}

				VisibleState newVisibility = getVisibleStateFromViewVisibility(curView
						.getVisibility());
				// currVisibility starts as null, so the first pre-draw after the first attach
				// always reports, with null as the old state.
				if (newVisibility == currVisibility) {
					return true;
				}

				oldVisibility = currVisibility;
				currVisibility = newVisibility;

				switch (currVisibility) {
					case ADDED_VISIBLE:
						Log.e(TAG, "VISIBLE");
						if (listenerObj != null) {
							listenerObj.stateChange(oldVisibility, currVisibility);
						}
						break;
					case ADDED_INVISIBLE:
						Log.e(TAG, "INVISIBLE");
						if (listenerObj != null) {
							listenerObj.stateChange(oldVisibility, currVisibility);
						}
						break;
					case ADDED_GONE:
						Log.e(TAG, "GONE");
						if (listenerObj != null) {
							listenerObj.stateChange(oldVisibility, currVisibility);
						}
						break;
				}
				return true;
			}
		};
	}

	@Override
	public void onViewAttachedToWindow(View v) {
		// Only the first attached view is kept; later attach calls still register the pre-draw
		// callback, but it keeps reading that first view.
		if (viewRef == null) {
			viewRef = new WeakReference<View>(v);
		}

		isOnViewHierarchy = true;
		v.getViewTreeObserver().addOnPreDrawListener(onPreDrawListener);
	}

	@Override
	public void onViewDetachedFromWindow(View detachedView) {
		Log.e(TAG, "Removed");
		isOnViewHierarchy = false;
		oldVisibility = currVisibility;
		// Recording REMOVED here means a later re-attach reports a change from REMOVED on its
		// first pre-draw.
		currVisibility = VisibleState.REMOVED;
		OnVisibilityChangeListener listener = listenerRef
				.get();
		if (listener != null) {
			listener.stateChange(oldVisibility, currVisibility);
		}
		detachedView.getViewTreeObserver()
				.removeOnPreDrawListener(onPreDrawListener);
	}

}
