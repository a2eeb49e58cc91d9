/*
 * Caches one site's map data read from the local database: the site row, its buildings and areas,
 * images, types, facilities by id and by area, and instant-search indexes built over facility
 * text. Each kind of data lives in a FutureListenable that is returned at once. The first request
 * for a kind starts a background thread that reads DBFacade, builds the map and calls setData,
 * while callers block in getData or listen. A lock object with a volatile loaded flag and a
 * loading flag makes concurrent first calls start a single loader. Derived data waits on other
 * data: children types wait on types, facilities wait on both type maps, and instant search waits
 * on facilities and both type maps.
 */
package garnenia;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kelvin.instant_search.InstanceSearchM;
import kelvin.instant_search.InstantSearch;
import kelvin.instant_search.SearchHelper;

import brabenia.wherami.dataapi.db.DBFacade;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.db.table.server.Img;
import brabenia.wherami.dataapi.db.table.server.Site;
import brabenia.wherami.dataapi.db.table.server.Type;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.DataRequest;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.Future;
import brabenia.wherami.dataapi.utils.FutureListenable;

import org.json.JSONArray;
import org.json.JSONException;

public class SiteData {
    private static final float LOADED_FROM_DB_PERCENTAGE = 0.5f;
    /**
     * Every DBFacade lookup in this class uses this key, except the keyword search, which uses the
     * key of the SiteConfig passed to it.
     */
    public final String siteKey;

    /**
     * Holds one future per area id. Readers call get without locking. Creating or filling an entry
     * happens while holding this map as a lock, shared by the per-area loader and
     * requestFacIdToFac, so each area ends up with a single future.
     */
    private final ConcurrentHashMap<Integer, FutureListenable<List<Facility>>> areaIdToFacilitiesFuture;
    private boolean loadingImgIdToImgs;
    private boolean loadingTypeIdToTypes;
    private boolean loadingTypeIdToChildrenTypes;
    /**
     * These are volatile so the unlocked fast-path check in each request method sees the value
     * written under the lock after setData. The loading flags are only read and written while
     * holding their locks.
     */
    private volatile boolean imgIdToImgsLoaded, typeIdToTypesLoaded, facIdToFacLoaded;
    private volatile boolean typeIdToChildrenTypesLoaded;
    private volatile boolean instantSearchLoaded;
    private boolean loadinginstantSearch,loadingfacIdToFac;
    private final FutureListenable<ArrayList<InstantSearch<Integer>>> instantSearchFuture;
    private final FutureListenable<HashMap<Integer,List<Type>>> typeIdToChildrenTypesFuture;
    private final FutureListenable<HashMap<Integer,Type>> typeIdToTypesFuture;
    private final FutureListenable<HashMap<Integer, Facility>> facIdToFacFuture;
    private final FutureListenable<HashMap<Integer, Img>> imgIdToImgsFuture;
    private final FutureListenable<Site> siteFuture;
    private final FutureListenable<List<Building>> buildingsFuture;
    private final FutureListenable<HashMap<Integer, Area>> areaIdToAreaFuture;

    /**
     * Each lock guards one kind's loaded and loading flags and the call to that kind's setData.
     */
    private final Object instantSearchLock = new Object();
    private final Object imgIdToImgsLock = new Object();
    private final Object typeIdToChildrenTypesLock = new Object();
    private final Object typeIdToTypesLock = new Object();
    private final Object facIdToFacLock = new Object();

    /**
     * Holds callbacks waiting for the site, buildings and areas, and also serves as the lock for
     * initing and inited. Because it is a HashSet, the same Runnable added twice while loading is
     * kept once and runs once.
     */
    private final Set<Runnable> pendingInitedObserver;
    private boolean initing;
    private volatile boolean inited;


    /**
     * Only creates empty futures. Nothing is read from the database until a request method is
     * called.
     */
    public SiteData(@NonNull SiteConfig site) {
        super();
        this.siteKey = site.key;
        pendingInitedObserver = new HashSet<>();

        areaIdToFacilitiesFuture = new ConcurrentHashMap<>();

        imgIdToImgsFuture = new FutureListenable<>();
        typeIdToChildrenTypesFuture = new FutureListenable<>();
        typeIdToTypesFuture = new FutureListenable<>();

        siteFuture = new FutureListenable<>();
        areaIdToAreaFuture = new FutureListenable<>();
        buildingsFuture = new FutureListenable<>();

        facIdToFacFuture = new FutureListenable<>();
        instantSearchFuture = new FutureListenable<>();

    }

