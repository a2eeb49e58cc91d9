/*
 * Estimates which map area a device is in, and where on that map it is, from Wi-Fi scans and
 * beacon readings, and reports a smoothed position to a listener. The constructor loads
 * fingerprints and area data on a calculation thread, and only then sets isFinishedInit; Wi-Fi
 * scans posted before that are dropped. Each later scan goes to a floor thread, which sets
 * estimatedMapFileName, and to the calculation thread, which loads that area's mean fingerprints
 * and adds a timestamped position to the point buffer. A projection thread adds the beacon
 * calculator's location every second and queues a curve fit over the last 30 seconds of points.
 * The fitted point is snapped to the region and walkable path, speed-limited and passed to the
 * listener.
 */
package brabenia.wherami.lbs.process;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import brabenia.wherami.lbs.datatype.BssidMap;
import brabenia.wherami.lbs.datatype.LBSCompleteRegion;
import brabenia.wherami.lbs.datatype.LBSRegion;
import brabenia.wherami.lbs.datatype.Location;
import brabenia.wherami.lbs.datatype.PointF;
import brabenia.wherami.lbs.datatype.bin.BinFiler;
import brabenia.wherami.lbs.datatype.mean.MeanPointers;
import brabenia.wherami.lbs.datatype.raw.AP;
import brabenia.wherami.lbs.datatype.raw.APList;
import brabenia.wherami.lbs.method.BeaconPositionCalculator;
import brabenia.wherami.lbs.method.Completeness;
import brabenia.wherami.lbs.method.CosineAlgo;
import brabenia.wherami.lbs.method.CosineAlgoForFloor;
import brabenia.wherami.lbs.method.SimpleBin;
import brabenia.wherami.lbs.process.dataaccess.ReadDataFile;
import brabenia.wherami.lbs.utils.Log;
import brabenia.wherami.lbs.utils.pathfinder.PathFinder;

public class BrabeNiaLBSCalculation {
	/**
	 * Speed cap per second in meters; multiplied by an area's scale it becomes
	 * usingDistanceConstraint in map units.
	 */
	private final static float distanceConstraintPerSecondInMeter = 4f;
	/**
	 * Accuracy radius in meters, scaled the same way into usingRadius, which is sent with each
	 * reported point.
	 */
	private final static float radiusInMeter = 8f;

	private String rootDirectory;
	private HandlerThread calculationHandlerThread,projectionHandlerThread,floorHandlerThread;
	private SensorManager sensorManager;


	/**
	 * Set only after every loading step succeeds; an IOException during loading leaves it false,
	 * so Wi-Fi scans stay ignored.
	 */
	private boolean isFinishedInit=false;

	/**
	 * Current area id as a string, written by the floor thread, the beacon path and calculate;
	 * calculate reloads fingerprints whenever it differs from usingFloorName.
	 */
	private String estimatedMapFileName = null;

	/**
	 * Loaded for both floor selection methods; floors below is loaded only for cosine.
	 */
	private ArrayList<BinFiler> binFilers = null;
	private HashMap<String, MeanPointers> floors = null;

	private MeanPointers meanPointers = null;
	private LBSCompleteRegion completeRegion = null;
	private Handler handler;
	private Handler floorHandler;

	private String deviceId = null;

	private boolean isContinue = false;
	private OnLocationFinishListener mOnLocationFinishListener = null;
	private float estimatedOrientation  = 250;

	public interface OnOrientationChangedListener{
		void onOrientationChanged(float estimatedOrientation);
	}
	private OnOrientationChangedListener mOnOrientationChangedListener = null;
	protected interface OnReadingDataBebginListener{
		void onReadingDataBegin();
	}
	private OnReadingDataBebginListener mOnReadingDataBebginListener = null;
	protected interface OnLocationFinishListener{
		void onLocationFinish(String mapname,PointF[] poission, Float[] radious,String type, APList apList);
	}
	private float mNorthOrientation = 0;
	private int defaultOrientation = 1;
	/**
	 * These four maps are keyed by the area id as a string and are replaced by the loader's
	 * results.
	 */
	private HashMap<String, Float> mNorthOriens = new HashMap<String, Float>();
	private HashMap<String, Float> mAreaScales = new HashMap<String, Float>();
	private HashMap<String, Float> mAreaAltitudes = new HashMap<String, Float>();
	private HashMap<String, String> mAreaBuildingNames = new HashMap<String, String>();
	private HashMap<Integer, List<LBSRegion>> mBoundaryRegions = new HashMap<Integer, List<LBSRegion>>();
	//index is areaId
	private HashMap<Integer, LBSCompleteRegion> mCompleteRegions = new HashMap<Integer, LBSCompleteRegion>();
	//indexes are areaId but only for indoor regions
	private HashMap<Integer, LBSCompleteRegion> mCompleteIndoorRegions = new HashMap<Integer, LBSCompleteRegion>();
	private final float cosineBaseSimThreshold = 0.9f;
	/**
	 * Timestamped floor names; findMostFrequentFloors drops old entries and counts the rest.
	 */
	private ArrayList<AbstractMap.SimpleEntry<Long, String>> floorVotes=new ArrayList<AbstractMap.SimpleEntry<Long, String>>();

