/*
 * Process-wide cache of facility lists keyed by area id, filled on demand by RequestFacade for the
 * current site. loadFacilities answers at once from the cache when it can. Otherwise it queues the
 * listener, and a single request per area delivers its result to every queued listener and stores
 * that result. The facilities map also serves as the lock for both maps.
 */
package brabenia.wherami.uncategorized;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import brabenia.wherami.application.WheramiApplication;
import brabenia.wherami.common.request.RequestFacade;
import brabenia.wherami.common.request.RequestListener;
import brabenia.wherami.dataapi.db.table.server.Facility;

public class MapDataCache {

    /**
     * Eagerly created singleton; the private constructor leaves getInstance as the only way in.
     */
    private static MapDataCache instance = new MapDataCache();

    private HashMap<Integer, List<Facility>> facilities;
    private HashMap<Integer, List<RequestListener<List<Facility>>>> facilitiesWaitingList;

    private MapDataCache() {
        facilities = new HashMap<Integer, List<Facility>>();
        facilitiesWaitingList = new HashMap<Integer, List<RequestListener<List<Facility>>>>();
    }

    public static MapDataCache getInstance() {
        return instance;
    }

    /**
     * On a cache hit the listener runs on the caller's thread; otherwise it runs on the request's
     * callback thread. In both cases it runs while the lock is held.
     */
    public void loadFacilities(final int areaId, RequestListener<List<Facility>> listener) {
        synchronized (facilities) {
            List<Facility> list = facilities.get(areaId);
            if (list != null) {
                listener.onResult(list, null);
                return;
            }

            // Only the first caller for an area starts a request; later callers wait for its result
            List<RequestListener<List<Facility>>> listeners = facilitiesWaitingList.get(areaId);
            if (listeners == null) {
                listeners = new ArrayList<RequestListener<List<Facility>>>();
                facilitiesWaitingList.put(areaId, listeners);
                listeners.add(listener);

                RequestFacade.getFacilitiesByAreaId(WheramiApplication.getCurrentSite(), areaId, new RequestListener<List<Facility>>() {
                    @Override
                    public void onResult(List<Facility> facilityList, Exception error) {
                        synchronized (facilities) {
                            // The result is stored before any listener runs. The waiting entry is
                            // removed only after every queued listener has been called.
                            facilities.put(areaId, facilityList);
                            List<RequestListener<List<Facility>>> waitingListeners = facilitiesWaitingList.get(areaId);
                            for (RequestListener<List<Facility>> l : waitingListeners) {
                                l.onResult(facilityList, error);
                            }

                            facilitiesWaitingList.remove(areaId);

                        }
                    }
                });
            } else {
                // A request for this area is already in flight, so the listener just joins its
                // queue.
                listeners.add(listener);
            }
        }
    }
}
