/*
 * Callback that FutureListenable calls with itself and the value once it is set.
 */
package brabenia.wherami.dataapi.utils;

public interface FutureObserver<T> {
	public void update(FutureListenable o, T data);
}