	private String mSite = "";
	private String mDataFilePath = "";
	private boolean isSwitchingSite = false;
	private final boolean isFakeEstAdded = false;
	private final int[] fakeEstAreas = new int[]{9002,9003};
	private final int fakeSwitchAreaCount = 20;
	private final long fakeEstPeriod = 1000;
	private final Rect fakeEstRect = new Rect(777,333,2641,955);
	private final Random fakeRandom = new Random(System.currentTimeMillis());
	private BeaconPositionCalculator mBeaconPositionCalculator = new BeaconPositionCalculator();

	/**
	 * When readable, its recorded scans replace live scans in a round-robin through
	 * fakeClientAPList.
	 */
	private final File fakeTrackFile;
	private APList[] fakeClientAPList=null;
	private int fakeClientAPListCounter = 0;

	/**
	 * Area whose mean fingerprints are currently in meanPointers; a mismatch with
	 * estimatedMapFileName triggers a reload.
	 */
	private String usingFloorName = null;
	/**
	 * Stays 1 until an area with a known scale is chosen, so the speed cap is one map unit per
	 * second before that.
	 */
	private float usingDistanceConstraint = 1f;
	private float usingRadius = radiusInMeter;
	/**
	 * Accessed only through getPoints so that adding, pruning, reading and clearing happen under
	 * the object's lock.
	 */
	private ArrayList<AbstractMap.SimpleEntry<Long, PointF>> points= new ArrayList<AbstractMap.SimpleEntry<Long, PointF>>();
	private enum PointsAction{
		addPoint,
		readPoints,
		clearPoints,
	}
	private enum FloorSelectionMethod{
		cosine,
		bin,
	}
	private FloorSelectionMethod mFloorSelectionMethod = FloorSelectionMethod.cosine;

	/**
	 * Last reported point; outputCalibratedResult uses it as the path start and the speed limit
	 * origin.
	 */
	private PointF prePoint = null;
	/**
	 * Time of the last output attempt, including rejected ones, so the speed allowance counts from
	 * that attempt.
	 */
	private long lastTime = 0;
	private Executor projectionExecutor = Executors.newCachedThreadPool();
	private File hardcodeFloorFile;
	private File hardcodeFloorSwitchFolder;

