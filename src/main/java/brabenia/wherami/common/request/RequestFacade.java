/*
 * Gives the app one static entry point for site data. Each method either opens the per-site
 * database through DBFacade.get(site.key) or calls the HttpRequest singleton. Most asynchronous
 * variants run that work on a new Thread and hand the outcome to a RequestListener as (result,
 * null) or (null, exception). init must run before any method that builds file paths, because
 * those join the shared privateDir with "/wherami/<siteKey>/" and the path stored in an Img row.
 * Unless a Handler is posted to, listeners are called on the worker thread, so callers that touch
 * views can pass a RequestListenerOnUIThread.
 */
package brabenia.wherami.common.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import brabenia.wherami.common.http.HttpHelper;
import brabenia.wherami.dataapi.db.DBFacade;
import brabenia.wherami.dataapi.db.DBManager;
import brabenia.wherami.dataapi.db.table.local.FacTypeLookup;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.db.table.server.Img;
import brabenia.wherami.dataapi.db.table.server.Pano;
import brabenia.wherami.dataapi.db.table.server.Ref;
import brabenia.wherami.dataapi.db.table.server.Site;
import brabenia.wherami.dataapi.db.table.server.Stat;
import brabenia.wherami.dataapi.db.table.server.Type;
import brabenia.wherami.dataapi.db.table.server.dynamic.Advertisement;
import brabenia.wherami.dataapi.db.table.server.dynamic.Course;
import brabenia.wherami.dataapi.db.table.server.dynamic.Event;
import brabenia.wherami.dataapi.db.util.Model;
import brabenia.wherami.dataapi.db.util.ModelRUDDATA;
import brabenia.wherami.dataapi.db.util.ServerModel;
import brabenia.wherami.dataapi.json.JsonParser;
import brabenia.wherami.dataapi.model.FacilityInfo;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.DataPath;
import brabenia.wherami.lbs.datatype.AreaInfo;

import org.json.JSONException;

public class RequestFacade {
	private static final String OUTDOOR_NAME = "[{\"en\":\"outside\"},{\"chn-hk\":\"室外\"}]";
	/**
	 * Main-looper handler used only by getVersions to deliver its successful result.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());
	private static String privateDir;
	/**
	 * Per-site cache from image id to stored image path. getImgPath fills it lazily and is the
	 * only method here that adds entries.
	 */
	private static Map<String, Map<Integer, String>> imgPaths = new HashMap<String, Map<Integer, String>>();

	public static void init(final Context ctx) {
		// Stores the parent of the app's private directory returned by getDir. hasInit reports
		// whether this ran, and every path built from privateDir assumes it did.
		privateDir = ctx.getApplicationContext().getDir("", Context.MODE_PRIVATE).getParent();
	}

