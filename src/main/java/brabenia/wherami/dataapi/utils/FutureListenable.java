/*
 * A Future that also calls observers with the value. Observers added before setData are kept in
 * observerList and called inside setData while both this and observerList are locked. Observers
 * added afterwards are called at once and never stored.
 */
package brabenia.wherami.dataapi.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FutureListenable<T> extends Future<T> {
	
	// also used as the lock for adding and removing observers
	private List<FutureObserver> observerList = new ArrayList<FutureObserver>();
	
	// temporarily stores observers removed while the observer list is being iterated
	private List<FutureObserver> pendingRemoveList = new ArrayList<FutureObserver>();
	
	private boolean iterating = false;
	
	
	@SuppressWarnings("unchecked")
	public void addObserver(FutureObserver<T> observer) {
		synchronized(observerList){
			if(hasData) {
				observer.update(this, data);
			} else {
				observerList.add(observer);
			}
		}
	}
	
	public void removeObserver(FutureObserver<T> observer) {
		synchronized(observerList){
			// A removal made from inside an update callback runs on the thread already holding
			// this reentrant lock. It is queued until the loop ends instead of changing the list
			// mid-iteration.
			if(iterating){
				pendingRemoveList.add(observer);
			}else{
				observerList.remove(observer);
			}
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public synchronized void setData(T data) {
		if(hasData) throw new IllegalStateException();
		
		synchronized (observerList) {
			this.data = data;
			hasData = true;
			if(observerList.size()>0){
				iterating = true;
				for(FutureObserver o: observerList){
					o.update(this, data);
				}
				iterating = false;
				
				// remove the one in pendingRemoveList
				if(pendingRemoveList.size()>0){
					for(Iterator<FutureObserver> itor = pendingRemoveList.iterator(); itor.hasNext();){
						FutureObserver element = itor.next();
						observerList.remove(element);
						itor.remove();
					}
				}
			}
		}
		
		// Threads waiting in getData wake only after every observer has run.
		notifyAll();
	}
	
}