	/**
	 * The site name picks the floor method, the file paths are fixed from the app's data
	 * directory, and loading runs asynchronously on the calculation thread, so callers must wait
	 * for onLoadFinished before scans have any effect.
	 */
	public BrabeNiaLBSCalculation(String file,String site, Context context, Runnable onLoadFinished) {

		ReadDataFile.clearAreaInfos();
		if(site.contains("hkust")){
			mFloorSelectionMethod = FloorSelectionMethod.bin;
		}else{
			mFloorSelectionMethod = FloorSelectionMethod.cosine;
		}
		hardcodeFloorFile = new File(context.getFilesDir().getParentFile(),"mtrectest/"+site+"/floor.txt");
		hardcodeFloorSwitchFolder = new File(context.getFilesDir().getParentFile(),"mtrectest/"+site+"/floor_switch");
		fakeTrackFile = new File(context.getFilesDir().getParentFile(),"mtrectest/"+site+"/client.c");
		mSite = site;
		mDataFilePath = file;
		rootDirectory = file + "/" + site;
		Log.v("rootDirectory", rootDirectory);
		calculationHandlerThread = new HandlerThread("FingerPrintCalculation");
		calculationHandlerThread.start();
		handler = new Handler(calculationHandlerThread.getLooper());
		floorHandlerThread = new HandlerThread("floor selection use");
		floorHandlerThread.start();
		floorHandler = new Handler(floorHandlerThread.getLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					if(mOnReadingDataBebginListener!=null){
						mOnReadingDataBebginListener.onReadingDataBegin();
					}
					Log.d("firstCal","init");
					String bssidMap = ReadDataFile.getBssidFilePath(mDataFilePath, mSite);
					if(bssidMap!=null){
						ReadDataFile.readEncryptBssidMap(bssidMap);
					}
					// a recorded scan track replaces the live scans when present
					if(fakeTrackFile.canRead()){
						// Each non-empty line is one scan of hex BSSID and level pairs split by
						// commas or semicolons; a trailing item without a partner is skipped by
						// the i+1 bound.
						try {
							ArrayList<APList> apLists = new ArrayList<APList>();
							String[] lines = Files.toString(fakeTrackFile,Charset.forName("UTF-8")).split("\n");
							for(String line:lines){
								if(line.length()>0){
									String[] items = line.split("[,;]");
									APList apList = new APList();
									for(int i=0;i+1<items.length;i+=2){
										// The hex BSSID is parsed as a long and mapped to the
										// internal id through BssidMap.
										AP ap = new AP(BssidMap.getInstance().getId(Long.parseLong(items[i], 16)));
										ap.level = Short.parseShort(items[i+1]);
										apList.put(ap.BSSID, ap);
									}
									apLists.add(apList);
								}
							}
							fakeClientAPList = apLists.toArray(new APList[apLists.size()]);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					Log.d("rockForTest","start reading");

					// Bin mode needs only the bin directories, while cosine mode also needs the
					// mean file of every floor.
					switch (mFloorSelectionMethod) {
						case bin:
							binFilers = ReadDataFile.readEncryptBinDirectory(mDataFilePath, mSite);
							break;
						case cosine:
							binFilers = ReadDataFile.readEncryptBinDirectory(mDataFilePath, mSite);
							floors = ReadDataFile.readAllEncrytMeanFile(mDataFilePath, mSite);
							Log.d("firstCal",floors.size()+":"+(floors.size()>0?floors.values().iterator().next().size() : "nil"));
							break;
						default:
							break;
					}
					Log.d("rockForTest","finished reading");
					mCompleteIndoorRegions = ReadDataFile.readAllIndoorRegions(rootDirectory);
					// read north orientation and area scales for all areas
					mNorthOriens = ReadDataFile.readNorthOrientationFromDB(mSite);
					Log.v("firstCal", "mNorthOriens:"+mNorthOriens.toString());
					mAreaScales = ReadDataFile.readAreaScaleFromDB(mSite);
					mAreaAltitudes = ReadDataFile.readAreaAltitudeFromDB(mSite);
					mAreaBuildingNames = ReadDataFile.readAreaBuildingNameFromDB(mSite);
					mCompleteRegions = ReadDataFile.readAllRegionsFromDB(mSite);
					// Boundary regions are derived from the complete regions, so this must follow
					// the region read.
					mBoundaryRegions = ReadDataFile.findBoundaryRegions(mCompleteRegions, rootDirectory);
					Log.d("firstCal","finished init");
					// The callback runs on the calculation thread before isFinishedInit is set, so
					// scans posted during it are still dropped.
					if (onLoadFinished != null) {
						onLoadFinished.run();
					}
					isFinishedInit = true;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});


		projectionHandlerThread = new HandlerThread("Curve Projection");
		projectionHandlerThread.start();
		final Handler projectionHandler = new Handler(projectionHandlerThread.getLooper());
		// Reposts itself every 1000 ms until the projection thread's looper quits.
		projectionHandler.post(new Runnable() {
			@Override
			public void run() {
				//get Current Estimation from locator
				Location loc = mBeaconPositionCalculator.getCurrentLocation();
				String ppbMsg = "no est";
				if(loc!=null){
					ppbMsg = loc.pts[0]+","+loc.pts[1];
				}
				Log.d("ppb_est",ppbMsg);
				if(loc!=null){
					// Beacon positions get the current time as timestamp and enter the same buffer
					// as Wi-Fi estimates.
					changeP(true, new AbstractMap.SimpleEntry<Long, PointF>(System.currentTimeMillis(), new PointF(loc.pts[0],loc.pts[1])));
				}
				// Queues a projection each tick even when no new point was added.
				update();
				projectionHandler.postDelayed(this,1000);
			}
		});

		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);


	}


	public void switchToFixLocation(){
		isContinue = false;
	}