	public static void downloadZipFile(final SiteConfig site,
			final File saveZipFile, final ProgressListener progressListener,
			final RequestListener<Boolean> onFinishedListener) {

		// Callbacks go to the caller's looper when it has one, else to the main looper. Only if
		// neither exists are the listeners called directly on the download thread.
		final Handler handler;
		Looper looper = Looper.myLooper();
		if (looper == null)
			looper = Looper.getMainLooper();
		if (looper == null) {
			handler = null;
		} else {
			handler = new Handler(looper);
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HttpRequest.getInstance()
							.downloadZipFile(site, saveZipFile,
									new HttpHelper.OnDataBufferChangedListener() {

										@Override
										public void onDataBufferChanged(
												final float percentage) {
											if (handler == null) {
												progressListener
														.onProgress(percentage);
											} else {
												// Each progress update is posted as its own message,
												// so the listener sees percentages in the order the
												// download reports them.
												handler.post(new Runnable() {
													@Override
													public void run() {
														progressListener
																.onProgress(percentage);
													}

												});
											}

										}
									});
					// Success reports a final progress of 1.0 before onResult(true, null), so a
					// progress display reaches its end even if the last buffer update stopped
					// below 1.0.
					if (handler == null) {
						progressListener.onProgress(1.0f);
						onFinishedListener.onResult(true, null);
					} else {
						handler.post(new Runnable() {

							@Override
							public void run() {
								progressListener.onProgress(1.0f);
								onFinishedListener.onResult(true, null);
							}

						});
					}
				} catch (final IOException e) {
					// On IOException only onResult(false, e) is sent, and no final progress value
					// follows.
					e.printStackTrace();
					if (handler == null) {
						onFinishedListener.onResult(false, e);
					} else {
						handler.post(new Runnable() {

							@Override
							public void run() {
								onFinishedListener.onResult(false, e);
							}

						});
					}
				}
			}
		}).start();

	}

	public static void getVersions(final SiteConfig site, final String tableName,
			final RequestListener<HashMap<String, Integer>> l) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final HashMap<String, Integer> versions = HttpRequest
							.getInstance().checkVersion(site, tableName);
					// Success is posted to the main looper, while both catch branches call the
					// listener directly on this worker thread.
					handler.post(new Runnable() {

						@Override
						public void run() {
							l.onResult(versions, null);
						}

					});
				} catch (JSONException e) {
					e.printStackTrace();
					l.onResult(null, e);
				} catch (IOException e) {
					e.printStackTrace();
					l.onResult(null, e);
				}
			}
		}).start();
	}

	public static void searchFacilities(final SiteConfig site, final String keyword,
			final ArrayList<Integer> areaIds, final ArrayList<Integer> typeIds,
			final RequestListener<List<Facility>> l) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Facility> result = DBFacade.get(site.key).searchFacilities(keyword,
						areaIds, typeIds);
				// The index advances only when the element is kept, because remove shifts later
				// elements left. For [valid, invalid, invalid, valid], i stays at 1 through two
				// removals and then moves on.
				for (int i = 0; i < result.size();) {
					Facility f = result.get(i);
					if (f.isValid()) {
						++i;
					} else {
						result.remove(i);
					}
				}
				l.onResult(result, null);
			}
		}).start();
	}

	public static void getEvents(final SiteConfig site, final Integer areaId,
			final RequestListener<List<Event>> l) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Any exception from the request, not only an I/O one, reaches the listener
					// with a null result. The ads and course queries below follow the same
					// pattern.
					List<Event> result = HttpRequest.getInstance().getEvents(site,
							areaId);
					l.onResult(result, null);
				} catch (Exception e) {
					e.printStackTrace();
					l.onResult(null, e);
				}
			}
		}).start();
	}

	public static void getAds(final SiteConfig site,
			final RequestListener<List<Advertisement>> l) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<Advertisement> result = HttpRequest.getInstance()
							.getAds(site);
					l.onResult(result, null);
				} catch (Exception e) {
					e.printStackTrace();
					l.onResult(null, e);
				}
			}
		}).start();
	}

	public static void getCoursesByKeywords(final SiteConfig site, final String keyWord,
			final int startIndex, final RequestListener<Pair<List<Course>, Boolean>> l) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Pair<List<Course>, Boolean> result = HttpRequest.getInstance()
							.getCourses(site, keyWord, startIndex);
					l.onResult(result, null);
				} catch (Exception e) {
					e.printStackTrace();
					l.onResult(null, e);
				}
			}
		}).start();
	}

	public static void getCoursesByCodeAndSection(final SiteConfig site,
			final String code, final String section,
			final RequestListener<List<Course>> l) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<Course> result = HttpRequest.getInstance()
							.getCourseByCodeAndSection(site, code, section);
					l.onResult(result, null);
				} catch (Exception e) {
					e.printStackTrace();
					l.onResult(null, e);
				}
			}
		}).start();
	}

	public static void getCoursesBySection(final SiteConfig site,
			final List<String> sections, final RequestListener<List<Course>> l) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<Course> result = HttpRequest.getInstance()
							.getCourseBySection(site, sections);
					l.onResult(result, null);
				} catch (Exception e) {
					e.printStackTrace();
					l.onResult(null, e);
				}
			}
		}).start();
	}

	public static Bitmap getImgFromSDCard(int imgId, String siteKey)
			throws FileNotFoundException {
		// Returns null when the id has no stored path, the file is absent, or BitmapFactory cannot
		// decode the stream.
		String path = getImgPath(imgId, siteKey);
		if (path != null) {
			File f = new File(privateDir+"/wherami/"+siteKey +"/" + path);
			if (f.exists()) {
				FileInputStream in = new FileInputStream(f);
				try {
					return BitmapFactory
							.decodeStream(in);
				} finally {
					try {
						// The stream is closed even when decoding throws, and a failure to close
						// is only logged.
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}

	public static String getImgPath(int imgId, String siteKey) {
		Map<Integer, String> paths = imgPaths.get(siteKey);
		boolean needsLookup = false;
		if (paths == null) {
			paths = new HashMap<>();
			imgPaths.put(siteKey, paths);
			needsLookup = true;
		} else {
			needsLookup = !paths.containsKey(imgId);
		}

		if (needsLookup) {
			Img imgInfo = DBFacade.get(siteKey).findById(Img.class,
					String.valueOf(imgId));
			// A missing Img row caches null. containsKey then finds the id, so the next call for
			// it returns null without another query.
			paths.put(imgId, imgInfo == null ? null : imgInfo.getImPath());
		}
		return paths.get(imgId);
	}

	public static List<Facility> getFacilitiesByAreaId(SiteConfig site, int areaId) {
		// Drops invalid facilities in place through the iterator and returns that same list.
		List<Facility> fs = DBFacade.get(site.key).findByOneField(Facility.class,
				"areaId", String.valueOf(areaId));
		for (Iterator<Facility> iter = fs.iterator(); iter.hasNext();) {
			if (!iter.next().isValid()) {
				iter.remove();
			}
		}
		return fs;
	}

	public static void getFacilitiesByAreaId(final SiteConfig site, final int areaId,
			final RequestListener<List<Facility>> l) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Delegates to the synchronous overload and delivers the result on the worker
				// thread.
				List<Facility> result = getFacilitiesByAreaId(site, areaId);
				l.onResult(result, null);
			}
		}).start();
	}

	public static void getPLItemsByAreaId(final SiteConfig site, final int areaId,
			final RequestListener<List<Pano>> l) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Applies the same isValid filtering to the panoramas of the area.
				List<Pano> panos = DBFacade.get(site.key).findByOneField(Pano.class,
						"areaId", String.valueOf(areaId));
				for (Iterator<Pano> iter = panos.iterator(); iter.hasNext();) {
					if (!iter.next().isValid()) {
						iter.remove();
					}
				}
				l.onResult(panos, null);
			}
		}).start();
	}

	public static void getAllFacilityTypes(final SiteConfig site,
			final RequestListener<List<FacilityInfo>> l) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Type> allTypes = DBFacade.get(site.key).findAllByTable(Type.class);
				List<FacilityInfo> result = new ArrayList<FacilityInfo>();

				// A null or empty type table yields an empty list, never null.
				if (allTypes != null && allTypes.size() > 0) {
					for (Type type : allTypes) {
						result.add(new FacilityInfo(type.getDescription(), type
								.getId(), type.getLogoID()));
					}
				}
				l.onResult(result, null);
			}
		}).start();
	}

	public static void getTypes(final SiteConfig site, final RequestListener<List<Type>> l) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Type> allTypes = DBFacade.get(site.key).findAllByTable(Type.class);
				// Whatever findAllByTable returns is passed through unfiltered and unconverted.
				l.onResult(allTypes, null);
			}
		}).start();
	}

	public static List<Ref> getAllRefs(SiteConfig site) {
		return DBFacade.get(site.key).findAllByTable(Ref.class);
	};

	public static void updateDataFile(SiteConfig site, String url, File f)
			throws IOException {
		HttpRequest.getInstance().updateDataFile(site, url, f);
	}

	/**
	 * 数据库查询fromDB
	 */
	public static List<String> getAllAreaMapPath(SiteConfig site) {
		List<Area> areas = DBFacade.get(site.key).findAllByTable(Area.class);
		List<String> resultPath = new ArrayList<String>();

		// Uses each image's download path (getImDlPath), not the stored path the other methods
		// join onto privateDir. Areas whose Img row is missing are skipped, and an area with a
		// null image id throws.
		for (Area area : areas) {
			Img img = DBFacade.get(site.key).findById(Img.class,
					area.getImgId().toString());
			if (img != null) {
				resultPath.add(img.getImDlPath());
			}
		}
		return resultPath;
	}

	public static TreeMap<Integer, AreaInfo> getAreaInfos(SiteConfig site) {
		// Keyed by area id in a TreeMap, so iteration runs in ascending area id. An area listed by
		// two buildings keeps the values from the later building.
		TreeMap<Integer, AreaInfo> res = new TreeMap<Integer, AreaInfo>();
		List<Building> buildings = DBFacade.get(site.key).findAllByTable(Building.class);
		for (Building building : buildings) {
			// Building.areas holds a JSON integer array of area ids, and a building whose list
			// parses to null is skipped. The ids become strings for findByIds, e.g. [3, 7] becomes
			// {"3", "7"}.
			Integer[] areaInts = JsonParser
					.parseIntArray(building.getAreas());
			if (areaInts == null)
				continue;
			String[] areaIds = new String[areaInts.length];
			for (int i = 0; i < areaInts.length; i++) {
				areaIds[i] = "" + areaInts[i];
			}
			List<Area> areas = DBFacade.get(site.key).findByIds(Area.class, areaIds);

			for (Area area : areas) {
				AreaInfo info = new AreaInfo();
				// getAltitude, getScale and getImgId are unboxed or dereferenced here, so an area
				// or building missing them throws. Building.getNorth always returns 45.0.
				info.altitude = (float) area.getAltitude().doubleValue();
				info.mAreaId = area.getId();
				info.mBuildingId = building.getId();
				info.mBuildingName = building.getName();
				info.mAreaName = area.getName();
				info.mNorthOrientation = building.getNorth().floatValue();
				info.mScale = building.getScale();
				Img img = DBFacade.get(site.key).findById(Img.class,
						area.getImgId().toString());
				if (img != null) {
					// Left unset when the area's Img row is missing.
					info.mMapPath = privateDir+"/wherami/"+site.key +"/"+ img.getImPath();
				}
				res.put(info.mAreaId, info);
			}
		}
		return res;
	}
	
	/**
	 * query database to fill the Building and all Area of this Building.
	 * @param site
	 * @param sortAreas
	 * @return
	 */
	public static List<Building> getBuildingWithAreas(SiteConfig site, boolean sortAreas) {
		List<Building> buildings = DBFacade.get(site.key).findAllByTable(Building.class);
		List<Building> res = new ArrayList<Building>();
		// Unlike getAreaInfos, a building with no parsable area list is still returned, with no
		// area list set here.
		for (Building building : buildings) {
			Integer[] areaInts = JsonParser
					.parseIntArray(building.getAreas());
			if (areaInts != null) {
				String[] areaIds = intsToStrs(areaInts);
				List<Area> areas = DBFacade.get(site.key).findByIds(Area.class, areaIds);
				
				for (Area area : areas) {
					Img img = DBFacade.get(site.key).findById(Img.class,
							area.getImgId().toString());
					if (img != null) {
						area.setMapPath(privateDir+"/wherami/"+site.key +"/"+ img.getImPath());	
					} 
				}
				
				building.setAreaList(areas);
			}
			res.add(building);
		}
		
		if (sortAreas && res != null) {
			for (Building building : res) {
				// highest altitude first
				Collections.sort(building.getAreaList(), new Comparator<Area>() {

					@Override
					public int compare(Area lhs, Area rhs) {
						// Returns -1 when lhs is higher, so altitudes 3.0 and 10.0 sort as 10.0,
						// 3.0. A null altitude on either side compares as equal.
						Double la = lhs.getAltitude();
						Double ra = rhs.getAltitude();
						if (la == null || ra == null)
							return 0;
						if (ra < la) {
							return -1;
						} else if (ra > la) {
							return 1;
						} else {
							return 0;
						}
					}
				});
				
				for (Area area : building.getAreaList()) {
					// Logs each building's sorted order at verbose level.
					Log.v("sortArea", "id:" + area.getId() + ", alt:"
							+ area.getAltitude());
				}
			}
		}
		return res;
	}

	private static String[] intsToStrs(Integer[] areaInts) {
		String[] areaIds = new String[areaInts.length];
		for (int i = 0; i < areaInts.length; i++) {
			areaIds[i] = "" + areaInts[i];
		}
		return areaIds;
	}
	
	/**
	 * query database to fill the Building and all Area of this Building.
	 * @param site
	 * @param sortAreas
	 * @param l
	 */
	public static void getBuildingWithAreas(final SiteConfig site, final boolean sortAreas, final RequestListener<List<Building>> l) {
		new Thread() {
			@Override
			public void run() {
				List<Building> res = getBuildingWithAreas(site, sortAreas);
				l.onResult(res, null);
			}
		}.start();
	}
	
	/**
	 * query database to fill the Building and all Area of this Building.
	 * @param sites
	 * @param sortAreas
	 * @param l
	 */
	public static void getAllBuildingWithAreas(final List<SiteConfig> sites, final boolean sortAreas, final RequestListener<HashMap<Integer, List<Building>>> l) {
		new Thread() {
			@Override
			public void run() {
				// Maps SiteConfig.id to that site's buildings. A site whose query throws is logged
				// and left out, and the listener still gets the map with a null exception.
				HashMap<Integer, List<Building>> m = new HashMap<>();
				for (SiteConfig s : sites) {
					try {
						List<Building> res = getBuildingWithAreas(s, sortAreas);
						if (res != null)
							m.put(s.id, res);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				l.onResult(m, null);
			}
		}.start();
	}

	public static boolean hasInit() {
		return privateDir != null;
	}

	public static void preProcessDB(SiteConfig site) throws Exception {
		DBFacade.get(site.key).preProcessDB();
	}

	public static List<Img> getAllImgs(SiteConfig site) {
		return DBFacade.get(site.key).findAllByTable(Img.class);
	}

	public static HashMap<Integer, String> getMapPath(Context context,
			Building building, SiteConfig site) {
		// Collects each area's image id as a string; a null id becomes "null" through string
		// concatenation.
		String[] imgIds = new String[building.getAreaList().size()];
		for (int i = 0; i < building.getAreaList().size(); i++) {
			imgIds[i] = "" + building.getAreaList().get(i).getImgId();
		}

		List<Img> imgs = DBFacade.get(site.key).findByIds(Img.class, imgIds);
		HashMap<Integer, String> mapPaths = new HashMap<Integer, String>();
		for (int i = 0; i < building.getAreaList().size(); i++) {
			Area area = building.getAreaList().get(i);
			// Each matched Img is removed from the candidates, so an Img row serves at most one
			// area. Paths come from DataPath.getDataPath rather than privateDir and are keyed by
			// area id.
			for (Iterator<Img> iter = imgs.iterator(); iter.hasNext();) {
				Img img = iter.next();
				if (area.getImgId().equals(img.getId())) {
					String path = DataPath.getDataPath(site, img.getImPath());
					mapPaths.put(area.getId(), path);
					iter.remove();
					break;
				}
			}
		}
		return mapPaths;
	}

	public static Facility getFacilityById(int facilityId, SiteConfig site) {
		Facility fs = DBFacade.get(site.key).findById(Facility.class,
				String.valueOf(facilityId));
		if (fs != null) {
			return fs;
		}
		return null;
	}

	/**
	 * 获取Site,主要是通过Key来查询,获得Site的一些东西
	 * 
	 * @param c
	 */
	public static Site getSite(SiteConfig c) {
		// Only the first row of the site's Site table is used, and a null or empty result gives
		// null.
		List<Site> s = DBFacade.get(c.key).findAllByTable(Site.class);
		if (s != null && s.size() > 0) {
			return s.get(0);
		}
		return null;
	}

	/**
	 * Requests the stats info of the site from the server.
	 * 
	 * @param site
	 * @return
	 * @throws Exception
	 */
	public static String getStats(SiteConfig site) throws Exception {
		return HttpRequest.getInstance().getStats(site);
	}

	public static void updateSiteConfigFile(String url, File path)
			throws IOException {
		HttpRequest.getInstance().getSiteConfigFile(url, path);
	}

	public static void updateDB(SiteConfig siteC,
			Map<Class<? extends ServerModel>, ModelRUDDATA> updateInfo,
			Stat newsStat) throws Exception {
		DBFacade dbm = DBFacade.get(siteC.key);
		// All table changes and the Stat replacement run inside one executeInTransaction call, in
		// the iteration order of updateInfo's entries.
		dbm.executeInTransaction(new DBManager.Transaction() {
			@Override
			public void execute() throws Exception {
				for (Map.Entry<Class<? extends ServerModel>, ModelRUDDATA> e : updateInfo
						.entrySet()) {
					Class<? extends ServerModel> clz = e.getKey();
					ModelRUDDATA rs = e.getValue();
					// For facilities, the FacTypeLookup rows are rebuilt first. Lookups are
					// deleted for every removed, updated and added facility id, then one row per
					// getUniTypeId entry is inserted for each changed facility.
					if (Facility.class.isAssignableFrom(clz)) {
						List<FacTypeLookup> newLookups = new ArrayList<FacTypeLookup>();
						List<Model> changedFacilities = new ArrayList<Model>();
						changedFacilities.addAll(rs.updateData);
						changedFacilities.addAll(rs.addData);
						List<String> removeFacIds = new ArrayList<String>();
						removeFacIds.addAll(rs.remove);
						for (Model model : changedFacilities) {
							Facility facility = (Facility) model;
							// genPureName acts on the same objects held in updateData and addData,
							// so the result is written by the bulkUpdate and bulkInsert further
							// down.
							facility.genPureName();
							int facId = facility.getId();
							removeFacIds.add(String.valueOf(facId));
							int[] typeIds = facility.getUniTypeId();
							// A facility without type ids still has its old lookups deleted but
							// gets no new ones.
							if (typeIds == null)
								continue;
							for (int i : typeIds) {
								FacTypeLookup ftl = new FacTypeLookup();
								ftl.setFacId(facId);
								ftl.setTypeId(i);
								newLookups.add(ftl);
							}
						}
						if (removeFacIds.size() > 0) {
							/*
							 * delete the lookups in chunks of 500 facility ids
							 */
							int max = DBManager.mMaxVariableNumInWhere;
							String[] temp;
							int size = removeFacIds.size();
							// Deletes in slices of at most mMaxVariableNumInWhere ids per
							// statement. With a limit of 500 and 1200 ids, the slices are [0,500),
							// [500,1000) and [1000,1200).
							for (int i = 0, j = 0; i < size; i = j) {
								j = i + max;
								if (j < size) {
									temp = removeFacIds.subList(i, j).toArray(
											new String[max]);
								} else {
									j = size;
									temp = removeFacIds.subList(i, j).toArray(
											new String[j - i]);
								}
								dbm.deleteByField(FacTypeLookup.class,
										"facId", temp);
							}
						}
						if (newLookups.size() > 0)
							dbm.bulkInsert(newLookups, FacTypeLookup.class, false);
					}
					// After the facility branch, every class, Facility included, applies removals,
					// then updates, then inserts to its own table.
					if (rs.remove.size() > 0) {
						String[] temp = new String[rs.remove.size()];
						rs.remove.toArray(temp);
						int rowsToDelete = rs.remove.size();
						int rowsDeleted = dbm.deleteByIds(clz, temp);
						// If fewer rows are deleted than ids given, the thrown exception leaves
						// execute before the remaining entries and the Stat write run.
						if (rowsToDelete != rowsDeleted) {
							throw new Exception((rowsToDelete - rowsDeleted)
									+ " rows are not deleted in Model: " + rs);
						}
					}
					if (rs.updateData.size() > 0)
						dbm.bulkUpdate(rs.updateData, clz, false);
					if (rs.addData.size() > 0)
						dbm.bulkInsert(rs.addData, clz, false);
				}

				// The Stat table is cleared and newsStat written last, only after every model
				// entry has gone through.
				dbm.deleteAll(Stat.class);
				dbm.insertOrUpdate(newsStat);
				Log.e("brabenia_dataupdater_update_detail", "Stat is updated");

			}
		});

	}
}
