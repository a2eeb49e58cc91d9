/*
 * Holds one value that can be set once; a second setData throws, and getData blocks until setData
 * stores it and calls notifyAll.
 */
package brabenia.wherami.dataapi.utils;

public class Future<T> {
	protected T data;
	protected volatile boolean hasData = false;
	
	public synchronized void setData(T data) {
		if(hasData) throw new IllegalStateException();
		this.data = data;
		hasData = true;
		notifyAll();
	}
	
	public synchronized T getData() throws InterruptedException {
		while(!hasData) wait();
		return data;
	}
	
	public boolean hasData() {
		return hasData;
	}
}