	/**
	 * With a recorded track, the passed scan is replaced by the next track entry; with three
	 * entries the counter runs 0, 1, 2, 0. The post time is captured so both workers can skip work
	 * that waited 1000 ms or more.
	 */
	protected void postCalculate(APList scan, ArrayList<APList> apLists, String type, boolean isContinue, Integer familarArea) {
		if(fakeClientAPList!=null){
			scan = fakeClientAPList[fakeClientAPListCounter];
			fakeClientAPListCounter = (fakeClientAPListCounter+1)%fakeClientAPList.length;
		}
		Log.v("rockC", "receive rssi");
		if(isFinishedInit){
			final long currentTimeMillis = System.currentTimeMillis();
			final APList capturedList = scan;
			// Floor and position run on separate threads with no fixed order, so calculate may
			// still use the area chosen from an earlier scan.
			floorHandler.post(new Runnable() {
				@Override
				public void run() {
					if(!isSwitchingSite){
						calculateFloor(capturedList, type, currentTimeMillis, familarArea);
					}
				}
			});
			handler.post(new Runnable() {
				@Override
				public void run() {

					if(!isSwitchingSite){
						calculate(capturedList,currentTimeMillis);
					}
				}
			});
		}

	}

	// Beacon data coming function
	protected void postCalculate(final String majorMinor, final int rssi, final long currentTimeMillis) {
		// Beacon records are handled on the calculation thread, so they are serialized with
		// calculate.
		handler.post(new Runnable() {
			@Override
			public void run() {
				mBeaconPositionCalculator.addOneScanRecord(mSite, majorMinor, rssi, currentTimeMillis);
				Location loc = mBeaconPositionCalculator.getCurrentLocation();
				if(loc!=null){
					synchronized (BrabeNiaLBSCalculation.this) {
						// The beacon area replaces the current area directly; usingFloorName is
						// left as it was, so the next Wi-Fi calculate sees the mismatch and
						// reloads fingerprints.
						estimatedMapFileName = String.valueOf(loc.areaId);
						completeRegion = mCompleteRegions.get(loc.areaId);

						Float scale = mAreaScales.get(estimatedMapFileName);
						if(scale!=null){
							// For example, a scale of 20 gives 80 units per second and a radius of
							// 160.
							usingDistanceConstraint = distanceConstraintPerSecondInMeter*scale;
							usingRadius = radiusInMeter *scale;
						}
					}
				}
			}
		});
	}

