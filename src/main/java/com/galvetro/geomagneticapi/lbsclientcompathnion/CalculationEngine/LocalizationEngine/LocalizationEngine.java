/*
 * Fuses magnetic-field and WiFi candidate positions into one floor and position, recomputed about
 * every half second on a background thread. The magnetic and WiFi engines report candidates
 * through listeners, which swap in fresh per-area maps under their own locks. The calculation
 * thread takes a snapshot of both maps, picks a floor from where the candidates cluster, and
 * averages the dominant cluster. It then smooths that result and hands it to the registered
 * display listeners. Candidates in the shared "1F&2F" region are held in 2F coordinates and are
 * mapped into 1F coordinates with a fixed linear transform when 1F is chosen. The thread is
 * created at construction, idles until start() and ends on destroy().
 */
package com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.LocalizationEngine;

import Jama.Matrix;

import android.content.Context;

import com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.MagneticEngine.CrfAlgo2;
import com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.MagneticEngine.MagneticDetectionListener;
import com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.MagneticEngine.MagneticEngine2;
import com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.StepCounter.StepCounterEngine;
import com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.WiFiEngine.WiFiAlgo;
import com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.WiFiEngine.WiFiDetectionListener;
import com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.WiFiEngine.WiFiEngine;
import com.galvetro.geomagneticapi.lbsclientcompathnion.model.GravityData;
import com.galvetro.geomagneticapi.lbsclientcompathnion.model.MagneticData;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.DebugTool;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.FileManager;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.MathUtil;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.Position;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.ProjectSettings;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.ResultSmooth;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.TxtTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Owns the three sensor engines and the calculation thread. Callers construct it, register
 * listeners, call start(), and later stop() or destroy().
 */
public class LocalizationEngine {
	private enum State {started, stopped};
	private static final String tag = "MyLocalizationEngine";
	private Context context;

	/**
	 * The calculation thread waits on this monitor while stopped, and start() notifies through it.
	 */
	private final Object stateSynObj = new Object();
	private final Object curLocSynObj = new Object();
	/**
	 * Volatile so that stop() and destroy() can write it without the lock and the thread still
	 * sees the change.
	 */
	private volatile State curState = State.stopped;
	/**
	 * Fusion period in milliseconds, measured with System.currentTimeMillis().
	 */
	private static final long calculationPeriod = 500;
	/**
	 * Listeners are invoked on the calculation thread, not on the caller's thread.
	 */
	private List<LocalizationDetectionListener> allLocalizationDetectionListeners = new ArrayList<LocalizationDetectionListener>();
	
	// locks
	private final Object allPotentialPosSynObj = new Object(); // mag potential pos
	
	// mag
	private List<MagTopPotential> magTopPotentialPosBuffer = new ArrayList<MagTopPotential>();
	private MagTopPotential lastMagTopPotential = null;
	
	private MagneticEngine2 mMagneticEngine;
	/**
	 * Keyed by "1F", "2F" and "1F&2F". It stays null until the first magnetic callback, and each
	 * fusion pass returns early while it is null.
	 */
	private Map<String, List<Position>> areaIdMapMagDetectedPositions = null;

	// wifi
	private WiFiEngine mWiFiEngine;
	private List<Position> allWiFiCandidatePos = new ArrayList<Position>();
	private String wifiDetectedAreaId = null;
	/**
	 * Replaced wholesale by the WiFi listener and read by fusion only under
	 * allWiFiCandidatePosSynObj.
	 */
	private Map<String, List<Position>> areaIdMapWiFiDetectedPositions = null;
	private final Object allWiFiCandidatePosSynObj = new Object(); // wifi candidate pos

	/**
	 * When non-null, fusion ignores sensor data and uses a fixed 1F position for each recognised
	 * value.
	 */
	private String specialAp = null;

	// step
	private StepCounterEngine mStepCounterEngine;

	private CalculationThread mCalculationThread;

    /**
     * Vertex lists read from the heatmap folder. They decide which tuning values fusion applies to
     * the algorithms.
     */
    private List<Position> polygon1 = new ArrayList<Position>();
    private List<Position> polygon2 = new ArrayList<Position>();
    /**
     * Carries smoothing state across passes and is cleared whenever the detected floor changes.
     */
    private ResultSmooth resultSmooth = new ResultSmooth();

