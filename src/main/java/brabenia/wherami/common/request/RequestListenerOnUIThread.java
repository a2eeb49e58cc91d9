/*
 * Wraps RequestListener so that an onResult call from a worker thread is re-posted to the main
 * looper, where subclasses receive it in onResultInUI.
 */
package brabenia.wherami.common.request;

import android.os.Handler;
import android.os.Looper;

public abstract class RequestListenerOnUIThread<T> implements
		RequestListener<T> {
	/**
	 * Bound to the main looper at construction, whatever thread creates the listener.
	 */
	private Handler handler;
	
	public RequestListenerOnUIThread() {
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onResult(final T t, final Exception e) {
		postRequestResult(t, e);
	
	}
	private void postRequestResult(final T t, final Exception e) {
	  handler.post(new Runnable() {

			@Override
			public void run() {
				onResultInUI(t, e);
			}
		});
	}
	
	/**
	 * Called in UI thread.
	 * @param t
	 * @param e
	 */
	public abstract void onResultInUI(final T t, final Exception e);

}