	protected void setOnReadingDataBeginListener(OnReadingDataBebginListener ll){
		this.mOnReadingDataBebginListener = ll;
	}
	protected void setOnLocationFinishListener(OnLocationFinishListener ll){
		this.mOnLocationFinishListener = ll;
	}
	protected void setOnOrientationChangedListener(OnOrientationChangedListener ll){
		this.mOnOrientationChangedListener = ll;
	}
	protected void setScreenDefaultOrientation(int orientation){
		this.defaultOrientation = orientation;
	}
	/**
	 * Polygon is a flat x,y list; the vertices are shifted so the point is at the origin, and the
	 * cross product of each neighbouring vertex pair is compared in sign with the closing pair.
	 * For the square (0,0),(2,0),(2,2),(0,2) and point (1,1), every product is 2, so it is inside.
	 * The sign test matches the interior for convex polygons in either winding, and a zero product
	 * counts as inside.
	 */
	private boolean isInsidePolygon(float[] point,float polygon[]){
		float[] b = new float[polygon.length];
		for (int k = 0; k < polygon.length; k+=2) {
			b[k]= polygon[k] - point[0];
			b[k+1]= polygon[k+1] - point[1];
		}
		float xpn = b[b.length-2]*b[1] - b[b.length-1] * b[0];

		for (int k = 0; k+2 < polygon.length; k+=2) {
			float xpi = b[k] * b[k+3] - b[k+1] * b[k+2];
			if(xpi*xpn<0){
				return false;
			}
		}
		return true;
	}
	/**
	 * A hardcoded floor file overrides everything, and a scan posted 1000 ms or more ago is
	 * ignored. A given known area is used as is. Otherwise the floor is kept when the last
	 * reported point lies in a switch polygon of the current floor, and is chosen by cosine votes
	 * or bin levels when it does not.
	 */
	private synchronized void calculateFloor(APList scan,	String type, long currentTimeMillis, Integer familarArea) {
		if(hardcodeFloorFile.exists()){
			try {
				estimatedMapFileName = Files.readFirstLine(hardcodeFloorFile, Charset.forName("UTF-8")).trim();
			} catch (IOException e1) {
				estimatedMapFileName = null;
			}
		}else {
			if (System.currentTimeMillis() - currentTimeMillis < 1000) {
				if(familarArea!=null){
					estimatedMapFileName = String.valueOf(familarArea);
				}
				else {
					File switchFile = new File(hardcodeFloorSwitchFolder,usingFloorName+".txt");
					Log.d("rock_test", switchFile.getAbsolutePath());
					boolean needCalculate = true;
					if(prePoint!=null&&usingFloorName!=null&&switchFile.exists()){
						try {
							// Each non-empty line is one polygon of comma-separated integer
							// coordinates; any parse error is swallowed, keeping needCalculate as
							// it stood.
							String[] polygons = Files.toString(switchFile, Charset.forName("UTF-8")).split("[\r\n]");
							for(String polygon:polygons){
								if(polygon.length()>0){
									String[] items = polygon.split(",");
									float[] pts = new float[items.length];
									for(int i=0;i<pts.length;i++){
										pts[i]=Integer.parseInt(items[i]);
									}
									if(isInsidePolygon(new float[]{prePoint.x, prePoint.y}, pts)){
										needCalculate = false;
									}
								}
							}
						} catch (Exception e) {
						}
					}
					if(needCalculate){
						switch (mFloorSelectionMethod) {
							case cosine:
								// A null result adds no vote but still recounts the recent ones,
								// while an empty name leaves the estimate unchanged.
								String floor_name = CosineAlgoForFloor.findFloor(floors,binFilers,mAreaBuildingNames,scan);
								if(floor_name!=null){
									if(floor_name.length()==0){
										return;
									}
									floorVotes.add(new AbstractMap.SimpleEntry<Long, String>(System.currentTimeMillis(), floor_name));
								}
								ArrayList<String> maxFloors = findMostFrequentFloors();
								// A floor is taken only when it alone has the most recent votes; a
								// tie keeps the previous estimate.
								if(maxFloors.size()==1){
									estimatedMapFileName = maxFloors.get(0);
								}
								break;
							case bin:
								String resultBinName = null;
								for(BinFiler binFiler : binFilers){
									// Each bin file gets the highest level SimpleBin finds for
									// this scan; null means no match and is ignored below.
									binFiler.maxLevel=SimpleBin.findMaxLevel(scan, binFiler.listOfBinList);
								}
								Short maxLevel=null;
								for(BinFiler binFiler : binFilers){
									if(binFiler.maxLevel!=null&&(maxLevel==null||maxLevel.compareTo(binFiler.maxLevel)<0)){
										maxLevel=binFiler.maxLevel;
									}
								}
								if(maxLevel==null){
									return;
								}else{
									ArrayList<BinFiler> selectedBinFilers = new ArrayList<BinFiler>();
									for(BinFiler binFiler : binFilers){
										if(binFiler.maxLevel!=null&&maxLevel.compareTo(binFiler.maxLevel)==0){
											selectedBinFilers.add(binFiler);
										}
									}
									// With no previous estimate, a tie for the highest level waits
									// for another scan; a single winner is taken directly, without
									// a vote.
									if(estimatedMapFileName==null&&selectedBinFilers.size()>1){
										return;
									}else{
										resultBinName = selectedBinFilers.get(0).fileName;
										if(estimatedMapFileName!=null){
											// With a previous estimate, a tie keeps it; a single
											// winner adds a vote, and the vote leader is used, or
											// the previous estimate when the vote is tied, so
											// votes A, A, B give A.
											if(selectedBinFilers.size()>1){
												resultBinName=estimatedMapFileName;
											}else{
												floorVotes.add(new AbstractMap.SimpleEntry<Long, String>(System.currentTimeMillis(), resultBinName));
												ArrayList<String> votedFloors = findMostFrequentFloors();
												resultBinName = votedFloors.size()>1 ? estimatedMapFileName : votedFloors.get(0);
											}
										}
										estimatedMapFileName = resultBinName;
									}
								}
								break;
							default:
								break;
						}

					}
				}
			}
		}
	}
	// drops floor estimations older than the time counter and returns the floors seen most often
	private ArrayList<String> findMostFrequentFloors(){
		// The window is Completeness.getTimeCounter() milliseconds back from now; the index
		// advances only when an entry is kept, since removal shifts the list.
		long timeBefore=System.currentTimeMillis()-Completeness.getTimeCounter();
		HashMap<String, Integer> voteCounts= new HashMap<String, Integer>();
		for(int i=0; i<floorVotes.size();){
			if(floorVotes.get(i).getKey().compareTo(timeBefore)>0){
				Integer count = voteCounts.get(floorVotes.get(i).getValue());
				voteCounts.put(floorVotes.get(i).getValue(), (count==null?1:count+1));
				i++;
			}else{
				floorVotes.remove(i);
			}
		}
		ArrayList<String> maxFloors = new ArrayList<String>();
		int maxCount = 0;
		// Returns every floor tied at the top count, for example both for {A:2, B:2}, and an empty
		// list when no recent votes remain.
		for(Map.Entry<String, Integer> timepair: voteCounts.entrySet()){
			if(timepair.getValue().compareTo(maxCount)>0){
				maxFloors.clear();
				maxFloors.add(timepair.getKey());
				maxCount=timepair.getValue();
			}else if(timepair.getValue().compareTo(maxCount)==0){
				maxFloors.add(timepair.getKey());
			}
		}
		return maxFloors;
	}
	/**
	 * On an area change, the area's p_all.txt mean file, region and scale are loaded, and prePoint
	 * and the point buffer are cleared so smoothing never mixes two maps. If the file fails to
	 * load, meanPointers stays null and no position is produced until the area changes again,
	 * because usingFloorName is already updated.
	 */
	private synchronized void calculate(APList scan, long currentTimeMillis) {
		if(hardcodeFloorFile.exists()){
			try {
				estimatedMapFileName = Files.readFirstLine(hardcodeFloorFile, Charset.forName("UTF-8")).trim();
			} catch (IOException e) {
			}
		}
		if (System.currentTimeMillis() - currentTimeMillis < 1000) {
			if((estimatedMapFileName!=null)&&(usingFloorName==null||!estimatedMapFileName.contentEquals(usingFloorName))){
				usingFloorName=estimatedMapFileName;
				try {
					meanPointers = ReadDataFile.readEncryptMeanFile(ReadDataFile.getRefDirPath(mDataFilePath,
						mSite, Integer.parseInt(estimatedMapFileName))
						+ "/p_all.txt");
				} catch (IOException e) {
					meanPointers = null;
				}
				completeRegion = mCompleteRegions.get(Integer.parseInt(estimatedMapFileName));
				Float scale = mAreaScales.get(estimatedMapFileName);
				if(scale!=null){
					usingDistanceConstraint = distanceConstraintPerSecondInMeter*scale;
					usingRadius = radiusInMeter *scale;
				}
				prePoint=null;
				getPoints(PointsAction.clearPoints,null);
			}

			if(meanPointers != null&&usingFloorName!=null){
				double[] similarity = new double[1];
				PointF estimate = CosineAlgo.getEstimation(scan, meanPointers, similarity);
				if(estimate==null){
					Log.d("rockTest2D", "null:error");
				}else {
					Log.d("rockTest2D", estimate.x+","+estimate.y);
				}
				Log.v("firstCal","cal:"+(mNorthOriens==null?"null":mNorthOriens.toString()));
				if (mNorthOriens != null && estimatedMapFileName != null
						&& mNorthOriens.get(estimatedMapFileName) != null) {
					mNorthOrientation = mNorthOriens.get(estimatedMapFileName);
				}
				Log.v("firstCal","after get north");
				if(estimate!=null){
					// The point is stamped with the scan's post time, not the current time, so the
					// 30-second window counts from the scan.
					changeP(true, new AbstractMap.SimpleEntry<Long, PointF>(currentTimeMillis, estimate));
				}
			}
		}
	}