    /**
     * Builds a map from parent id to child types, using the full type map, and flags every type
     * that cannot be reached by walking children from HCConstants.HARDCODED_FAC_TYPE_ID. The fast
     * path skips the lock once loading is done. Inside the lock, the loading flag stops a second
     * caller from starting another thread while the first is still running.
     */
    public FutureListenable<HashMap<Integer, List<Type>>> requestTypeIdToChildrenTypes() {
        if (!typeIdToChildrenTypesLoaded) {
            synchronized (typeIdToChildrenTypesLock) {
                if (!typeIdToChildrenTypesLoaded && !loadingTypeIdToChildrenTypes) {
                    loadingTypeIdToChildrenTypes = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Waits on this worker thread for the type map. The Type objects are
                            // the ones held in typeIdToTypesFuture, so the flags set below are
                            // visible to every later user of that map.
                            Future<HashMap<Integer, Type>> typesFuture = requestTypeIdToTypes();

                            HashMap<Integer, Type> tempTypeIdToTypes;
                            try {
                                tempTypeIdToTypes = typesFuture.getData();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                synchronized (typeIdToChildrenTypesLock) {
                                    loadingTypeIdToChildrenTypes = true;
                                }
                                return;
                            }


                            HashMap<Integer, List<Type>> tempTypeIdToChildrenTypes;
                            tempTypeIdToChildrenTypes = new HashMap<>();

                            // Groups types by parent id. Example: types 5 and 6 with parent 2 give
                            // {2: [5, 6]}. A type whose parent id is not a known type still gets
                            // an entry keyed by that parent id.
                            for (Type type : tempTypeIdToTypes.values()) {
                                int parentId = type.getParentId();

                                List<Type> peers = tempTypeIdToChildrenTypes.get(parentId);

                                if (peers == null) {
                                    peers = new ArrayList<>();
                                    tempTypeIdToChildrenTypes.put(parentId, peers);
                                }

                                peers.add(type);
                            }

                            // types not reachable from type 100016 need an English title
                            LinkedList<Integer> typeIdQueue = new LinkedList<>();
                            // This is a breadth-first walk, one level per pass of the outer loop.
                            // Each id in the current level, including the root itself, is added to
                            // reachables, and its children form the next level.
                            Set<Integer> reachables = new HashSet<>();
                            typeIdQueue.add(HCConstants.HARDCODED_FAC_TYPE_ID);

                            while (typeIdQueue.size() > 0) {
                                LinkedList<Integer> nextTypeIdQueue = new LinkedList<>();
                                for (Integer typeId : typeIdQueue) {
                                    List<Type> childrenTypes = tempTypeIdToChildrenTypes.get(typeId);
                                    if (childrenTypes != null) {
                                        for (Type childrenType : childrenTypes) {
                                            nextTypeIdQueue.add(childrenType.getId());
                                        }
                                    }
                                    reachables.add(typeId);
                                }
                                typeIdQueue = nextTypeIdQueue;
                            }

                            // Types are flagged only after the walk finishes, so the flags reflect
                            // the whole tree.
                            for (Type type : tempTypeIdToTypes.values()) {
                                if (!reachables.contains(type.getId())) {
                                    type.setIsNeededEngTitle(true);
                                }
                            }

                            // The children map is published only after every flag is set. Code
                            // that waits on this future before reading isNeededEngTitle depends on
                            // that order.
                            synchronized (typeIdToChildrenTypesLock) {
                                typeIdToChildrenTypesFuture.setData(tempTypeIdToChildrenTypes);
                                typeIdToChildrenTypesLoaded = false;
                                typeIdToChildrenTypesLoaded = true;
                            }


                        }
                    }).start();
                }
            }
        }
        return typeIdToChildrenTypesFuture;

    }

    /**
     * Starts the shared site, buildings and areas load if needed. loadingInit fills all three
     * futures together.
     */
    public FutureListenable<Site> getSiteFuture() {
        initLoading();
        return siteFuture;
    }

    /**
     * Loads every Img row once and indexes it by id. Later calls return the same future, whether
     * or not it has been filled yet.
     */
    public FutureListenable<HashMap<Integer, Img>> requestImgIdToImgsFuture() {
        if (!imgIdToImgsLoaded) {
            synchronized (imgIdToImgsLock) {
                if (!imgIdToImgsLoaded && !loadingImgIdToImgs) {
                    loadingImgIdToImgs = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The database read runs off the calling thread. The map is built in a
                            // local variable and published in one setData call under the lock.
                            List<Img> imgs = DBFacade.get(siteKey).findAllByTable(Img.class);
                            HashMap<Integer, Img> tempImgIdToImgs = new HashMap<>();

                            for (Img img : imgs) {
                                tempImgIdToImgs.put(img.getId(), img);
                            }

                            synchronized (imgIdToImgsLock) {
                                imgIdToImgsFuture.setData(tempImgIdToImgs);
                                imgIdToImgsLoaded = true;
                                loadingImgIdToImgs = false;
                            }
                        }
                    }).start();
                }
            }
        }

        return imgIdToImgsFuture;
    }

    /**
     * Loads every Type row once into an id map. All callers get the same map instance, and
     * requestTypeIdToChildrenTypes writes English-title flags into its Type objects. Callers that
     * remove entries must work on a copy, as requestInstantSearch does with clone.
     */
    public FutureListenable<HashMap<Integer, Type>> requestTypeIdToTypes() {
        if (!typeIdToTypesLoaded) {
            synchronized (typeIdToTypesLock) {
                if (!typeIdToTypesLoaded && !loadingTypeIdToTypes) {
                    loadingTypeIdToTypes = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<Type> types = DBFacade.get(siteKey).findAllByTable(Type.class);

                            HashMap<Integer, Type> tempTypeIdToTypes = new HashMap<>();
                            for (Type type : types) {
                                tempTypeIdToTypes.put(type.getId(), type);
                            }

                            synchronized (typeIdToTypesLock) {
                                typeIdToTypesFuture.setData(tempTypeIdToTypes);
                                typeIdToTypesLoaded = true;
                                loadingTypeIdToTypes = false;
                            }

                        }
                    }).start();
                }
            }


        }
        return typeIdToTypesFuture;
    }

    /**
     * Filled by loadingInit with only those buildings listed on the site that resolve to at least
     * one known area.
     */
    public FutureListenable<List<Building>> requestAllBuildings() {
        initLoading();
        return buildingsFuture;
    }

    /**
     * Contains only areas reached through the kept buildings. Areas not listed on any of those
     * buildings are left out.
     */
    public FutureListenable<HashMap<Integer, Area>> requestAreaIdToAreas(){
        initLoading();
        return areaIdToAreaFuture;

    }



    /**
     * Runs the observer once the site data is published. While loading is pending, the observer is
     * queued and later run on the loader thread. Once loading has finished, it runs at once on the
     * calling thread. A null observer only triggers the load.
     */
    public void requestInitLoading(Runnable pendingInitObserver) {

        if (!inited) {
            synchronized (pendingInitedObserver) {
                if (!inited) {
                    if (pendingInitObserver != null) {
                        pendingInitedObserver.add(pendingInitObserver);
                    }

                    if (!initing) {
                        initing = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                loadingInit();
                            }
                        }).start();

                    }
                    // Returning here stops the observer from also running right away, since
                    // loadingInit will run it.
                    return;
                }
            }
        }

        if (pendingInitObserver != null) {
            pendingInitObserver.run();
        }
    }

    /**
     * Reads the first Site row, resolves its buildings JSON to Building rows and each building's
     * areas JSON to Area rows, then publishes all three results together. When there is no Site
     * row, an empty Site, an empty building list and an empty area map are published.
     */
    private void loadingInit() {
        HashMap<Integer, Area> tmpArea = new HashMap<>();
        List<Building> tmpBuildings = new ArrayList<>();

        DBFacade db = DBFacade.get(siteKey);
        List<Site> sites = db.findAllByTable(Site.class);
        Site tmpSite;
        if (sites.size() == 0) {
            tmpSite = new Site();
        } else {
            tmpSite = sites.get(0);
            // The building ids are a JSON array string. A parse error leaves buildingsArr null, so
            // no buildings are loaded. A single unreadable element is skipped.
            String buildings = tmpSite.getBuildings();

            HashSet<Integer> buildingIdSet = new HashSet<>();

            JSONArray buildingsArr = null;
            try {
                buildingsArr = new JSONArray(buildings);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (buildingsArr != null) {
                for (int i = 0; i < buildingsArr.length(); i++) {
                    try {
                        buildingIdSet.add(buildingsArr.getInt(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (buildingIdSet.size() != 0) {

                    // Kept buildings follow the table order returned by findAllByTable, not the
                    // order of the site's JSON list. Listed ids with no matching row are dropped.
                    List<Building> structure = db.findAllByTable(Building.class);
                    for (Building building : structure) {
                        if (buildingIdSet.contains(building.getId())) {
                            tmpBuildings.add(building);
                        }
                    }

                    if (tmpBuildings.size() != 0) {
                        List<Area> areas = db.findAllByTable(Area.class);
                        if (areas.size() > 0) {
                            Map<Integer, Area> areaMap = new HashMap<>();
                            for(Area area:areas){
                                areaMap.put(area.getId(),area);
                            }
                            // An explicit iterator is used so a building with no resolvable areas
                            // can be removed while walking the list.
                            Iterator<Building> iterator = tmpBuildings.iterator();
                            while (iterator.hasNext()) {
                                Building building = iterator.next();
                                List<Area> areaList = new ArrayList<Area>();
                                JSONArray areaIds;
                                try {
                                    areaIds = new JSONArray(building.getAreas());

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A building whose areas string is not a JSON array is skipped
                                    // here. It stays in the list without an area list being set.
                                    continue;
                                }
                                for (int i = 0; i < areaIds.length(); i++) {
                                    try {
                                        int areaId=areaIds.getInt(i);
                                        Area res=areaMap.get(areaId);
                                        if(res!=null){
                                            areaList.add(res);
                                            tmpArea.put(res.getId(),res);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (areaList.size() == 0) {
                                    iterator.remove();
                                } else {
                                    // Sorts areas by altitude, highest first, with missing
                                    // altitudes last. Example: altitudes 3.0, null and 10.0 become
                                    // 10.0, 3.0, null.
                                    Collections.sort(areaList, new Comparator<Area>() {
                                        @Override
                                        public int compare(Area lhs, Area rhs) {
                                            Double leftVal = lhs.getAltitude();
                                            Double rightVal = rhs.getAltitude();

                                            if (leftVal == null) {
                                                return rightVal == null ? 0 : 1;
                                            }
                                            if (rightVal == null) {
                                                return -1;
                                            }

                                            return -Double.compare(leftVal, rightVal);
                                        }
                                    });
                                    building.setAreaList(areaList);
                                }

                            }

                        }
                    }
                }

            }

        }
        // Publishing happens under the same lock used to queue observers. An observer is therefore
        // either queued before this block and run here, or arrives after inited is true and runs
        // itself. Observers run on this background thread while the lock is held, and each is
        // removed before it runs.
        synchronized (pendingInitedObserver) {
            siteFuture.setData(tmpSite);
            buildingsFuture.setData(tmpBuildings);
            areaIdToAreaFuture.setData(tmpArea);
            inited = true;
            initing = false;
            Iterator<Runnable> iterator = pendingInitedObserver.iterator();
            while (iterator.hasNext()) {
                Runnable runnable = iterator.next();
                iterator.remove();
                runnable.run();
            }
        }
    }


    /**
     * Uses the same start logic as requestInitLoading, without an observer. The calling thread
     * never waits here.
     */
    private void initLoading() {
        if (!inited) {
            synchronized (pendingInitedObserver) {
                if (!inited && !initing) {
                    initing = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadingInit();
                        }
                    }).start();

                }
                return;
            }
        }
    }

    /**
     * Returns the facility list for one area, loading it on first request with a query on the
     * areaId column. The future is stored in the map before the thread starts, so concurrent
     * callers share it. requestFacIdToFac may fill the same future first, which is why the worker
     * only sets data when none is present.
     */
    public FutureListenable<List<Facility>> requestFacilitiesFutureByAreaIds(final int areaId) {
        FutureListenable<List<Facility>> floorFacilities = areaIdToFacilitiesFuture.get(areaId);
        if (floorFacilities == null) {
            synchronized (areaIdToFacilitiesFuture) {
                // The second lookup under the lock catches a future added by another thread
                // between the unlocked get and acquiring the lock.
                floorFacilities = areaIdToFacilitiesFuture.get(areaId);
                if (floorFacilities == null) {
                    floorFacilities = new FutureListenable<>();
                    areaIdToFacilitiesFuture.put(areaId, floorFacilities);

                    final FutureListenable<List<Facility>> finalFloorFacilities = floorFacilities;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<Facility> queryResult = DBFacade.get(siteKey).findByOneField(Facility.class, "areaId", String.valueOf(areaId));

                            // Drops invalid rows and attaches types. This blocks the worker until
                            // both type maps have loaded.
                            processFacilities(queryResult);

                            synchronized (areaIdToFacilitiesFuture) {
                                if (!finalFloorFacilities.hasData()) {
                                    finalFloorFacilities.setData(queryResult);
                                }
                            }
                        }
                    }).start();
                }
            }
        }


        // areaIdToFacilitiesFuture is a concurrentHashMap
        return floorFacilities;
    }

    /**
     * Runs on a new thread and delivers the list to request.onResult on that thread. With an empty
     * keyword and no area or type filter, it takes every valid, searchable facility from the full
     * facility map. Otherwise it runs the database search and keeps only valid, searchable rows,
     * with their types attached.
     */
    public void searchFacilities(final SiteConfig site, final String keyword, final ArrayList<Integer> areaIds, final ArrayList<Integer> typeIds, final DataRequest<List<Facility>> request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Facility> result;
                if (keyword.length() == 0 && areaIds == null && typeIds == null) {

                    HashMap<Integer, Facility> tmpFacIdToFac = null;
                    try {
                        tmpFacIdToFac = requestFacIdToFac().getData();
                    } catch (InterruptedException ignored) {
                        throw new IllegalStateException("Never happen");
                    }
                    result = new ArrayList<>();
                    // Facilities from this map already had their types attached by
                    // processFacilities in requestFacIdToFac, so initFacility is not called here.
                    for (Facility value : tmpFacIdToFac.values()) {
                        if (value.isValid() && value.getSearchable() == 1) {
                            result.add(value);
                        }
                    }

                } else {
                    result = DBFacade.get(site.key).searchFacilities(keyword, areaIds, typeIds);

                    if (result.size() > 0) {
                        FutureListenable<HashMap<Integer, Type>> typeMapFuture = requestTypeIdToTypes();
                        HashMap<Integer, Type> typeMap;
                        try {
                            typeMap = typeMapFuture.getData();
                        } catch (InterruptedException ignored) {
                            throw new IllegalStateException("Never happen");
                        }


                        // Waited on so the English-title flags on the types are set before
                        // initFacility reads them, even though the map itself is not used.
                        Future<HashMap<Integer, List<Type>>> parentMapFuture = requestTypeIdToChildrenTypes();
                        HashMap<Integer, List<Type>> childrenTypeMap;
                        try {
                            childrenTypeMap = parentMapFuture.getData();
                        } catch (InterruptedException ignored) {
                            throw new IllegalStateException("Never happen");
                        }

                        Iterator<Facility> iterator = result.iterator();
                        while (iterator.hasNext()) {
                            Facility facility = iterator.next();
                            if (facility.isValid() && facility.getSearchable() == 1) {
                                initFacility(facility, typeMap);
                            } else {
                                iterator.remove();
                            }

                        }
                    }

                }

                request.onResult(result);
            }
        }).start();
    }

    /**
     * Looks facilities up by id. An empty array answers at once on the calling thread. Otherwise
     * the query, filtering and type attachment run on a new thread, which also calls onResult.
     */
    public void searchFacilities(final int[] facId, final DataRequest<List<Facility>> request) {
        if (facId.length == 0) {
            request.onResult(new ArrayList<Facility>());
            return;
        }
        final String[] facIds = new String[facId.length];
        for (int i = 0; i < facId.length; i++) {
            facIds[i] = String.valueOf(facId[i]);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Facility> result = DBFacade.get(siteKey).findByOneField(Facility.class, "id", facIds);
                // The index only advances when an element is kept, because remove shifts the
                // following elements down. Example: [valid, invalid, valid] removes index 1, then
                // checks the new element at index 1.
                for (int i = 0; i < result.size(); ) {
                    if (!result.get(i).isValid()) {
                        result.remove(i);
                    } else {
                        i = i + 1;
                    }
                }

                FutureListenable<HashMap<Integer, Type>> typeMapFuture = requestTypeIdToTypes();
                HashMap<Integer, Type> typeMap;
                try {
                    typeMap = typeMapFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // On interrupt, types resolve against an empty map, so each facility gets an
                    // empty type array and no English-title flag.
                    typeMap = new HashMap<>();
                }

                // Waiting here makes sure the English-title flags are set before initFacility
                // reads them.
                Future<HashMap<Integer, List<Type>>> parentMapFuture = requestTypeIdToChildrenTypes();
                HashMap<Integer, List<Type>> childrenTypeMap;
                try {
                    childrenTypeMap = parentMapFuture.getData();
                } catch (InterruptedException ignored) {
                    throw new IllegalStateException("Never happen");
                }

                for (Facility facility : result) {
                    initFacility(facility, typeMap);
                }
                request.onResult(result);


            }
        }).start();

    }


    /**
     * Resolves the facility's type ids against the type map, skipping ids with no Type, and sets
     * the English-title flag when any resolved type needs one. Example: ids [3, 9] with only 3
     * known give types [type 3] and the flag of type 3. No ids give an empty array and false.
     */
    private void initFacility(Facility facility, HashMap<Integer, Type> typeIdToTypes) {
        Type[] types;
        boolean isNeededEngTitle = false;
        int[] typeIds = facility.getUniTypeId();
        if (typeIds.length == 0) {
            types = new Type[0];
        } else {
            isNeededEngTitle = false;
            List<Type> typeStorage = new ArrayList<Type>();
            for (int i = 0; i < typeIds.length; i++) {
                Type type = typeIdToTypes.get(typeIds[i]);
                if (type != null) {
                    typeStorage.add(type);
                    if (isNeededEngTitle || type.isNeededEngTitle()) {
                        isNeededEngTitle = true;
                    }
                }
            }
            types = typeStorage.toArray(new Type[typeStorage.size()]);
        }

        facility.setMultiTypes(types);
        facility.setIsNeededEngTitle(isNeededEngTitle);
    }

    /**
     * Removes invalid facilities from the given list in place, so the list must be modifiable,
     * then attaches types. The type maps are only waited for when at least one facility remains.
     */
    private void processFacilities(List<Facility> facilities) {

        Iterator<Facility> iterator = facilities.iterator();
        while (iterator.hasNext()) {
            Facility facility = iterator.next();
            if (!facility.isValid()) {
                iterator.remove();
            }
        }
        if (facilities.size() > 0) {
            // init type
            HashMap<Integer, Type> typeIdToTypes;
            FutureListenable<HashMap<Integer, Type>> typeFuture = requestTypeIdToTypes();
            try {
                typeIdToTypes = typeFuture.getData();
            } catch (InterruptedException ignored){
                throw new IllegalStateException("Never happen");
            }

            // This map is not read here. Waiting for it ensures requestTypeIdToChildrenTypes has
            // finished setting isNeededEngTitle on the shared Type objects.
            Future<HashMap<Integer, List<Type>>> parentMapFuture = requestTypeIdToChildrenTypes();
            HashMap<Integer, List<Type>> childrenTypeMap;
            try {
                childrenTypeMap = parentMapFuture.getData();
            } catch (InterruptedException ignored) {
                throw new IllegalStateException("Never happen");
            }

            for (Facility facility : facilities) {
                initFacility(facility, typeIdToTypes);
            }
        }
    }

    /**
     * Loads every Facility row once and indexes it by id. It also seeds the per-area futures, so
     * later per-area requests need no query. Locks are taken in the order
     * areaIdToFacilitiesFuture, then facIdToFacLock.
     */
    public FutureListenable<HashMap<Integer, Facility>> requestFacIdToFac(){

        if(!facIdToFacLoaded){
            synchronized (facIdToFacLock){
                if(!facIdToFacLoaded&&!loadingfacIdToFac){
                    loadingfacIdToFac = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            HashMap<Integer, List<Facility>> areaIdToFacilities = new HashMap<>();
                            List<Facility> facilities = DBFacade.get(siteKey).findAllByTable(Facility.class);
                            HashMap<Integer, Facility> tempFacIdToFac = new HashMap<>();

                            processFacilities(facilities);

                            if (facilities.size() > 0) {
                                for (Facility facility : facilities) {
                                    int areaId = facility.getAreaID();

                                    // Groups facilities by area id for the per-area futures. The
                                    // same Facility objects also go into tempFacIdToFac.
                                    List<Facility> list = areaIdToFacilities.get(areaId);
                                    if (list == null) {
                                        list = new ArrayList<>();
                                        areaIdToFacilities.put(areaId, list);
                                    }
                                    list.add(facility);


                                    tempFacIdToFac.put(facility.getId(), facility);
                                }
                            }

                            synchronized (areaIdToFacilitiesFuture) {
                                for (Map.Entry<Integer, List<Facility>> entry : areaIdToFacilities.entrySet()) {
                                    int areaId = entry.getKey();
                                    // Each area falls into one of three cases. With no future yet,
                                    // a new filled one is created. A future already filled by the
                                    // per-area loader keeps its list, and its objects replace the
                                    // same ids in tempFacIdToFac, so both views share instances. A
                                    // pending future is filled here, and its own loader then skips
                                    // setData.
                                    FutureListenable<List<Facility>> futureListenable = areaIdToFacilitiesFuture.get(areaId);
                                    if (futureListenable == null) {
                                        futureListenable = new FutureListenable<>();
                                        futureListenable.setData(entry.getValue());
                                        areaIdToFacilitiesFuture.put(areaId, futureListenable);
                                    } else {
                                        if (futureListenable.hasData()) {
                                            List<Facility> alreadyExistingFacilities;
                                            try {
                                                alreadyExistingFacilities = futureListenable.getData();
                                            } catch (InterruptedException ignored) {
                                                throw new IllegalStateException("Never happen");
                                            }
                                            for (Facility alreadyExistingFacility : alreadyExistingFacilities) {
                                                tempFacIdToFac.put(alreadyExistingFacility.getId(), alreadyExistingFacility);
                                            }
                                        } else {
                                            futureListenable.setData(entry.getValue());
                                        }

                                    }
                                }

                                synchronized (facIdToFacLock){
                                    facIdToFacFuture.setData(tempFacIdToFac);
                                    facIdToFacLoaded = true;
                                }
                            }


                        }
                    }).start();
                }
            }
        }

        return facIdToFacFuture;
    }

    /**
     * Collects startTypeIds plus all their descendants still present in typeIdToTypes, removing
     * each visited id from that map. The removal claims types, so a type taken by an earlier call
     * is not walked again. Example: start 5 with children 6 and 7, where 7 was already removed,
     * returns {5, 6}. Start ids are always in the result, even when unknown.
     */
    private HashSet<Integer> getIncludedTypeIds(HashMap<Integer, List<Type>> typeIdToChildrenTypes, HashMap<Integer, Type> typeIdToTypes, int[] startTypeIds) {
        LinkedList<Integer> queue = new LinkedList<>();
        for (int startTypeId : startTypeIds) {
            queue.add(startTypeId);
        }
        HashSet<Integer> set = new HashSet<>();

        while (queue.size() > 0) {
            Integer typeId = queue.poll();
            if (typeIdToTypes.containsKey(typeId)) {
                typeIdToTypes.remove(typeId);
            }
            List<Type> childrenTypes = typeIdToChildrenTypes.get(typeId);
            if (childrenTypes != null && childrenTypes.size() > 0) {
                for (Type type : childrenTypes) {
                    int id = type.getId();
                    if (typeIdToTypes.containsKey(id)) {
                        queue.add(id);
                    }
                }
            }
            set.add(typeId);
        }

        return set;
    }

    /**
     * Builds one instant-search index per rank, lowest rank first, from facility names, keywords
     * and addresses. Types are split into ranks by walking the type tree from each SearchRank's
     * ids, and the last rank takes every type no earlier rank claimed. The worker waits on
     * facilities, children types and types, in that order.
     */
    public FutureListenable<ArrayList<InstantSearch<Integer>>> requestInstantSearch() {

        if (!instantSearchLoaded) {
            synchronized (instantSearchLock) {
                if(!instantSearchLoaded&&!loadinginstantSearch){
                    loadinginstantSearch = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            FutureListenable<HashMap<Integer, Facility>> facilityMapFuture = requestFacIdToFac();
                            HashMap<Integer, Facility> facIdToFacs;
                            try {
                                facIdToFacs = facilityMapFuture.getData();
                            } catch (InterruptedException ignored) {
                                throw new IllegalStateException("Never happen");
                            }

                            Future<HashMap<Integer, List<Type>>> childrenTypeMapFuture = requestTypeIdToChildrenTypes();
                            HashMap<Integer, List<Type>> typeIdToChildrenTypes;
                            try {
                                typeIdToChildrenTypes = childrenTypeMapFuture.getData();
                            } catch (InterruptedException e) {
                                throw new IllegalStateException("Never happen");
                            }

                            Future<HashMap<Integer, Type>> typeMapFuture = requestTypeIdToTypes();
                            HashMap<Integer, Type> typeIdToTypes;
                            try {
                                typeIdToTypes = typeMapFuture.getData();
                            } catch (InterruptedException e) {
                                throw new IllegalStateException("Never happen");
                            }


                            // The map is cloned because getIncludedTypeIds removes entries, and
                            // the shared type map must stay whole for other callers.
                            HashMap<Integer, Type> unUsedTypes = (HashMap<Integer, Type>) typeIdToTypes.clone();

                            HashSet<Integer> hardCodeFilterSet = null;
                            // With the filter on, the hidden type subtree is claimed first. Its
                            // types are removed before ranking and so end up in no rank.
                            if (evrelio.ConstantValue.setFilter) {
                                int[] hardcodedFilter = {HCConstants.HARDCODED_INVISIBLE_TYPE_ID};
                                hardCodeFilterSet = getIncludedTypeIds(typeIdToChildrenTypes, unUsedTypes, hardcodedFilter);
                            }

                            ArrayList<HashSet<Integer>> rankIds = new ArrayList<>();
                            SearchRank[] ranks = SearchRank.values();
                            for (int i = 0; i < ranks.length; i++) {
                                int[] ids = ranks[i].ids;

                                HashSet<Integer> set;
                                // The last SearchRank ignores its ids and takes every type not yet
                                // claimed.
                                if (i == ranks.length - 1) {
                                    set = new HashSet<>(unUsedTypes.keySet());
                                    unUsedTypes.clear();
                                } else {
                                    set = getIncludedTypeIds(typeIdToChildrenTypes, unUsedTypes, ids);
                                }
                                rankIds.add(set);

                                // Stops early once all types are claimed. rankIds can then hold
                                // fewer sets than there are SearchRank values, and rankCount below
                                // counts only the sets actually built.
                                if (unUsedTypes.size() == 0) {
                                    break;
                                }
                            }

                            // Maps each type id to the index of its set, which is its rank number.
                            HashMap<Integer, Integer> typeIdToRank = new HashMap<>();
                            int rankCount = 0;
                            Iterator<HashSet<Integer>> iterator = rankIds.iterator();
                            while (iterator.hasNext()) {
                                HashSet<Integer> set = iterator.next();
                                for (Integer typeId : set) {
                                    typeIdToRank.put(typeId, rankCount);
                                    Log.e("jjj", typeId+" "+rankCount);
                                }
                                rankCount++;
                            }

                            // Each rank gets two parallel lists: entry i of the names list is a
                            // searchable string, and entry i of the ids list is the facility it
                            // belongs to.
                            ArrayList<ArrayList<Integer>> sortKeyFacIds = new ArrayList<>();
                            ArrayList<ArrayList<String>> sortKeyName = new ArrayList<>();

                            for (int i = 0; i < rankCount; i++) {
                                sortKeyFacIds.add(new ArrayList<Integer>());
                                sortKeyName.add(new ArrayList<String>());
                            }


                            for (Map.Entry<Integer, Facility> entry : facIdToFacs.entrySet()) {
                                int facId = entry.getKey();
                                Facility facility = entry.getValue();
                                int[] typeIds = facility.getUniTypeId();

                                boolean hasVisibleType = false;

                                // With the filter on, a facility counts as visible only if at
                                // least one of its types lies outside the hidden subtree. A
                                // facility with no types is then left out.
                                loop:
                                for (Integer typeId:typeIds){
                                    if(evrelio.ConstantValue.setFilter && hardCodeFilterSet!=null && !hardCodeFilterSet.contains(typeId)){
                                        hasVisibleType = true;
                                        break loop;
                                    }
                                }

                                // With the filter off, every searchable facility is indexed,
                                // whatever its types.
                                if ((hasVisibleType || !evrelio.ConstantValue.setFilter) && facility.getSearchable() == 1) {
                                    int rank = Integer.MAX_VALUE;
                                    boolean debug = false;
                                    for (int typeId:typeIds){
                                        if(typeId==100028){
                                            Log.e("jjj", "rank: "+rank+", "+typeIdToRank.get(typeId));
                                            debug = true;
                                        }
                                        // A facility goes to the best (lowest) rank among its
                                        // types. Example: types ranked 1 and 0 put it in rank 0.
                                        // A type with no rank is unclaimed, so it counts as the last.
                                        Integer typeRank = typeIdToRank.get(typeId);
                                        rank = Math.min(rank, typeRank == null ? rankCount - 1 : typeRank);
                                    }
                                    if(debug){
                                        Log.e("jjj", "facId:"+facId+ " rank:"+rank);
                                    }

                                    // Each facility goes into exactly one rank but may add several
                                    // entries there.
                                    ArrayList<Integer> facIds = sortKeyFacIds.get(rank);
                                    ArrayList<String> names = sortKeyName.get(rank);


                                    // Adds one entry per parsed name value, so each language's
                                    // name can be matched.
                                    for (String name : LanguageController.getParsablePairs(facility.getName()).values()) {
                                        facIds.add(facId);
                                        names.add(name);
                                    }

                                    // Keywords and address are added as whole strings, and only
                                    // when they are non-empty.
                                    String keywords = facility.getKeywords();
                                    if(keywords!=null && keywords.length()>0){
                                        facIds.add(facId);
                                        names.add(keywords);
                                    }

                                    String address = facility.getAddress();
                                    if(address!=null && address.length()>0){
                                        facIds.add(facId);
                                        names.add(address);
                                    }
                                }
                            }

                            // Index i of searchs holds rank i, so readers can go through ranks in
                            // list order.
                            ArrayList<InstantSearch<Integer>> searchs = new ArrayList<>();
                            for(int i=0;i<rankCount;i++){
                                searchs.add(createInstantSearch(sortKeyName.get(i), sortKeyFacIds.get(i)));
                            }


                            // setData is called under the lock before the loaded flag is set,
                            // matching the other loaders.
                            synchronized (instantSearchLock) {
                                instantSearchFuture.setData(searchs);
                                instantSearchLoaded = true;
                            }
                        }
                    }).start();
                }
            }

        }
        return instantSearchFuture;
    }


    /**
     * Static wrapper that asks the given index for a new helper, passing false. It reads no
     * SiteData state.
     */
    public static SearchHelper<Integer> createNewSearchHelper(InstantSearch<Integer> instantSearch) {
        return instantSearch.createSearchHelper(false);
    }


    /**
     * Callers pass parallel lists, with entry i of names tagged by entry i of objs. The third
     * argument is null.
     */
    private InstantSearch<Integer> createInstantSearch(ArrayList<String> names, ArrayList<Integer> objs) {
        InstantSearch<Integer> instantSearch = new InstanceSearchM<>(true, false);
        instantSearch.addStrings(names, objs, null);
        return instantSearch;
    }


    /**
     * Declaration order is rank order, so FIRST becomes rank 0. OTHERS has no ids because, as the
     * last value, it takes all unclaimed types. A value added before OTHERS adds a rank.
     */
    private enum SearchRank{
        FIRST( HCConstants.HARDCODED_SORTED_FIRST_IN_INSTANT_SEARCH),
        OTHERS( );

        public int[] ids;

        private SearchRank(int... ids){
            this.ids = ids;
        }
    }


}