    private static class ConnectionPair{
        /**
         * Static, so every ConnectionPair shares one matrix and the most recently constructed pair
         * defines the transform used by convertFromArea1ToArea2.
         */
        static Matrix connectionMatrix = new Matrix(2, 2);
        String area1;
        String area2;
        Position position1InArea1;
        Position position2InArea1;
        Position position1InArea2;
        Position position2InArea2;

        public ConnectionPair(String area1, String area2,
                              Position position1InArea1, Position position2InArea1,
                              Position position1InArea2, Position position2InArea2) {
            this.area1 = area1;
            this.area2 = area2;
            this.position1InArea1 = position1InArea1;
            this.position2InArea1 = position2InArea1;
            this.position1InArea2 = position1InArea2;
            this.position2InArea2 = position2InArea2;

            // Each row holds one reference point, so P1 and P2 are 2x2 matrices of corresponding
            // points.
            Matrix positionInArea1 = new Matrix(new double[][] {{position1InArea1.getX(),position1InArea1.getY()},{position2InArea1.getX(),position2InArea1.getY()}});
            Matrix positionInArea2 = new Matrix(new double[][] {{position1InArea2.getX(),position1InArea2.getY()},{position2InArea2.getX(),position2InArea2.getY()}});
            // A = P1⁻¹·P2 makes each row of P1 times A equal the matching row of P2. With the
            // constructor's values, (1282,108) maps to (465,44) and (1337,315) maps to (485,119).
            // The map has no translation term, and P1 must be invertible.
            connectionMatrix = positionInArea1.inverse().times(positionInArea2);
        }

        /**
         * Treats p as a 1x2 row vector and multiplies it by the shared matrix, so it must run
         * after a ConnectionPair has been built.
         */
        public static Position convertFromArea1ToArea2(Position p){
            // x*A = y
            Matrix x = new Matrix(new double[][] {{p.getX(),p.getY()}});
            Matrix y = x.times(connectionMatrix);
            return new Position(y.get(0,0),y.get(0,1));
        }
    }

	private class MagTopPotential{
		List<Position> topTotalPotentialPos;
		long nanoTimestamp;

		public MagTopPotential(List<Position> topTotalPotentialPos, long nanoTimestamp) {
			this.topTotalPotentialPos = topTotalPotentialPos;
			this.nanoTimestamp = nanoTimestamp;
		}
	}
	
	public LocalizationEngine(Context context) {
		super();
		this.context = context;
		
		mMagneticEngine = new MagneticEngine2(this.context);
		// This listener's callback fills the magnetic map that fusion reads.
		mMagneticEngine.addMagneticDetectionListener(new MyMagneticDetectionListener());
		mWiFiEngine = new WiFiEngine(this.context);
		mWiFiEngine.addDetectionListener(new MyWiFiDetectionListener());
		mStepCounterEngine = new StepCounterEngine(this.context);
		// The thread starts running at once but blocks in run() until start() sets the state.
		mCalculationThread = new CalculationThread();
		mCalculationThread.start();

        loadPolygon();
        // sets the static transform from 2F coordinates to 1F coordinates
        new ConnectionPair("2F","1F",new Position(1282.0,108.0),new Position(1337.0,315.0),new Position(465.0,44.0),new Position(485.0,119.0));
	}

	public void addLocalizationDetectionListener(LocalizationDetectionListener localizationDetectionListener) {
		allLocalizationDetectionListeners.add(localizationDetectionListener);
	}

	public void start() {
		// Notifying under the same monitor the thread waits on ensures the state change is seen
		// and the wait ends.
		synchronized (stateSynObj) {
			curState = State.started;
			stateSynObj.notify();
		}
		mWiFiEngine.start();
		mMagneticEngine.start();
		mStepCounterEngine.start();
	}

	public void stop() {
		// No notify is needed here: the thread checks the state at the top of each loop and then
		// waits.
		curState = State.stopped;
		mWiFiEngine.stop();
		mMagneticEngine.stop();
		mStepCounterEngine.stop();
	}

	public void destroy() {
		curState = State.stopped;
		// Interrupting breaks the thread out of wait() or sleep(), and both handlers leave the
		// loop.
		mCalculationThread.interrupt();
		mWiFiEngine.destroy();
		mMagneticEngine.destroy();
		mStepCounterEngine.destroy();
	}

