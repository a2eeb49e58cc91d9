package brabenia.wherami.common.scanner;

import android.os.Handler;

/**
 * The screen that receives the decoder's results (R.id.decode_succeeded with the text as obj, or
 * R.id.decode_failed) through its handler.
 */
public interface OnGetHandlerListener {
	Handler getHandler();
}
