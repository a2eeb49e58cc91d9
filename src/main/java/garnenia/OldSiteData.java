/*
 * Loads one site's data lazily from DBFacade.get(siteKey) and hands it to callers through
 * DataRequest callbacks. The data covers the site row, its buildings with sorted areas, an
 * id-to-image map, an id-to-type map, a parent-to-children type map and per-area facility lists.
 * Each request method answers at once on the caller's thread when the data is ready. Otherwise it
 * queues the callback under a lock and starts a loader thread unless a flag says one is running;
 * the loader publishes the result and drains the queue under that same lock. initLoading fills
 * site, buildings and areaIdToArea together, facility loading reuses the type map, and language
 * switches rewrite cached facilities under a read-write lock.
 */
package garnenia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import brabenia.wherami.dataapi.db.DBFacade;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.db.table.server.Img;
import brabenia.wherami.dataapi.db.table.server.Site;
import brabenia.wherami.dataapi.db.table.server.Type;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.language.NewLanchangeObserver;
import brabenia.wherami.dataapi.model.DataRequest;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.Future;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registers itself as a language observer in the constructor, so cached facility lists follow
 * later language switches.
 */
public class OldSiteData implements NewLanchangeObserver{

    /**
     * site, buildings and areaIdToArea stay null until initLoading publishes them together. The
     * request methods read them without the lock once the volatile inited is true.
     */
    private volatile Site site;
    private volatile List<Building> buildings;
    private volatile HashMap<Integer, Area> areaIdToArea;
    /**
     * Null means not yet loaded; requestImgIdToImg uses exactly this null check to decide between
     * answering and queueing.
     */
    private volatile HashMap<Integer, Img> imgIdToImg;
    private volatile HashMap<Integer, Type> typeIdToType;
    public final String siteKey;
    /**
     * onLanChanged holds the write lock while it rewrites cached facilities. A facility load holds
     * the read lock from reading the current language until its list is cached, so a switch cannot
     * run between those two steps; it waits and then also covers the new list.
     */
    private ReentrantReadWriteLock changingLanLock;

    /**
     * Every collection that onLanChanged and the request methods touch is created before the
     * instance registers with LanguageController.
     */
    public OldSiteData(SiteConfig siteInfo) {
        this.siteKey = siteInfo.key;
        changingLanLock = new ReentrantReadWriteLock();
        pendingTypesObserver = new HashSet<>();
        pendingImgObserver = new HashSet<>();
        pendingInitedObserver = new HashSet<>();
        areaIdToFacilities = new ConcurrentHashMap<>();
        areaIdToFacilitiesObservers = new HashMap<>();
        typeIdToChildrenTypesFuture = new Future<>();
        LanguageController.addLanChangeObserver(this);
    }

    @Override
    public void onLanChanged(String language) {
        // Blocks until any facility load holding the read lock has cached its list. Lists still
        // loading are not in the map yet and set their language themselves.
        changingLanLock.writeLock().lock();
        if (areaIdToFacilities != null) {
            for (List<Facility> facilities : areaIdToFacilities.values()) {
                for (Facility facility : facilities) {
                    facility.changeLan(language);
                }
            }
        }
        changingLanLock.writeLock().unlock();
    }

    //<editor-fold desc="获取和存储类型的相关信息">
    private Future<HashMap<Integer, List<Type>>> typeIdToChildrenTypesFuture;
    /**
     * Set once inside the synchronized block, so only the first caller starts the builder thread;
     * volatile so the unsynchronized first check sees it.
     */
    private volatile boolean childrenTypesBuildStarted;