	/**
	 * addPoint appends and drops entries 30 seconds or older relative to now; readPoints returns a
	 * shallow clone so callers can prune without touching the buffer; clearPoints empties it. Only
	 * readPoints returns a list, the others return null.
	 */
	private synchronized ArrayList<AbstractMap.SimpleEntry<Long, PointF>> getPoints(PointsAction action,AbstractMap.SimpleEntry<Long, PointF> valscan){
		switch (action) {
			case addPoint:
				long threshold=System.currentTimeMillis()-30000;
				points.add(valscan);
				//cleaning
				for(int i=0;i<points.size();){
					if(points.get(i).getKey().compareTo(threshold)>0){
						i++;
					}else{
						points.remove(i);
					}
				}
				break;
			case clearPoints:
				points.clear();
				break;
			case readPoints:
				return (ArrayList<AbstractMap.SimpleEntry<Long, PointF>>) points.clone();
		}

		return null;
	}

	/**
	 * Queues one projection on the cached pool, so several can be in flight; the synchronized
	 * projection runs them one at a time.
	 */
	public void update(){
		changeP(false, null);
	}


	/**
	 * When isAdd is false, valscan is ignored and a projection is scheduled.
	 */
	private void changeP(boolean isAdd,AbstractMap.SimpleEntry<Long, PointF> valscan){
		if(isAdd){
			Log.v("rockC", "add point");
			getPoints(PointsAction.addPoint,valscan);
		}else{
			projectionExecutor.execute(new Runnable(){
				@Override
				public void run() {
					Log.v("rockC", "project point");
					useBazierCurve2Project();
				}
			});
		}

	}