    private class MyWiFiDetectionListener implements WiFiDetectionListener{
        @Override
        public void onTopPositionsDetected(Map<String, List<Position>> topPositions) {
            // A null result is ignored, so fusion keeps using the previous WiFi map.
            if (topPositions != null) {
                synchronized (allWiFiCandidatePosSynObj) {
                    areaIdMapWiFiDetectedPositions = topPositions;
                }
            }
        }
    }

    private class MyMagneticDetectionListener implements MagneticDetectionListener{
        @Override
        public void onResultPosition(Position position, long nanoTime){

        }
        @Override
        public void onTopCurPotentialPos(List<Position> topCurPotentialPos){

        }
        @Override
        public void onTopTotalPotentialPos(List<Position> topTotalPotentialPos, long nanoTime){
            synchronized (allPotentialPosSynObj) {
                // A new map is built on each callback and filled before the lock is released.
                // Fusion reads the reference under the same lock, so it never sees a half-filled
                // map.
                areaIdMapMagDetectedPositions = new HashMap<String, List<Position>>();
                areaIdMapMagDetectedPositions.put("1F", new ArrayList<Position>());
                areaIdMapMagDetectedPositions.put("2F", new ArrayList<Position>());
                areaIdMapMagDetectedPositions.put("1F&2F", new ArrayList<Position>());
                // Only positions tagged "1F" or "2F" are sorted here. Any other area id is
                // dropped, and the "1F&2F" list keeps what was put in above.
                for (Position p : topTotalPotentialPos) {
                    if (p.getAreaId().equals("2F")) {
                        areaIdMapMagDetectedPositions.get("2F").add(p);
                    } else if (p.getAreaId().equals("1F")) {
                        areaIdMapMagDetectedPositions.get("1F").add(p);
                    }
                }
            }
        }

        @Override
        public void onGotMagneticAndGravityData(MagneticData magneticData, GravityData gravityData){

        }

    }



	private class CalculationThread extends Thread {
		/**
		 * A cluster counts as dominant only when it holds strictly more than this fraction of its
		 * input list.
		 */
		double bigClusterSizePercentage = 0.5; // used to pick up the big cluster
		@Override
		public void run() {
			// Time of the last fusion pass, used to keep passes calculationPeriod apart.
			long last = 0;
			while (!Thread.currentThread().isInterrupted()) {
				// state: wait until started
				if (!curState.equals(LocalizationEngine.State.started)) {
					synchronized(stateSynObj) {
						try {
							while (!curState.equals(LocalizationEngine.State.started)) stateSynObj.wait();
							// Reset after waking, so the first pass after start() comes a full
							// period later.
							last = System.currentTimeMillis();
						} catch (InterruptedException ex) {
							ex.printStackTrace();
							break;
						}
					}
				}
				// period
				long now = System.currentTimeMillis();
				// For example, if the previous pass ran 200 ms ago, the thread sleeps the
				// remaining 300 ms.
				if (now - last < calculationPeriod) {
					try { Thread.sleep(calculationPeriod - (now - last)); } catch (InterruptedException ex) { ex.printStackTrace(); break; }
				}
				last = System.currentTimeMillis();
				fuseWiFiAndMag();
			}
		}
		
		/**
		 * Sums the positions and scales the sum by 1/size. Callers pass only clusters whose size
		 * exceeds half of a non-negative count, so the list always has at least one element.
		 */
		private Position averagePositions(List<Position> positions) {
			Position result = new Position(0.0, 0.0);
			for (Position p : positions) {
				result = result.add(p);
			}
			return result.multiple(1d / positions.size());
		}