    /**
     * Double-checked start: the first call spawns a thread that fills the type map if needed and
     * groups every type under its parent id. For example, types 5 and 6 with parent 2 become the
     * entry 2 -> [5, 6]. The Future is returned at once, whether or not it holds data yet.
     */
    public Future<HashMap<Integer, List<Type>>> getTypeIdToChildrenTypesFuture() {
        if (!childrenTypesBuildStarted) {
            synchronized (typeIdToChildrenTypesFuture) {
                if (!childrenTypesBuildStarted) {
                    childrenTypesBuildStarted = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs synchronously on this thread, so typeIdToType is set when the
                            // loop starts, either by this call or an earlier one.
                            loadTypeIdToType();
                            HashMap<Integer, List<Type>> typeIdToChildrenTypes = new HashMap<>();
                            for (Type type : typeIdToType.values()) {
                                int parentId = type.getParentId();

                                List<Type> types = typeIdToChildrenTypes.get(parentId);
                                if (types == null) {
                                    types = new ArrayList<>();
                                    typeIdToChildrenTypes.put(parentId, types);
                                }
                                types.add(type);
                            }
                            // Published only after every type has been grouped; the map is not
                            // modified afterwards.
                            typeIdToChildrenTypesFuture.setData(typeIdToChildrenTypes);
                        }
                    }).start();
                }
            }
        }
        return typeIdToChildrenTypesFuture;
    }
    //</editor-fold>

    public void requestSite(final DataRequest<Site> getSite) {//request site here.
        // Until initLoading finishes, the callback is wrapped in a Runnable that reads site only
        // when run, which is after initLoading has assigned it.
        if (!inited) {
            synchronized (pendingInitedObserver) {
                if (!inited) {
                    if (getSite != null) pendingInitedObserver.add(new Runnable() {
                        @Override
                        public void run() {
                            getSite.onResult(site);
                        }
                    });
                    // Keeps a second concurrent request from starting another loader thread; here
                    // it is read and set only under pendingInitedObserver.
                    if (!initing) {
                        initing = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                initLoading();
                            }
                        }).start();
                    }
                    // Returns without answering; initLoading runs the queued Runnable on its own
                    // thread.
                    return;
                }
            }
        }
        // Already loaded: the callback is answered on the caller's thread.
        if (getSite != null) getSite.onResult(site);
    }

    /**
     * Non-blocking: returns null until initLoading has published the site.
     */
    public Site getSite() {
        return site;
    }

    /**
     * Reads every Img row into an id-keyed map, where a later row with the same id replaces an
     * earlier one. The map is assigned and the queued callbacks are drained inside the
     * pendingImgObserver lock, so a request cannot be queued after the drain and be missed.
     */
    public void loadImgIdToImg() {
        if (imgIdToImg != null) return;
        loadingImgs = true;
        List<Img> allImg = DBFacade.get(siteKey).findAllByTable(Img.class);

        HashMap<Integer, Img> imgIdToImg = new HashMap<>();
        for (Img img : allImg) imgIdToImg.put(img.getId(), img);

        synchronized (pendingImgObserver) {
            loadingImgs = false;
            this.imgIdToImg = imgIdToImg;
            Iterator<DataRequest<HashMap<Integer, Img>>> iterator;

            for (iterator = pendingImgObserver.iterator(); iterator.hasNext(); ) {
                DataRequest<HashMap<Integer, Img>> next = iterator.next();
                iterator.remove();
                // Callbacks run on the loader thread while the lock is held. A callback that calls
                // requestImgIdToImg again re-enters the same monitor, sees the map set and is
                // answered directly.
                next.onResult(this.imgIdToImg);
            }
        }
    }

    private boolean loadingImgs;
    private final Set<DataRequest<HashMap<Integer, Img>>> pendingImgObserver;

    /**
     * A null callback still starts the load but queues nothing.
     */
    public void requestImgIdToImg(final DataRequest<HashMap<Integer, Img>> getImgIdToImg) {
        if (imgIdToImg == null) {
            synchronized (pendingImgObserver) {
                if (imgIdToImg == null) {
                    if (getImgIdToImg != null) pendingImgObserver.add(getImgIdToImg);
                    if (!loadingImgs) {
                        loadingImgs = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                loadImgIdToImg();
                            }
                        }).start();
                    }
                    return;
                }
            }
        }
        if (getImgIdToImg != null) getImgIdToImg.onResult(imgIdToImg);
    }

    public HashMap<Integer, Img> getImgIdToImg() {
        return imgIdToImg;
    }

    /**
     * Called directly by the children-type builder and the facility loader, and by the thread that
     * requestTypeIdToType starts. Every caller returns only after typeIdToType is set.
     */
    public void loadTypeIdToType() {
        if (typeIdToType != null) return;
        loadingTypeIdToType = true;
        List<Type> types = DBFacade.get(siteKey).findAllByTable(Type.class);
        HashMap<Integer, Type> typeIdToType = new HashMap<>();
        for (Type type : types) {
            typeIdToType.put(type.getId(), type);
        }
        synchronized (pendingTypesObserver) {
            // typeIdToTypeLoaded, not the map, is what requestTypeIdToType checks. It is set in
            // the same locked block as the map, before the queue is drained.
            typeIdToTypeLoaded = true;
            this.typeIdToType = typeIdToType;
            Iterator<DataRequest<HashMap<Integer, Type>>> iterator;
            for (iterator = pendingTypesObserver.iterator(); iterator.hasNext(); ) {
                DataRequest<HashMap<Integer, Type>> next = iterator.next();
                iterator.remove();
                next.onResult(this.typeIdToType);
            }
            loadingTypeIdToType = false;
        }
    }

    private boolean loadingTypeIdToType;
    /**
     * Gate for the fast path of requestTypeIdToType; it becomes true under pendingTypesObserver
     * together with typeIdToType.
     */
    private boolean typeIdToTypeLoaded;
    private final Set<DataRequest<HashMap<Integer, Type>>> pendingTypesObserver;

    public void requestTypeIdToType(final DataRequest<HashMap<Integer, Type>> getTypeIdToType) {
        if (!typeIdToTypeLoaded) {
            synchronized (pendingTypesObserver) {
                if (!typeIdToTypeLoaded) {
                    // A null callback triggers the load without queueing anything.
                    if (getTypeIdToType != null) pendingTypesObserver.add(getTypeIdToType);

                    if (!loadingTypeIdToType) {
                        loadingTypeIdToType = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                loadTypeIdToType();
                            }
                        }).start();
                    }
                    return;
                }
            }
        }
        // Reached once the flag is true, so the map passed here is already set.
        if (getTypeIdToType != null) getTypeIdToType.onResult(typeIdToType);
    }

    public HashMap<Integer, Type> getTypeIdToType() {
        return typeIdToType;
    }

    //<editor-fold desc="buildings相关">
    public void requestAllBuildings(final DataRequest<List<Building>> getAllBuildings) {
        // Queues a Runnable that reads buildings at run time. After initLoading, buildings is a
        // list that may be empty but is never null.
        if (!inited) {
            synchronized (pendingInitedObserver) {
                if (!inited) {
                    if (getAllBuildings != null) pendingInitedObserver.add(new Runnable() {
                        @Override
                        public void run() {
                            getAllBuildings.onResult(buildings);
                        }
                    });
                    if (!initing) {
                        initing = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                initLoading();
                            }
                        }).start();
                    }
                    return;
                }
            }
        }
        if (getAllBuildings != null) getAllBuildings.onResult(buildings);
    }

    public List<Building> getAllBuildings() {
        return buildings;
    }
    //</editor-fold>

    public void requestAreaIdToAreas(final DataRequest<HashMap<Integer, Area>> getAreaIdToArea) {
        // areaIdToArea holds only areas reached through a building that initLoading kept, so areas
        // not listed by any kept building are absent.
        if (!inited) {
            synchronized (pendingInitedObserver) {
                if (!inited) {
                    if (getAreaIdToArea != null) pendingInitedObserver.add(new Runnable() {
                        @Override
                        public void run() {
                            getAreaIdToArea.onResult(areaIdToArea);
                        }
                    });
                    if (!initing) {
                        initing = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                initLoading();
                            }
                        }).start();
                    }
                    return;
                }
            }
        }

        if (getAreaIdToArea != null) getAreaIdToArea.onResult(areaIdToArea);
    }

    /**
     * Runs the given Runnable once initialization has happened: directly if it already has,
     * otherwise on the loader thread after the data is published.
     */
    public void requestInitLoading(final Runnable runnable) {
        if (!inited) {
            synchronized (pendingInitedObserver) {
                if (!inited) {
                    if (runnable != null) pendingInitedObserver.add(runnable);
                    if (!initing) {
                        initing = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                initLoading();
                            }
                        }).start();
                    }
                    return;
                }
            }
        }

        if (runnable != null) runnable.run();
    }


    /**
     * Shared queue and lock for all four init-backed requests. Being a set, it runs the same
     * Runnable instance only once if requestInitLoading receives it twice before loading ends.
     */
    private final Set<Runnable> pendingInitedObserver;
    /**
     * Written after the published fields inside the lock, so a thread that sees true without
     * locking also sees site, buildings and areaIdToArea.
     */
    private volatile boolean inited;
    private boolean initing;

    /**
     * Builds all three structures in locals and publishes them in one locked block. For example, a
     * site with buildings "[3,7]" where building 3 lists areas "[10,11]" at altitudes 5.0 and 12.0
     * gives building 3 the area list [11, 10]. Building 7 is kept as well, provided it has a row
     * and at least one area id that matches an area row.
     */
    public void initLoading() {
        if (inited) return;
        initing = true;
        HashMap<Integer, Area> areaIdToArea = new HashMap<>();
        List<Building> buildings = new ArrayList<>();

        DBFacade facade = DBFacade.get(siteKey);

        List<Site> siteList = facade.findAllByTable(Site.class);

        Site site;

        // With no site row, an empty Site is published together with empty buildings and areas.
        if (siteList.size() == 0) {
            site = new Site();
        } else {
            // Only the first site row is used; getBuildings is parsed as a JSON array of building
            // ids.
            site = siteList.get(0);
            String bIds = site.getBuildings();
            Set<Integer> bIdSet = new HashSet<>();
            JSONArray bIdArray = null;
            try {
                // A parse failure leaves bIdArray null, so the site is published with no
                // buildings.
                bIdArray = new JSONArray(bIds);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (bIdArray != null) {
                for (int i = 0; i < bIdArray.length(); i++)
                    try {
                        // Non-integer entries are skipped one at a time; the remaining ids still
                        // count.
                        bIdSet.add(bIdArray.getInt(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                if (bIdSet.size() != 0) {
                    List<Building> allBuilding = facade.findAllByTable(Building.class);

                    for (Building building : allBuilding) {
                        // Buildings keep the table's row order, not the order of ids in the site's
                        // array.
                        if (bIdSet.contains(building.getId())) {
                            buildings.add(building);
                        }
                    }
                    if (buildings.size() != 0) {
                        List<Area> allAreas = facade.findAllByTable(Area.class);


                        if (allAreas.size() > 0) {
                            Map<Integer, Area> idMap = new HashMap<>();
                            for (Area area : allAreas)
                                idMap.put(area.getId(), area);

                            for (Iterator<Building> iterator = buildings.iterator(); iterator.hasNext(); ) {
                                Building next = iterator.next();
                                JSONArray areaIds;
                                try {
                                    // A building whose area list fails to parse stays in buildings
                                    // but gets no area list.
                                    areaIds = new JSONArray(next.getAreas());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    continue;
                                }
                                List<Area> areaList = new ArrayList<>();
                                for (int i = 0; i < areaIds.length(); i++) {
                                    try {
                                        // Ids with no matching area row are ignored.
                                        Area area = idMap.get(areaIds.getInt(i));
                                        if (area != null) {
                                            areaList.add(area);
                                            areaIdToArea.put(area.getId(), area);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // A building whose ids match no area row is dropped.
                                if (areaList.size() == 0) {
                                    iterator.remove();
                                    continue;
                                }
                                // Sorts by altitude, highest first, with null altitudes last; for
                                // example 5.0, null, 12.0 becomes 12.0, 5.0, null.
                                Collections.sort(areaList, new Comparator<Area>() {
                                    @Override
                                    public int compare(Area o1, Area o2) {
                                        Double alt1 = o1.getAltitude();
                                        Double alt2 = o2.getAltitude();
                                        if (alt1 == null) return alt2 == null ? 0 : 1;
                                        if (alt2 == null) return -1;
                                        return -Double.compare(alt1, alt2);
                                    }
                                });

                                next.setAreaList(areaList);
                            }
                        }
                    }
                }
            }
        }
        // Queued callbacks run on this loader thread while it holds the lock, after all three
        // fields and inited are set.
        synchronized (pendingInitedObserver) {
            this.site = site;
            this.buildings = buildings;
            this.areaIdToArea = areaIdToArea;
            inited = true;

            for (Iterator<Runnable> iterator = pendingInitedObserver.iterator(); iterator.hasNext(); ) {
                Runnable next = iterator.next();
                iterator.remove();
                next.run();
            }
            initing = false;
        }
    }

    /**
     * A concurrent map, so the first get in requestFacilitiesByAreaIds works without locking;
     * writes happen under this map's own monitor.
     */
    private ConcurrentHashMap<Integer, List<Facility>> areaIdToFacilities;
    /**
     * An area's entry exists from the start of its load until its list is cached. Its presence
     * tells a later request to wait instead of starting another thread.
     */
    private HashMap<Integer, Set<DataRequest<List<Facility>>>> areaIdToFacilitiesObservers;

    /**
     * The first request for an area starts a loader thread, and later requests join its observer
     * set. Once the list is cached, every later call is answered on the caller's thread with the
     * same list instance.
     */
    public void requestFacilitiesByAreaIds(final int areaId, final DataRequest<List<Facility>> getAreaIdToFacilities) {
        List<Facility> facilities = areaIdToFacilities.get(areaId);
        if (facilities == null) {
            synchronized (areaIdToFacilities) {
                if ((facilities = areaIdToFacilities.get(areaId)) == null) {

                    Set<DataRequest<List<Facility>>> areaObserver = areaIdToFacilitiesObservers.get(areaId);
                    if (areaObserver == null) {
                        areaObserver = new HashSet<>();
                        areaIdToFacilitiesObservers.put(areaId, areaObserver);
                        if (getAreaIdToFacilities != null) areaObserver.add(getAreaIdToFacilities);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // The area id is passed to the DB layer as a string field value.
                                List<Facility> facilityList = DBFacade.get(siteKey).findByOneField(Facility.class, "areaId", String.valueOf
                                        (areaId));
                                for (Iterator<Facility> iterator = facilityList.iterator(); iterator.hasNext(); ) {
                                    Facility facility = iterator.next();
                                    // Invalid facilities are removed; valid ones are initialized
                                    // before types are attached.
                                    if (facility.isValid()) facility.init();
                                    else iterator.remove();
                                }

                                if (facilityList.size() > 0) {
                                    // Loaded synchronously on this thread, and skipped when no
                                    // valid facility remains.
                                    loadTypeIdToType();
                                    for (Facility facility : facilityList) {
                                        int[] uniTypeIds = facility.getUniTypeId();
                                        Type[] types;
                                        if (uniTypeIds.length == 0) types = new Type[0];
                                        else {
                                            List<Type> typeList = new ArrayList<>();
                                            for (int i = 0; i < uniTypeIds.length; i++) {
                                                // Type ids with no matching row are dropped, so ids
                                                // [4, 9] with only 4 known give a one-element array.
                                                Type type = typeIdToType.get(uniTypeIds[i]);
                                                if (type != null) typeList.add(type);
                                            }
                                            types = typeList.toArray(new Type[typeList.size()]);
                                        }
                                        facility.setMultiTypes(types);
                                    }
                                }
                                changingLanLock.readLock().lock();
                                String language = LanguageController.getLanguage();
                                for (Facility facility : facilityList) {
                                    facility.changeLan(language);
                                }
                                synchronized (areaIdToFacilities) {
                                    Set<DataRequest<List<Facility>>> areaObserver = areaIdToFacilitiesObservers.get(areaId);
                                    // The list is cached before the callbacks run, so a callback
                                    // that asks again for the same area is answered directly.
                                    areaIdToFacilities.put(areaId, facilityList);
                                    for (DataRequest<List<Facility>> areaObserver_item : areaObserver) {
                                        areaObserver_item.onResult(facilityList);
                                    }
                                    areaIdToFacilitiesObservers.remove(areaId);
                                }
                                changingLanLock.readLock().unlock();
                            }
                        }).start();
                    } else if (getAreaIdToFacilities != null) areaObserver.add(getAreaIdToFacilities);
                    return;
                }
            }
        }
        if (getAreaIdToFacilities != null) getAreaIdToFacilities.onResult(facilities);
    }

}