	/**
	 * With one point, that point is output as is. With more, the real point nearest the centroid
	 * becomes the center, and if all points span under 5000 ms the center is output. Otherwise the
	 * average per-millisecond velocity relative to the center predicts a point 3000 ms ahead,
	 * which is appended as the last control point of a Bezier curve through the points in buffer
	 * order.
	 */
	private synchronized void useBazierCurve2Project(){
		long thisTime = System.currentTimeMillis();

		ArrayList<AbstractMap.SimpleEntry<Long, PointF>> tpoints = getPoints(PointsAction.readPoints,null);
		long threshold=thisTime-30000;
		for(int i=0;i<tpoints.size();){
			if(tpoints.get(i).getKey().compareTo(threshold)>0){
				i++;
			}else{
				tpoints.remove(i);
			}
		}
		if(tpoints.size()>0){
			if(tpoints.size()==1){
				outputCalibratedResult(thisTime, new PointF(tpoints.get(0).getValue().x, tpoints.get(0).getValue().y));
			}else{
				ArrayList<PointF> bases = new ArrayList<PointF>();
				PointF centroid = new PointF(0,0);
				long minTime=Long.MAX_VALUE;
				long maxTime=Long.MIN_VALUE;
				for(AbstractMap.SimpleEntry<Long, PointF> mm : tpoints){
					minTime=Math.min(minTime, mm.getKey());
					maxTime=Math.max(maxTime, mm.getKey());
					centroid.x+=mm.getValue().x;
					centroid.y+=mm.getValue().y;
					bases.add(mm.getValue());
				}
				centroid.x/=tpoints.size();
				centroid.y/=tpoints.size();
				AbstractMap.SimpleEntry<Long, PointF> centerPoint = null;
				double dis=Double.MAX_VALUE;
				for(AbstractMap.SimpleEntry<Long, PointF> mm : tpoints){
					double dd=mm.getValue().distance(centroid);
					if(dd<dis){
						centerPoint = mm;
						dis=dd;
					}
				}
				PointF center = centerPoint.getValue();
				long centerTime = centerPoint.getKey();
				Log.d("Bluerock", "center="+center.x+","+center.y);
				if(minTime+5000>maxTime){
					outputCalibratedResult(thisTime, new PointF(center.x,center.y));
				}else{
					float sumAx=0;
					float sumAy=0;
					int AN=0;
					for(int i=0;i<tpoints.size();i++){
						// Differences are in milliseconds; a point sharing the center's time is
						// skipped. A point 2000 ms after a center at (100,100) and lying at
						// (120,100) gives Ax 0.01.
						int dTime=(int) (tpoints.get(i).getKey()-centerTime);
						if(dTime!=0){
							float Ax = (tpoints.get(i).getValue().x-center.x)/dTime;
							float Ay = (tpoints.get(i).getValue().y-center.y)/dTime;
							sumAx += Ax;
							sumAy += Ay;
							AN++;
						}
					}
					sumAx/=AN;
					sumAy/=AN;
					float x = center.x + (thisTime+3000-centerTime)*sumAx;
					float y = center.y + (thisTime+3000-centerTime)*sumAy;
					Log.d("Bluerock", "pred="+x+","+y);
					bases.add(new PointF(x,y));
					// The curve parameter grows with the covered span; with minTime 10000 ms back,
					// u is 10000/13000, about 0.77.
					float u = (float)(thisTime-minTime)/(thisTime-minTime+3000);
					// Repeated linear interpolation between neighbours reduces the control points
					// to the curve point at u.
					while(bases.size()>1){
						ArrayList<PointF> temc = new ArrayList<PointF>();
						for(int i=0;i<bases.size()-1;i++){
							PointF t = new PointF(bases.get(i).x*(1-u)+bases.get(i+1).x*u,bases.get(i).y*(1-u)+bases.get(i+1).y*u);
							temc.add(t);
						}
						bases = temc;
					}
					outputCalibratedResult(thisTime, new PointF(bases.get(0).x,bases.get(0).y));
				}

			}
		}
	}
	/**
	 * Does nothing without a listener. The point is snapped into the area's region, and any point
	 * outside the open range 0 to 10000 on either axis is dropped. When there is a previous point,
	 * the position moves along the shortest path to the next vertex, or the one after when the
	 * next is within 10 units, and is then capped by the speed limit. Every dropped attempt still
	 * updates lastTime.
	 */
	private void outputCalibratedResult(long thisTime, PointF pp){
		Log.d("Bluerock", "est="+pp.x+","+pp.y+(prePoint==null?"|||no PrePoint":"|||prePoint="+prePoint.x+","+prePoint.y));
		if(mOnLocationFinishListener!=null){
			if(completeRegion!=null&&!completeRegion.contains(pp)){
				pp.set(completeRegion.findNearestPoint(null, pp));
			}
			if(!(0 < pp.x && pp.x < 10000 && 0 < pp.y && pp.y < 10000)){
				lastTime=thisTime;
				return;
			}
			if(prePoint!=null&&estimatedMapFileName!=null){
				try {
					PathFinder pathFinder = PathFinder.getInstance();
					ArrayList<PointF> points=pathFinder.findShortestPathForLocalization(prePoint, pp, Integer.parseInt(estimatedMapFileName)).first;
					if(points==null){
						lastTime=thisTime;
						return;
					}else{
						int target = 1;
						PointF step1Target = points.get(target);
						double distance1 = prePoint.distance(step1Target);
						if(distance1<10&&points.size()>2){
							target=2;
							step1Target = points.get(target);
						}
						pp.set(step1Target);
						// limit the movement to the allowed distance per second
						if (lastTime > 0) {
							float distance = (float) pp.distance(prePoint);
							// With 1000 ms elapsed and a constraint of 80, a step of 200 units is
							// scaled along its direction to 80.
							float movingDistance = (float) (thisTime - lastTime) / 1000 * usingDistanceConstraint;
							if (distance > movingDistance) {
								pp.x = prePoint.x + (pp.x - prePoint.x) * movingDistance / distance;
								pp.y = prePoint.y + (pp.y - prePoint.y) * movingDistance / distance;
							}else if(points.size()<=target+1){
								pp.set(prePoint);
								lastTime=thisTime;
								return;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					lastTime=thisTime;
					return;
				}
			}
			if(!(0 < pp.x && pp.x < 10000 && 0 < pp.y && pp.y < 10000)){
				lastTime=thisTime;
				return;
			}
			lastTime=thisTime;
			Log.d("Bluerock", "out="+pp.x+","+pp.y);
			prePoint=new PointF(pp.x,pp.y);
			// Only a successful output updates prePoint; one point is sent with usingRadius, type
			// "C" and an empty scan list.
			mOnLocationFinishListener.onLocationFinish(estimatedMapFileName, new PointF[]{pp}, new Float[]{usingRadius},"C", new APList());
		}
	}
	/**
	 * These getters return the field maps themselves, which loading replaces, so a reference taken
	 * before loading finishes keeps the old map.
	 */
	protected HashMap<Integer, LBSCompleteRegion> getCompleteRegions() {
		return mCompleteRegions;
	}
	protected HashMap<Integer, LBSCompleteRegion> getCompleteIndoorRegions(){
		return mCompleteIndoorRegions;
	}

	public Float getMapScale(String mapName) {
		return mAreaScales.get(mapName);
	}

	public HashMap<Integer, List<LBSRegion>> getBoundaryRegions() {
		return mBoundaryRegions;
	}

	/**
	 * Clearing usingFloorName makes the next calculate reload fingerprints even for the same area.
	 */
	public void reset() {
		estimatedMapFileName=null;
		usingFloorName=null;
		estimatedMapFileName = null;

	}

	/**
	 * Clears area info as the constructor does and quits the three handler threads, which also
	 * ends the once-a-second projection loop.
	 */
	public void destroy() {

		ReadDataFile.clearAreaInfos();


		if(projectionHandlerThread!=null){
			projectionHandlerThread.quit();
		}
		if(calculationHandlerThread!=null){
			calculationHandlerThread.quit();
		}
		if(floorHandlerThread!=null){
			floorHandlerThread.quit();
		}

	}
}
