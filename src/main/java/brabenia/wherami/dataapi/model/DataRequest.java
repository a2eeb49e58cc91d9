/*
 * Callback contract: an implementation receives one result of type T through onResult.
 */
package brabenia.wherami.dataapi.model;

public interface DataRequest<T> {
	public void onResult(T t);
}
