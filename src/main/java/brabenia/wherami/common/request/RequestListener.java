package brabenia.wherami.common.request;

/**
 * Receives the result of a request.
 * <p>
 * @see #onResult(Object, Exception)
 *
 * @param <T>
 */
public interface RequestListener<T> {
	/**request finished.
	 * @param result
	 * @param e caught exception.
	 */
	public void onResult(T result, Exception e);
	 
}