		/**
		 * Takes one snapshot of the sensor maps, resolves a floor and a position, updates the
		 * current area and algorithm tuning, then notifies listeners. It returns early when either
		 * sensor map is still missing.
		 */
		private void fuseWiFiAndMag() {
			String detectedArea = null;
			Position detectedPosition = null;
			List<Position> magDetectedPositions = null;
			List<Position> wiFiDetectedPositions = null;
			
			List<LocalizationDisplayData> allDisplayData = new ArrayList<LocalizationDisplayData>();

			DebugTool.printLog(tag, "****************Running fusion*******************");

			if (specialAp != null) {
				if (specialAp.equals("e6956e41a17a")) {
					detectedArea = "1F";
					detectedPosition = new Position(736.0, 177.0);
				} else if (specialAp.equals("e6956e41a18f")) {
					detectedArea = "1F";
					detectedPosition = new Position(782.0, 202.0);
				} else if (specialAp.equals("e6956e41a6e0")) {
					detectedArea = "1F";
					detectedPosition = new Position(744.0, 269.0);
				} else if (specialAp.equals("e6956e41a255")) {
                    detectedArea = "1F";
                    detectedPosition = new Position(715.0, 244.0);
                }
			} else {
				// decide area
				Map<String, List<Position>> areaIdMapMagPositions = null;
				Map<String, List<Position>> areaIdMapWiFiPositions = null;
				// Copies the references under each lock and then works lock-free on the snapshots,
				// since the listeners replace maps rather than change them in place.
				synchronized (allPotentialPosSynObj) {
					areaIdMapMagPositions = areaIdMapMagDetectedPositions;
				}
				if (areaIdMapMagPositions == null) {
					DebugTool.printLog(tag, "Got NO MagneticData");
					return;
				}
				synchronized (allWiFiCandidatePosSynObj) {
					areaIdMapWiFiPositions = areaIdMapWiFiDetectedPositions;
				}
				if (areaIdMapWiFiPositions == null) {
					DebugTool.printLog(tag, "Got NO WiFiData");
					return;
				}

				// CASE1 magnetic positions are mostly in area intersection
				if (areaIdMapMagPositions.get("1F&2F").size() > bigClusterSizePercentage * (areaIdMapMagPositions.get("1F").size()
																				+ areaIdMapMagPositions.get("1F&2F").size() + areaIdMapMagPositions.get("2F").size())) {
					// Chosen when intersection candidates exceed half of all magnetic candidates.
					// For example, with 3 on 1F, 3 on 2F and 7 shared, 7 > 0.5·13 = 6.5.
					detectedArea = "1F&2F";
					DebugTool.printLog(tag, "detect area: " + detectedArea);
					double magPotentialTolerance = 0.5;
					// Uses the 2F scale because intersection points are in 2F coordinates. A scale
					// of 10 gives r = 10·0.5·2 + 0.000001 = 10.000001.
					double r = ProjectSettings.getCurSite().getMapScale().get("2F") * magPotentialTolerance * 2 + 0.000001; // small epsilon added to the radius
					magDetectedPositions = areaIdMapMagPositions.get(detectedArea);
					List<Set<Integer>> clusters = DBScan.getClusters(magDetectedPositions, r, 4);
					for (Set<Integer> curSet : clusters) {
						// The first cluster holding more than half the points wins. If there is
						// none, detectedPosition stays null while the area stays "1F&2F".
						if (curSet.size() > magDetectedPositions.size() * bigClusterSizePercentage) {
							List<Position> bigCluster = new ArrayList<Position>();
							for (Integer i : curSet) {
								bigCluster.add(magDetectedPositions.get(i));
							}
							detectedPosition = averagePositions(bigCluster); // average the big cluster
							break;
						}
					}
				
				// CASE2 potential have no detectedArea cluster, trying to use wifi to find in which area
				} else {
					Map<String, Position> areaIdMapClusterPosition = new HashMap<String, Position>();
					String []areaIds = new String[] {"1F", "2F"};
					for (String areaId : areaIds) {
						DebugTool.printLog(tag, "In " + areaId + ":");
						wiFiDetectedPositions = areaIdMapWiFiPositions.get(areaId);
						magDetectedPositions = areaIdMapMagPositions.get(areaId);
						DebugTool.printLog(tag, "wiFiDetectedPositions.size(): " + wiFiDetectedPositions.size() + ";  magDetectedPositions.size(): " + magDetectedPositions.size());  
						// A floor missing either kind of candidate is skipped, so it cannot
						// produce a cluster.
						if (wiFiDetectedPositions.size() == 0 || magDetectedPositions.size() == 0) {
							continue;
						}

						double magPotentialTolerance = 2.0;
						// A map scale of 10 lets a magnetic candidate lie up to 20 units from some
						// WiFi position.
						double distanceToWiFiPosition = ProjectSettings.getCurSite().getMapScale().get(areaId) * magPotentialTolerance;
						// compare magnetic and wifi and extract potential position
						double minDistance = Double.MAX_VALUE;
						List<Position> candidatePosList = new ArrayList<Position>();
						for (Position magPosition : magDetectedPositions) { // if any one wifi is close enough, then consider this magnetic position is potential
							boolean find = false;
							for (Position wiFiPosition : wiFiDetectedPositions) {
								double distance = magPosition.dist(wiFiPosition);
								minDistance = Math.min(minDistance, distance); // to know how much error (wifi vs. magnetic)
								// The bound is inclusive, and one nearby WiFi position is enough
								// to keep the candidate.
								if (distance <= distanceToWiFiPosition) {
									find = true;
									break;
								}
							}
							if (find) {
								candidatePosList.add(magPosition);
							}
						}
						if (candidatePosList.isEmpty()) {
							DebugTool.printLog(tag, "candidatePosList.size(): " + candidatePosList.size());
							continue;
						}
						double magPotentialTolerance2 = 0.5;
						// Clusters the WiFi-confirmed magnetic candidates with a radius of about
						// one map-scale unit and a count of 4.
						double r = ProjectSettings.getCurSite().getMapScale().get(areaId) * magPotentialTolerance2 * 2 + 0.000001; // small epsilon added to the radius
						DebugTool.printLog(tag, "candidatePosList.size(): " + candidatePosList.size());
						List<Set<Integer>> clusters = DBScan.getClusters(candidatePosList, r, 4);
						boolean findClusterInThisArea = false;
						for (Set<Integer> curSet : clusters) {
							// For example, with 12 candidates a cluster needs at least 7 members
							// to qualify.
							if (curSet.size() > candidatePosList.size() * bigClusterSizePercentage) {
								List<Position> bigCluster = new ArrayList<Position>();
								for (Integer i : curSet) {
									bigCluster.add(candidatePosList.get(i));
								}
								areaIdMapClusterPosition.put(areaId, averagePositions(bigCluster));
								DebugTool.printLog(tag, "Found cluster"); 
								findClusterInThisArea = true;
								break;
							}
						}
						if (findClusterInThisArea == false) {
							DebugTool.printLog(tag, "Found NO cluster"); 
						}
					}
					
					if (areaIdMapClusterPosition.size() == 2) { // could not decide
						DebugTool.printLog(tag, "Cannot distinguish 2 floors"); 
						detectedArea = null;
						detectedPosition = null;
					} else if (areaIdMapClusterPosition.size() == 1) { // decided to an area
						for (Map.Entry<String, Position> entry : areaIdMapClusterPosition.entrySet()) {
							detectedArea = entry.getKey();
							detectedPosition = entry.getValue();
						}
						DebugTool.printLog(tag, "detect area: " + detectedArea);
					} else {
						detectedArea = null;
						detectedPosition = null;
					}
				}

				// When no floor is resolved, the current floor is kept and the magnetic engine's
				// history is cleared so matching starts afresh.
				if (detectedArea == null) {
					detectedArea = ProjectSettings.getCurSite().getCurAreaId(); // fall back to the current area
					mMagneticEngine.clearHistory();
					DebugTool.printLog(tag, "Cannot find candidate positions");
				}
				magDetectedPositions = new ArrayList<Position>();
				// For 1F display, the 1F candidates are combined with the intersection candidates
				// converted from 2F into 1F coordinates.
				if (detectedArea.equals("1F")){
					magDetectedPositions.addAll(areaIdMapMagPositions.get("1F"));

					List<Position> crossPositionsInSona = areaIdMapMagPositions.get("1F&2F");
					for (Position pos:
							crossPositionsInSona) {
						magDetectedPositions.add(ConnectionPair.convertFromArea1ToArea2(pos));
					}
				}else if (detectedArea.equals("2F")){
					// Intersection candidates are already in 2F coordinates, so they are added
					// unchanged.
					magDetectedPositions.addAll(areaIdMapMagPositions.get("2F"));
					magDetectedPositions.addAll(areaIdMapMagPositions.get("1F&2F"));
				}
				else{ //decide on 2 areas
					// Reached only for "1F&2F". The floor the site is currently on decides which
					// coordinate frame to report in.
					if (ProjectSettings.getCurSite().getCurAreaId().equals("1F")) {
						magDetectedPositions.addAll(areaIdMapMagPositions.get("1F"));

						List<Position> crossPositionsInSona = areaIdMapMagPositions.get("1F&2F");
						for (Position pos:
								crossPositionsInSona) {
							magDetectedPositions.add(ConnectionPair.convertFromArea1ToArea2(pos));
						}

						detectedArea="1F";
						// The position was averaged from intersection points in 2F coordinates, so
						// it is converted for 1F. The 2F branch leaves it as it is.
						detectedPosition=detectedPosition!=null?ConnectionPair.convertFromArea1ToArea2(detectedPosition):null;
					} else {
						magDetectedPositions.addAll(areaIdMapMagPositions.get("2F"));
						magDetectedPositions.addAll(areaIdMapMagPositions.get("1F&2F"));
						detectedArea="2F";
					}
				}
				// WiFi candidates for display come from the floor that was finally chosen.
				wiFiDetectedPositions = areaIdMapWiFiPositions.get(detectedArea);
			}
			
			// Only the fixed-identifier path can still leave the area null here, when the value
			// matches none of its cases.
			if (detectedArea == null) {
				return;
			}
			// update curAreaId
			DebugTool.printLog(tag, "detectedArea is: " + detectedArea);
			// Changing floors clears the smoothing so positions from the old floor are not blended
			// with the new one.
			if (!detectedArea.equals(ProjectSettings.getCurSite().getCurAreaId())) {
                resultSmooth.clear();
				ProjectSettings.getCurSite().setCurAreaId(detectedArea);
			}

            // smooth the result and tune the algorithms by the region it lies in
            if(detectedPosition!=null) {
                // The raw position is fed to the smoother, and its output replaces the position
                // for display and polygon tests.
                resultSmooth.addResult(detectedPosition);
                detectedPosition = resultSmooth.getNextRfPosition();
                // polygon1 is tested first, so a point inside both polygons gets polygon1's
                // settings.
                if (MathUtil.insidePolygen(polygon1, detectedPosition)) {
                    DebugTool.printLog(tag, "WiFiAlgo.requiredTopSimilaritiesNum = 25");
                    // These static fields are read by the WiFi and magnetic algorithms, so the
                    // change shapes their next results.
                    WiFiAlgo.requiredTopSimilaritiesNum=25;
                    CrfAlgo2.topPotentialNum=200;
                } else if (MathUtil.insidePolygen(polygon2, detectedPosition)) {
                    DebugTool.printLog(tag, "WiFiAlgo.requiredTopSimilaritiesNum = 40");
                    WiFiAlgo.requiredTopSimilaritiesNum=40;
                    CrfAlgo2.topPotentialNum=200;
                } else {
                    WiFiAlgo.requiredTopSimilaritiesNum=20;
                    CrfAlgo2.topPotentialNum=60;
                }
            }

			// for displaying
			LocalizationDisplayData localizationDisplayData = new LocalizationDisplayData(magDetectedPositions, wiFiDetectedPositions, detectedPosition, detectedArea);
			// Each pass sends a list holding exactly one entry.
			allDisplayData.add(localizationDisplayData);

			for (LocalizationDetectionListener localizationDetectionListener : allLocalizationDetectionListeners) { // listeners
				localizationDetectionListener.onDisplay(allDisplayData);
			}

		}
	}
	



    /**
     * Each line is expected to hold "x y" separated by one space. Any failure is logged and stops
     * loading, so polygon2 is not read when polygon1 fails, and a polygon can be left partly
     * filled.
     */
    private void loadPolygon() {
        try {
            String path = FileManager.getHeatmapFolder() + "/" + "polygon1.txt";
            TxtTool txtTool = new TxtTool(path, TxtTool.TxtMode.read);
            List<String> lines = txtTool.getAllLinesInFile();
            for (String line : lines) {
                String[] tokens = line.split(" ");
                Position p = new Position(Double.parseDouble(tokens[0]), Double.parseDouble(tokens[1]));
                polygon1.add(p);
            }

            String path2 = FileManager.getHeatmapFolder() + "/" + "polygon2.txt";
            TxtTool txtTool2 = new TxtTool(path2, TxtTool.TxtMode.read);
            List<String> lines2 = txtTool2.getAllLinesInFile();
            for (String line : lines2) {
                String[] tokens = line.split(" ");
                Position p = new Position(Double.parseDouble(tokens[0]), Double.parseDouble(tokens[1]));
                polygon2.add(p);
            }
        }catch (Exception e) {
            DebugTool.printLog(tag, "Error: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
