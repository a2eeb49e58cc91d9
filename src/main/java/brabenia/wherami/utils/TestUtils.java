/*
 * Loads saved region data for the current site and draws it on a map view as a debug overlay, and
 * also offers geometry helpers and a fixed table of points for each floor key. The overlay works
 * like this: equipPathFinderTest registers one map item whose controller reads the static regions
 * and isShowGraph fields. The create button starts a background read that fills regions and then
 * asks the adapter to refresh, and the show button flips isShowGraph and refreshes. saveRegions
 * writes the same file the loader reads, so it must have run for a site before loading can
 * succeed. The POI helpers form a lookup chain: getFloorID turns an ID into a switch key,
 * getPopulatedPoiList builds that key's list, and getPOI or nearestPoint search the list in order.
 */
package brabenia.wherami.utils;

import android.graphics.PointF;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import brabenia.mapviewapi.IMapViewAdapter;
import brabenia.mapviewapi.datatype.MapLocation;
import brabenia.mapviewapi.model.BaseMapItem;
import brabenia.mapviewapi.model.IMapItemConroller;
import brabenia.mapviewapi.model.MapViewData;
import brabenia.mapviewapi.model.pathFinderTest.GraphAndPolygon;
import brabenia.wherami.application.WheramiApplication;
import brabenia.wherami.common.ui.activity.BaseActivity;
import brabenia.wherami.dataapi.utils.DataPath;
import brabenia.wherami.lbs.datatype.LBSRegion;
import brabenia.wherami.lbs.utils.pathfinder.PathFinder;

/**
 * Every member is static, so the overlay state is shared across the process: each map set up
 * through equipPathFinderTest sees the same regions and the same show flag.
 */
public class TestUtils {
	/**
	 * Region data read from disk. It stays null until the first successful read, and each later
	 * read replaces it rather than merging. Both controller callbacks pass it to the map item as
	 * it is, null included.
	 */
	private static SparseArray<ArrayList<LBSRegion>> regions;
	/**
	 * Flipped by the show button and copied into the map item on each update. It starts false, so
	 * the graph stays hidden until the first press.
	 */
	private static boolean isShowGraph;
	/**
	 * Blocks a second read from starting while one is running. The UI thread sets it before the
	 * worker starts, and the worker clears it when it ends, whether the read succeeded or an
	 * IOException or ClassNotFoundException was caught.
	 */
	private static boolean isReadingRegions=false;
	/**
	 * Wires the overlay into a screen: both buttons become visible, the map item is registered
	 * with mapViewData, and each button gets its listener. The map item has to be registered here
	 * at setup because both listeners only call notifyDataChanged. They rely on the controller
	 * from addGraphAndPolygon to push the new state into the item.
	 */
	public static void equipPathFinderTest(final BaseActivity context,View createbutton,View showButton,final IMapViewAdapter mapViewAdapter,MapViewData mapViewData)
	{
		createbutton.setVisibility(View.VISIBLE);
		showButton.setVisibility(View.VISIBLE);
		addGraphAndPolygon(mapViewData);
		createbutton.setOnClickListener(new View.OnClickListener()				
		{		
			@Override
			public void onClick(View arg0) {				
			  // Loading is refused with a toast when a read is already running, when no site is
			  // selected, or when the site has no saved file; otherwise the read runs off the UI
			  // thread.
			  loadAndDisplayPolygonGraph(context, mapViewAdapter);
			}

		
		});
		showButton.setOnClickListener(new View.OnClickListener()				
		{		
			@Override
			public void onClick(View arg0) {
				// Flipping the static flag alone changes nothing on screen. The refresh below
				// makes the controller's updateMapItem copy the flag into the GraphAndPolygon
				// item.
				isShowGraph=!isShowGraph;
				mapViewAdapter.notifyDataChanged();				
			}
		
		});
	}
	/**
	 * Reads the current site's regions file on a new thread and, on success, stores the result in
	 * regions and triggers a map refresh. Each of the three early exits shows a toast and leaves
	 * regions unchanged. The path is built exactly as in saveRegions, so the file written by
	 * saveRegions(site.key) is the one found here.
	 */
	private static void loadAndDisplayPolygonGraph(final BaseActivity context,final IMapViewAdapter mapViewAdapter)
	{
		// This is checked first so that a second tap during a read gets a message instead of
		// starting a second thread that would also assign regions.
		if(isReadingRegions)
		{
			context.showToastInUIThread("Reading regions");
			return;
		}
		// Without a current site there is no key to build the file path from, so the method stops
		// here.
		if(WheramiApplication.getCurrentSite()==null)
		{
			context.showToastInUIThread("Please enter one site");
			return;
		}
		// For a site key K the path is getAppDirectory() + "/wherami/K/regions.ser"; the same
		// string is built in saveRegions.
		final File file=new File(DataPath.getAppDirectory()+"/wherami/"+WheramiApplication.getCurrentSite().key+"/regions.ser");
		// A missing file only produces a toast. No thread is started, so the flag is never set on
		// that branch.
		if(file.exists())
		{
			// The flag is set before start(), so it is already true when any further click is
			// handled on the UI thread.
			isReadingRegions=true;
			Thread readThread=new Thread(new Runnable()
			{

				@Override
				public void run() {
					FileInputStream fileIn=null;
					try 
					{
						fileIn=new FileInputStream(file);
						ObjectInputStream in=new ObjectInputStream(fileIn);
						// regions is replaced only after readRegions returns. If it throws, the
						// old value (null on first use) stays, and neither the toast nor the
						// refresh below runs.
						regions=PathFinder.readRegions(in);
						// The toast goes through showToastInUIThread because this code runs on the
						// worker thread; the adapter refresh below is posted with runOnUiThread
						// for the same reason.
						context.showToastInUIThread("Read regions finished");
						context.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// The refresh runs on the UI thread; the controller's
								// updateMapItem then hands the newly read regions to the
								// GraphAndPolygon item.
								mapViewAdapter.notifyDataChanged();
								
							}
						});
						Log.v("test", "read regions finished");
						// Closing the ObjectInputStream also closes fileIn beneath it. The finally
						// block still closes fileIn so the file is released when the constructor
						// or readRegions throws before this line.
						in.close();
					} 
					catch (IOException e) 
					{
					
						// Failures are only printed. The user sees no toast, and regions keeps its
						// previous value.
						e.printStackTrace();
					} 
					catch (ClassNotFoundException e) {
						
						e.printStackTrace();
					}
					finally
					{
						// fileIn is null only when opening the file failed, in which case there is
						// nothing to close.
						if(fileIn!=null)
						{
							try { fileIn.close(); } catch (IOException e) { e.printStackTrace(); }
						}
					}
					// This line is reached after success and after either caught exception, so a
					// failed read does not block later attempts.
					isReadingRegions=false;
				}
				
			});
			// The thread is neither kept nor joined. Completion is signalled only by the toast and
			// the map refresh.
			readThread.start();
		}
		else
		{
			context.showToastInUIThread("No region file.");
		}
	}
   
	/**
	 * Registers one map item under ConstantValue.MAPITEM_GRAPH_POLYGONS. Its controller ignores
	 * the item object it is given and reads the static fields instead. initMapItem builds the
	 * GraphAndPolygon with whatever regions holds at that moment, and updateMapItem copies both
	 * regions and the show flag on every data change.
	 */
	private static void addGraphAndPolygon(MapViewData mapViewData)
	{
		ArrayList<Integer> items=new ArrayList<Integer>();
		// The list carries one placeholder element, and no callback below ever reads its value.
		items.add(0);
		mapViewData.putItems(ConstantValue.MAPITEM_GRAPH_POLYGONS, items, new IMapItemConroller() {
		
			@Override
			public MapLocation getLocation(Object item) {
				
				// The controller supplies no location for this item.
				return null;
			}
		
			@Override
			public void updateMapItem(BaseMapItem m, Object item) {
				// The cast assumes the BaseMapItem passed in is the one initMapItem created; any
				// other type would throw ClassCastException.
				GraphAndPolygon graphAndPolygon=(GraphAndPolygon)m;
				graphAndPolygon.setAllRegions(regions);
				graphAndPolygon.setIsShowGraph(isShowGraph);
			}
		
			@Override
			public BaseMapItem initMapItem() {
				// The new item gets regions but not isShowGraph. The flag reaches it only through
				// a later updateMapItem call.
				GraphAndPolygon graphAndPolygon=new GraphAndPolygon();
				graphAndPolygon.setAllRegions(regions);
				return graphAndPolygon;
			}
		}, 2);
	}
	/**
	 * Writes the region data held by the PathFinder singleton to
	 * getAppDirectory()/wherami/siteKey/regions.ser, replacing any earlier file. It runs
	 * synchronously on the caller's thread. The site directory must already exist, because
	 * FileOutputStream does not create directories; the resulting FileNotFoundException is an
	 * IOException and is only printed.
	 */
	public static void saveRegions(String siteKey)
	{
		ObjectOutputStream out;
		FileOutputStream fileOut=null;
		try {
			// This path string must stay identical to the one in loadAndDisplayPolygonGraph, or
			// files saved here will not be found there.
			fileOut = new FileOutputStream(new File(DataPath.getAppDirectory()+"/wherami/"+siteKey+"/regions.ser"));
			out = new ObjectOutputStream(fileOut);
			PathFinder pathFinder=PathFinder.getInstance();
		    // writeRegions decides what is serialized, and the loader relies on
		    // PathFinder.readRegions reading that same format back into a SparseArray.
		    pathFinder.writeRegions(out);
		    // Closing the object stream flushes buffered data into fileOut and closes it. The
		    // finally block closes fileOut again only to cover failures before this line.
		    out.close();
		    Log.v("test", "save regions finished");
		} catch (IOException e) {			
			e.printStackTrace();
		} finally {
			if(fileOut!=null)
			{
				try { fileOut.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
		
	}
    /**
     * Returns the POI whose point is the shortest straight-line distance from point, scanning the
     * list once in order. The comparison is strict, so among equally distant POIs the earliest one
     * wins: with POIs at (0,0) and (2,0) and point (1,0), both are 1 away and the first is
     * returned. An empty list throws IndexOutOfBoundsException at get(0), and a one-element list
     * returns that element.
     */
    public static POI nearestPoint(ArrayList<POI> poiList,PointF point)
    {
    	POI poi=poiList.get(0);
    	// The loop starts at 0, so the first element is compared with itself. That comparison is
    	// never true and does not change the result.
    	for(int i=0;i<poiList.size();i++)
    	{
    		if(getDistance(poiList.get(i).getPoint(), point)<getDistance(poi.getPoint(), point))
    		{
    			poi=poiList.get(i);
    		}
    	}
    	return poi;
    }
    /**
     * Runs the same search as the PointF overload, with the query given as {x, y}. Only xy[0] and
     * xy[1] are read, so a shorter array throws ArrayIndexOutOfBoundsException and extra elements
     * are ignored.
     */
    public static POI nearestPoint(ArrayList<POI> poiList,float[] xy)
    {
    	PointF point= new PointF(xy[0], xy[1]);
    	POI poi=poiList.get(0);
    	for(int i=0;i<poiList.size();i++)
    	{
    		if(getDistance(poiList.get(i).getPoint(), point)<getDistance(poi.getPoint(), point))
    		{
    			poi=poiList.get(i);
    		}
    	}
    	return poi;
    }
    public static double getDistance(PointF p1,PointF p2)
    {
    	// For (0,0) and (3,4) this returns 5.0. The result is never negative and is 0 for
    	// identical points.
    	return Math.sqrt(Math.pow(p1.x-p2.x,2)+Math.pow(p1.y-p2.y,2));
    }
    // Hard-coded POI coordinates for each floor ID
    public static ArrayList<POI> getPopulatedPoiList(Integer floorID){
    	// A new list is built on every call, so callers may change it without affecting later
    	// calls. The switch unboxes floorID, so null throws NullPointerException. Any key other
    	// than 9000 to 9004 matches no case, and the empty list is returned.
    	ArrayList<POI> poiList=new ArrayList<>();
    	// Each case's entries use first constructor arguments inside the range that getFloorID
    	// maps back to that case: 0–518 for 9000, 1200–1238 for 9001, 2000–2590 for 9002,
    	// 3000–3483 for 9003 and 4200–4404 for 9004. getPOI can find an ID only if this holds, so
    	// new entries must keep to it.
    	switch (floorID){			
		case 9000: {
	    	// List order matters to nearestPoint, which keeps the earliest of equally distant
	    	// entries, so where a point is inserted decides which of two tied points is returned.
	    	poiList.add(new POI(0,3599,2358));
	    	poiList.add(new POI(1,3652,2358));
	    	poiList.add(new POI(2,3652,2318));
	    	poiList.add(new POI(3,3652,2275));
	    	poiList.add(new POI(4,3652,2231));
	    	poiList.add(new POI(5,3652,2188));
	    	poiList.add(new POI(6,3652,2144));
	    	poiList.add(new POI(7,3652,2099));
	    	poiList.add(new POI(8,3652,2057));
	    	poiList.add(new POI(9,3652,2013));
	    	poiList.add(new POI(10,3652,1970));
	    	poiList.add(new POI(11,3598,1967));
	    	poiList.add(new POI(12,3652,1926));
	    	poiList.add(new POI(13,3652,1880));
	    	poiList.add(new POI(14,3652,1839));
	    	poiList.add(new POI(15,3630,1793));
	    	poiList.add(new POI(16,3630,1747));
	    	poiList.add(new POI(17,3630,1700));
	    	poiList.add(new POI(18,3630,1654));
	    	poiList.add(new POI(19,3630,1608));
	    	poiList.add(new POI(20,3630,1561));
	    	poiList.add(new POI(21,3630,1515));
	    	poiList.add(new POI(22,3630,1469));
	    	poiList.add(new POI(23,3630,1422));
	    	poiList.add(new POI(24,3630,1378));
	    	poiList.add(new POI(25,3630,1330));
	    	poiList.add(new POI(26,3630,1283));
	    	poiList.add(new POI(27,3630,1237));
	    	poiList.add(new POI(28,3630,1191));
	    	poiList.add(new POI(29,3630,1144));
	    	poiList.add(new POI(30,3630,1098));
	    	poiList.add(new POI(31,3630,1052));
	    	poiList.add(new POI(32,3586,1129));
	    	poiList.add(new POI(33,3538,1129));
	    	poiList.add(new POI(34,3492,1129));
	    	poiList.add(new POI(35,3601,1833));
	    	poiList.add(new POI(36,3546,1839));
	    	poiList.add(new POI(37,3600,1886));
	    	poiList.add(new POI(38,3546,1880));
	    	poiList.add(new POI(39,3546,1926));
	    	poiList.add(new POI(40,3546,1970));
	    	poiList.add(new POI(41,3546,2013));
	    	poiList.add(new POI(42,3546,2057));
	    	poiList.add(new POI(43,3546,2099));
	    	poiList.add(new POI(44,3546,2144));
	    	poiList.add(new POI(45,3546,2188));
	    	poiList.add(new POI(46,3546,2231));
	    	poiList.add(new POI(47,3546,2275));
	    	poiList.add(new POI(48,3546,2318));
	    	poiList.add(new POI(49,3546,2358));    	
	    	// IDs jump from 49 to 200, so getPOI for 50 through 199 builds this case's list and
	    	// returns null.
	    	poiList.add(new POI(200L, 2834, 265));
	    	poiList.add(new POI(201L, 2893, 265));
	    	poiList.add(new POI(202L, 2952, 265));
	    	poiList.add(new POI(203L, 3012, 265));
	    	poiList.add(new POI(204L, 3071, 265));
	    	poiList.add(new POI(205L, 3130, 265));
	    	poiList.add(new POI(206L, 3189, 265));
	    	poiList.add(new POI(207L, 3249, 265));
	    	poiList.add(new POI(208L, 3308, 265));
	    	poiList.add(new POI(209L, 3367, 265));
	    	poiList.add(new POI(210L, 3427, 265));
	    	poiList.add(new POI(211L, 3551, 265));
	    	poiList.add(new POI(212L, 3621, 265));
	    	poiList.add(new POI(213L, 3690, 265));
	    	poiList.add(new POI(214L, 3760, 265));

	    	// The next block starts at 400, so 215 to 399 also go unmatched.
	    	poiList.add(new POI(400L, 442, 265));
	    	poiList.add(new POI(401L, 496, 265));
	    	poiList.add(new POI(402L, 552, 265));
	    	poiList.add(new POI(403L, 607, 265));
	    	poiList.add(new POI(404L, 664, 265));
	    	poiList.add(new POI(405L, 794, 265));
	    	poiList.add(new POI(406L, 850, 265));
	    	poiList.add(new POI(407L, 905, 265));
	    	poiList.add(new POI(408L, 961, 265));
	    	poiList.add(new POI(409L, 1015, 265));
	    	poiList.add(new POI(410L, 1062, 265));
	    	poiList.add(new POI(411L, 1097, 265));
	    	poiList.add(new POI(412L, 1152, 265));
	    	poiList.add(new POI(413L, 1208, 265));
	    	poiList.add(new POI(414L, 1262, 265));
	    	poiList.add(new POI(415L, 1318, 265));
	    	poiList.add(new POI(416L, 1371, 265));
	    	poiList.add(new POI(417L, 1428, 265));
	    	poiList.add(new POI(418L, 1481, 265));
	    	poiList.add(new POI(419L, 1538, 265));
	    	poiList.add(new POI(420L, 1591, 265));
	    	poiList.add(new POI(421L, 1648, 265));
	    	poiList.add(new POI(422L, 1708, 265));
	    	poiList.add(new POI(423L, 1748, 265));
	    	poiList.add(new POI(424L, 1805, 265));
	    	poiList.add(new POI(425L, 1863, 265));
	    	poiList.add(new POI(426L, 1923, 265));
	    	poiList.add(new POI(427L, 1979, 265));
	    	poiList.add(new POI(428L, 2046, 265));
	    	poiList.add(new POI(429L, 2101, 265));
	    	poiList.add(new POI(430L, 2158, 265));
	    	poiList.add(new POI(431L, 2213, 265));
	    	poiList.add(new POI(432L, 2268, 265));
	    	poiList.add(new POI(433L, 2324, 265));
	    	poiList.add(new POI(434L, 2352, 265));
	    	poiList.add(new POI(435L, 2376, 265));
	    	poiList.add(new POI(436L, 2432, 265));
	    	poiList.add(new POI(437L, 2484, 265));
	    	poiList.add(new POI(438L, 2544, 265));
	    	poiList.add(new POI(439L, 2598, 265));
	    	poiList.add(new POI(440L, 2656, 265));
	    	poiList.add(new POI(441L, 2715, 265));
	    	poiList.add(new POI(442L, 2774, 265));



	    	poiList.add(new POI(443L, 2352, 316));
	    	poiList.add(new POI(444L, 2352, 365));
	    	poiList.add(new POI(445L, 2352, 413));
	    	poiList.add(new POI(446L, 2352, 462));
	    	poiList.add(new POI(447L, 2352, 510));
	    	poiList.add(new POI(448L, 2352, 559));
	    	poiList.add(new POI(449L, 2493, 643));
	    	poiList.add(new POI(450L, 2448, 643));
	    	poiList.add(new POI(451L, 2404, 643));
	    	poiList.add(new POI(452L, 2354, 643));
	    	poiList.add(new POI(453L, 2310, 643));
	    	poiList.add(new POI(454L, 2266, 643));
	    	poiList.add(new POI(455L, 2223, 643));
	    	poiList.add(new POI(456L, 2178, 643));
	    	poiList.add(new POI(457L, 2135, 643));
	    	poiList.add(new POI(458L, 2088, 643));
	    	poiList.add(new POI(459L, 2044, 643));
	    	poiList.add(new POI(460L, 1986, 643));
	    	poiList.add(new POI(461L, 1941, 643));
	    	poiList.add(new POI(462L, 1895, 643));
	    	poiList.add(new POI(463L, 1848, 643));
	    	poiList.add(new POI(464L, 1801, 643));
	    	poiList.add(new POI(465L, 1755, 643));
	    	poiList.add(new POI(466L, 1708, 643));
	    	poiList.add(new POI(467L, 1661, 643));
	    	poiList.add(new POI(468L, 1614, 643));
	    	poiList.add(new POI(469L, 1568, 643));
	    	poiList.add(new POI(470L, 1521, 643));
	    	poiList.add(new POI(471L, 1474, 643));
	    	poiList.add(new POI(472L, 1432, 643));
	    	poiList.add(new POI(473L, 1371, 643));
	    	poiList.add(new POI(474L, 1326, 643));
	    	poiList.add(new POI(475L, 1277, 643));
	    	poiList.add(new POI(476L, 1232, 643));
	    	poiList.add(new POI(477L, 1182, 643));
	    	poiList.add(new POI(478L, 1137, 643));
	    	poiList.add(new POI(479L, 1089, 643));
	    	poiList.add(new POI(480L, 1029, 643));
	    	poiList.add(new POI(481L, 981, 643));
	    	poiList.add(new POI(482L, 946, 677));
	    	poiList.add(new POI(483L, 927, 628));
	    	poiList.add(new POI(484L, 891, 628));
	    	poiList.add(new POI(485L, 845, 628));
	    	poiList.add(new POI(486L, 826, 602));
	    	poiList.add(new POI(487L, 687, 538));
	    	poiList.add(new POI(488L, 687, 474));
	    	poiList.add(new POI(489L, 687, 406));
	    	poiList.add(new POI(490L, 687, 346));
	    	poiList.add(new POI(491L, 687, 283));
	    	poiList.add(new POI(492L, 804, 304));
	    	poiList.add(new POI(493L, 804, 351));
	    	poiList.add(new POI(494L, 822, 406));
	    	poiList.add(new POI(495L, 822, 453));
	    	poiList.add(new POI(496L, 822, 504));
	    	poiList.add(new POI(497L, 822, 553));
	    	poiList.add(new POI(498L, 1061, 470));
	    	poiList.add(new POI(499L, 1061, 418));
	    	poiList.add(new POI(500L, 1061, 366));
	    	poiList.add(new POI(501L, 1709, 316));
	    	poiList.add(new POI(502L, 1709, 365));
	    	poiList.add(new POI(503L, 1709, 413));
	    	poiList.add(new POI(504L, 1709, 462));
	    	poiList.add(new POI(505L, 1709, 514));
	    	poiList.add(new POI(506L, 1709, 565));
	    	poiList.add(new POI(507L, 2031, 577));
	    	poiList.add(new POI(508L, 2031, 525));
	    	poiList.add(new POI(509L, 2031, 473));
	    	poiList.add(new POI(510L, 2031, 420));
	    	poiList.add(new POI(511L, 2031, 368));
	    	poiList.add(new POI(512L, 2031, 316));
	    	poiList.add(new POI(513L, 2028, 717));
	    	poiList.add(new POI(514L, 2028, 755));
	    	poiList.add(new POI(515L, 1419, 676));
	    	poiList.add(new POI(516L, 1419, 722));
	    	poiList.add(new POI(517L, 1419, 768));
	    	// This is the highest ID in the case. getFloorID sends everything below 1000 here, so
	    	// 519 to 999 also return null from getPOI.
	    	poiList.add(new POI(518L, 1061, 318));
	    	
	    	
						}break;
		case 9001: {
	    	// getFloorID maps 1000 to 1999 here, but entries start at 1200, so getPOI returns null
	    	// for 1000 to 1199 and for 1239 to 1999.
	    	poiList.add(new POI(1200L, 3242, 945));
	    	poiList.add(new POI(1201L, 3196, 945));
	    	poiList.add(new POI(1202L, 3150, 945));
	    	poiList.add(new POI(1203L, 3103, 945));
	    	poiList.add(new POI(1204L, 3055, 945));
	    	poiList.add(new POI(1205L, 3008, 945));
	    	poiList.add(new POI(1206L, 2964, 945));
	    	poiList.add(new POI(1207L, 2915, 945));
	    	poiList.add(new POI(1208L, 2871, 945));
	    	poiList.add(new POI(1209L, 2848, 1041));
	    	poiList.add(new POI(1210L, 2848, 999));
	    	poiList.add(new POI(1211L, 2848, 958));
	    	poiList.add(new POI(1212L, 2855, 916));
	    	poiList.add(new POI(1213L, 2866, 884));
	    	poiList.add(new POI(1214L, 2882, 855));
	    	poiList.add(new POI(1215L, 2901, 829));
	    	poiList.add(new POI(1216L, 2927, 804));
	    	poiList.add(new POI(1217L, 2954, 783));
	    	poiList.add(new POI(1218L, 3004, 764));
	    	poiList.add(new POI(1219L, 3060, 755));
	    	poiList.add(new POI(1220L, 3108, 757));
	    	poiList.add(new POI(1221L, 3151, 609));
	    	poiList.add(new POI(1222L, 3191, 609));
	    	poiList.add(new POI(1223L, 3151, 699));
	    	poiList.add(new POI(1224L, 3158, 772));
	    	poiList.add(new POI(1225L, 3200, 789));
	    	poiList.add(new POI(1226L, 3229, 817));
	    	poiList.add(new POI(1227L, 3260, 855));
	    	poiList.add(new POI(1228L, 3282, 901));
	    	poiList.add(new POI(1229L, 3293, 948));
	    	poiList.add(new POI(1230L, 3293, 994));
	    	poiList.add(new POI(1231L, 3295, 1040));
	    	poiList.add(new POI(1232L, 3023, 813));
	    	poiList.add(new POI(1233L, 3032, 857));
	    	poiList.add(new POI(1234L, 3032, 901));
	    	poiList.add(new POI(1235L, 3129, 784));
	    	poiList.add(new POI(1236L, 3118, 823));
	    	poiList.add(new POI(1237L, 3111, 857));
	    	poiList.add(new POI(1238L, 3111, 901));		
						}break;
		case 9002: {
	    		    	// This case's IDs run 2000–2120, then 2200–2263, then 2400–2590; the gaps
	    		    	// between those blocks have no entry.
	    		    	poiList.add(new POI(2000L, 3617, 3265));
	    		    	poiList.add(new POI(2001L, 3617, 3223));
	    		    	poiList.add(new POI(2002L, 3617, 3179));
	    		    	poiList.add(new POI(2003L, 3617, 3136));
	    		    	poiList.add(new POI(2004L, 3617, 3092));
	    		    	poiList.add(new POI(2005L, 3617, 3048));
	    		    	poiList.add(new POI(2006L, 3617, 3004));
	    		    	poiList.add(new POI(2007L, 3617, 2960));
	    		    	poiList.add(new POI(2008L, 3617, 2917));
	    		    	poiList.add(new POI(2009L, 3617, 2873));
	    		    	poiList.add(new POI(2010L, 3617, 2829));
	    		    	poiList.add(new POI(2011L, 3617, 2785));
	    		    	poiList.add(new POI(2012L, 3580, 2748));
	    		    	poiList.add(new POI(2013L, 3580, 2716));
	    		    	poiList.add(new POI(2014L, 3580, 2667));
	    		    	poiList.add(new POI(2015L, 3580, 2622));
	    		    	poiList.add(new POI(2016L, 3580, 2569));
	    		    	poiList.add(new POI(2017L, 3580, 2524));
	    		    	poiList.add(new POI(2018L, 3580, 2476));
	    		    	poiList.add(new POI(2019L, 3571, 2438));
	    		    	poiList.add(new POI(2020L, 3571, 2394));
	    		    	poiList.add(new POI(2021L, 3571, 2348));
	    		    	poiList.add(new POI(2022L, 3571, 2301));
	    		    	poiList.add(new POI(2023L, 3571, 2255));
	    		    	poiList.add(new POI(2024L, 3571, 2208));
	    		    	poiList.add(new POI(2025L, 3571, 2162));
	    		    	poiList.add(new POI(2026L, 3571, 2116));
	    		    	poiList.add(new POI(2027L, 3571, 2069));
	    		    	poiList.add(new POI(2028L, 3571, 2025));
	    		    	poiList.add(new POI(2029L, 3571, 1985));
	    		    	poiList.add(new POI(2030L, 3571, 1935));
	    		    	poiList.add(new POI(2031L, 3571, 1888));
	    		    	poiList.add(new POI(2032L, 3571, 1842));
	    		    	poiList.add(new POI(2033L, 3571, 1796));
	    		    	poiList.add(new POI(2034L, 3571, 1745));
	    		    	poiList.add(new POI(2035L, 3571, 1702));
	    		    	poiList.add(new POI(2036L, 3571, 1652));
	    		    	poiList.add(new POI(2037L, 3571, 1608));
	    		    	poiList.add(new POI(2038L, 3678, 999));
	    		    	poiList.add(new POI(2039L, 3632, 999));
	    		    	poiList.add(new POI(2040L, 3585, 999));
	    		    	poiList.add(new POI(2041L, 3539, 999));
	    		    	poiList.add(new POI(2042L, 3498, 999));
	    		    	poiList.add(new POI(2043L, 3457, 999));
	    		    	poiList.add(new POI(2044L, 3534, 951));
	    		    	poiList.add(new POI(2045L, 3669, 950));
	    		    	poiList.add(new POI(2046L, 3538, 898));
	    		    	poiList.add(new POI(2047L, 3584, 898));
	    		    	poiList.add(new POI(2048L, 3631, 898));
	    		    	poiList.add(new POI(2049L, 3677, 898));
	    		    	poiList.add(new POI(2050L, 3720, 901));
	    		    	poiList.add(new POI(2051L, 3720, 950));
	    		    	poiList.add(new POI(2052L, 3720, 999));
	    		    	poiList.add(new POI(2053L, 3720, 1033));
	    		    	poiList.add(new POI(2054L, 3720, 1079));
	    		    	poiList.add(new POI(2055L, 3720, 1124));
	    		    	poiList.add(new POI(2056L, 3720, 1169));
	    		    	poiList.add(new POI(2057L, 3720, 1214));
	    		    	poiList.add(new POI(2058L, 3720, 1259));
	    		    	poiList.add(new POI(2059L, 3720, 1304));
	    		    	poiList.add(new POI(2060L, 3720, 1349));
	    		    	poiList.add(new POI(2061L, 3720, 1394));
	    		    	poiList.add(new POI(2062L, 3714, 1429));
	    		    	poiList.add(new POI(2063L, 3714, 1475));
	    		    	poiList.add(new POI(2064L, 3714, 1520));
	    		    	poiList.add(new POI(2065L, 3714, 1566));
	    		    	poiList.add(new POI(2066L, 3714, 1608));
	    		    	poiList.add(new POI(2067L, 3714, 1652));
	    		    	poiList.add(new POI(2068L, 3714, 1702));
	    		    	poiList.add(new POI(2069L, 3714, 1745));
	    		    	poiList.add(new POI(2070L, 3714, 1796));
	    		    	poiList.add(new POI(2071L, 3714, 1842));
	    		    	poiList.add(new POI(2072L, 3714, 1888));
	    		    	poiList.add(new POI(2073L, 3714, 1935));
	    		    	poiList.add(new POI(2074L, 3714, 1985));
	    		    	poiList.add(new POI(2075L, 3714, 2025));
	    		    	poiList.add(new POI(2076L, 3714, 2069));
	    		    	poiList.add(new POI(2077L, 3714, 2116));
	    		    	poiList.add(new POI(2078L, 3714, 2162));
	    		    	poiList.add(new POI(2079L, 3714, 2208));
	    		    	poiList.add(new POI(2080L, 3714, 2255));
	    		    	poiList.add(new POI(2081L, 3714, 2301));
	    		    	poiList.add(new POI(2082L, 3714, 2348));
	    		    	poiList.add(new POI(2083L, 3714, 2394));
	    		    	poiList.add(new POI(2084L, 3714, 2438));
	    		    	poiList.add(new POI(2085L, 3703, 2476));
	    		    	poiList.add(new POI(2086L, 3703, 2524));
	    		    	poiList.add(new POI(2087L, 3703, 2569));
	    		    	poiList.add(new POI(2088L, 3703, 2622));
	    		    	poiList.add(new POI(2089L, 3703, 2667));
	    		    	poiList.add(new POI(2090L, 3703, 2716));
	    		    	poiList.add(new POI(2091L, 3703, 2748));
	    		    	poiList.add(new POI(2092L, 3668, 2785));
	    		    	poiList.add(new POI(2093L, 3668, 2829));
	    		    	poiList.add(new POI(2094L, 3668, 2873));
	    		    	poiList.add(new POI(2095L, 3668, 2917));
	    		    	poiList.add(new POI(2096L, 3668, 2960));
	    		    	poiList.add(new POI(2097L, 3668, 3004));
	    		    	poiList.add(new POI(2098L, 3668, 3048));
	    		    	poiList.add(new POI(2099L, 3668, 3092));
	    		    	poiList.add(new POI(2100L, 3668, 3136));
	    		    	poiList.add(new POI(2101L, 3668, 3179));
	    		    	poiList.add(new POI(2102L, 3668, 3223));
	    		    	poiList.add(new POI(2103L, 3668, 3265));
	    		    	poiList.add(new POI(2104L, 3617, 2748));
	    		    	poiList.add(new POI(2105L, 3617, 2716));
	    		    	poiList.add(new POI(2106L, 3666, 2716));
	    		    	poiList.add(new POI(2107L, 3617, 2438));
	    		    	poiList.add(new POI(2108L, 3666, 2438));
	    		    	poiList.add(new POI(2109L, 3614, 1981));
	    		    	poiList.add(new POI(2110L, 3663, 1981));
	    		    	poiList.add(new POI(2111L, 3617, 1797));
	    		    	poiList.add(new POI(2112L, 3617, 1748));
	    		    	poiList.add(new POI(2113L, 3617, 1703));
	    		    	poiList.add(new POI(2114L, 3617, 1655));
	    		    	poiList.add(new POI(2115L, 3616, 1606));
	    		    	poiList.add(new POI(2116L, 3665, 1606));
	    		    	poiList.add(new POI(2117L, 3664, 1655));
	    		    	poiList.add(new POI(2118L, 3664, 1703));
	    		    	poiList.add(new POI(2119L, 3664, 1748));
	    		    	poiList.add(new POI(2120L, 3646, 1779));
				    	// Second block of this case; 2121 to 2199 are absent.
				    	poiList.add(new POI(2200L, 3447, 908));
				    	poiList.add(new POI(2201L, 3369, 913));
				    	poiList.add(new POI(2202L, 3321, 843));
				    	poiList.add(new POI(2203L, 3272, 843));
				    	poiList.add(new POI(2204L, 3225, 843));
				    	poiList.add(new POI(2205L, 3179, 843));
				    	poiList.add(new POI(2206L, 3134, 843));
				    	poiList.add(new POI(2207L, 3087, 843));
				    	poiList.add(new POI(2208L, 3040, 843));
				    	poiList.add(new POI(2209L, 2993, 843));
				    	poiList.add(new POI(2210L, 2944, 843));
				    	poiList.add(new POI(2211L, 2892, 861));
				    	poiList.add(new POI(2212L, 2850, 861));
				    	poiList.add(new POI(2213L, 2807, 861));
				    	poiList.add(new POI(2214L, 2762, 861));

				    	poiList.add(new POI(2215L, 2899, 827));
				    	poiList.add(new POI(2216L, 2908, 774));
				    	poiList.add(new POI(2217L, 2923, 727));
				    	poiList.add(new POI(2218L, 2941, 692));
				    	poiList.add(new POI(2219L, 2963, 664));
				    	poiList.add(new POI(2220L, 2993, 637));
				    	poiList.add(new POI(2221L, 3035, 613));
				    	poiList.add(new POI(2222L, 3053, 594));
				    	poiList.add(new POI(2223L, 3041, 546));
				    	poiList.add(new POI(2224L, 3029, 502));

				    	poiList.add(new POI(2225L, 2700, 442));
				    	poiList.add(new POI(2226L, 2744, 442));
				    	poiList.add(new POI(2227L, 2788, 442));
				    	poiList.add(new POI(2228L, 2829, 442));
				    	poiList.add(new POI(2229L, 2875, 444));
				    	poiList.add(new POI(2230L, 2912, 448));
				    	poiList.add(new POI(2231L, 2960, 453));
				    	poiList.add(new POI(2232L, 3030, 463));
				    	poiList.add(new POI(2233L, 3084, 463));
				    	poiList.add(new POI(2234L, 3137, 463));
				    	poiList.add(new POI(2235L, 3189, 465));
				    	poiList.add(new POI(2236L, 3189, 411));
				    	poiList.add(new POI(2237L, 3190, 370));
				    	poiList.add(new POI(2238L, 3218, 367));
				    	poiList.add(new POI(2239L, 3218, 411));
				    	poiList.add(new POI(2240L, 3218, 457));
				    	poiList.add(new POI(2241L, 3218, 501));
				    	poiList.add(new POI(2242L, 3202, 583));
				    	poiList.add(new POI(2243L, 3223, 610));
				    	poiList.add(new POI(2244L, 3265, 637));
				    	poiList.add(new POI(2245L, 3300, 671));
				    	poiList.add(new POI(2246L, 3333, 714));
				    	poiList.add(new POI(2247L, 3350, 760));
				    	poiList.add(new POI(2248L, 3363, 808));
				    	poiList.add(new POI(2249L, 3485, 874));
				    	poiList.add(new POI(2250L, 3450, 869));
				    	poiList.add(new POI(2251L, 3402, 869));
				    	poiList.add(new POI(2252L, 3367, 869));
				    	poiList.add(new POI(2253L, 3129, 808));
				    	poiList.add(new POI(2254L, 3130, 772));
				    	poiList.add(new POI(2255L, 3153, 727));
				    	poiList.add(new POI(2256L, 3171, 680));
				    	poiList.add(new POI(2257L, 3185, 636));
				    	poiList.add(new POI(2258L, 3179, 597));
				    	poiList.add(new POI(2259L, 3130, 595));
				    	poiList.add(new POI(2260L, 3079, 599));
				    	poiList.add(new POI(2261L, 3069, 639));
				    	poiList.add(new POI(2262L, 3089, 684));
				    	poiList.add(new POI(2263L, 3105, 727));


	    		    	// Third block of this case; 2264 to 2399 are absent.
	    		    	poiList.add(new POI(2400L, 2669, 866));
	    		    	poiList.add(new POI(2401L, 2625, 866));
	    		    	poiList.add(new POI(2402L, 2579, 866));
	    		    	poiList.add(new POI(2403L, 2536, 866));
	    		    	poiList.add(new POI(2404L, 2492, 866));
	    		    	poiList.add(new POI(2405L, 2446, 866));
	    		    	poiList.add(new POI(2406L, 2405, 866));
	    		    	poiList.add(new POI(2407L, 2361, 866));
	    		    	poiList.add(new POI(2408L, 2315, 866));
	    		    	poiList.add(new POI(2409L, 2273, 866));
	    		    	poiList.add(new POI(2410L, 2229, 866));
	    		    	poiList.add(new POI(2411L, 2183, 866));
	    		    	poiList.add(new POI(2412L, 2139, 866));
	    		    	poiList.add(new POI(2413L, 2095, 866));
	    		    	poiList.add(new POI(2414L, 2049, 866));
	    		    	poiList.add(new POI(2415L, 2003, 866));
	    		    	poiList.add(new POI(2416L, 1959, 866));
	    		    	poiList.add(new POI(2417L, 1913, 866));
	    		    	poiList.add(new POI(2418L, 1868, 866));
	    		    	poiList.add(new POI(2419L, 1824, 866));
	    		    	poiList.add(new POI(2420L, 1778, 866));
	    		    	poiList.add(new POI(2421L, 1736, 866));
	    		    	poiList.add(new POI(2422L, 1692, 866));
	    		    	poiList.add(new POI(2423L, 1646, 866));
	    		    	poiList.add(new POI(2424L, 1602, 866));
	    		    	poiList.add(new POI(2425L, 1558, 866));
	    		    	poiList.add(new POI(2426L, 1514, 866));
	    		    	poiList.add(new POI(2427L, 1467, 866));
	    		    	poiList.add(new POI(2428L, 1412, 866));
	    		    	poiList.add(new POI(2429L, 1366, 866));
	    		    	poiList.add(new POI(2430L, 1321, 866));
	    		    	poiList.add(new POI(2431L, 1279, 866));
	    		    	poiList.add(new POI(2432L, 1234, 866));
	    		    	poiList.add(new POI(2433L, 1192, 866));
	    		    	poiList.add(new POI(2434L, 1148, 866));
	    		    	poiList.add(new POI(2435L, 1104, 866));
	    		    	poiList.add(new POI(2436L, 1060, 866));
	    		    	poiList.add(new POI(2437L, 1018, 866));
	    		    	poiList.add(new POI(2438L, 973, 866));
	    		    	poiList.add(new POI(2439L, 915, 871));
	    		    	poiList.add(new POI(2440L, 870, 871));
	    		    	poiList.add(new POI(2441L, 826, 871));
	    		    	poiList.add(new POI(2442L, 781, 871));
	    		    	poiList.add(new POI(2443L, 732, 871));
	    		    	poiList.add(new POI(2444L, 702, 843));
	    		    	poiList.add(new POI(2445L, 681, 815));
	    		    	poiList.add(new POI(2446L, 681, 768));
	    		    	poiList.add(new POI(2447L, 681, 721));
	    		    	poiList.add(new POI(2448L, 681, 674));
	    		    	poiList.add(new POI(2449L, 681, 624));
	    		    	poiList.add(new POI(2450L, 687, 513));
	    		    	poiList.add(new POI(2451L, 736, 513));
	    		    	poiList.add(new POI(2452L, 769, 480));
	    		    	poiList.add(new POI(2453L, 802, 447));
	    		    	poiList.add(new POI(2454L, 833, 416));
	    		    	poiList.add(new POI(2455L, 899, 362));
	    		    	poiList.add(new POI(2456L, 954, 362));
	    		    	poiList.add(new POI(2457L, 1007, 362));
	    		    	poiList.add(new POI(2458L, 1052, 352));
	    		    	poiList.add(new POI(2459L, 1095, 352));
	    		    	poiList.add(new POI(2460L, 1140, 352));
	    		    	poiList.add(new POI(2461L, 1186, 352));
	    		    	poiList.add(new POI(2462L, 1231, 352));
	    		    	poiList.add(new POI(2463L, 1279, 352));
	    		    	poiList.add(new POI(2464L, 1323, 352));
	    		    	poiList.add(new POI(2465L, 1367, 352));
	    		    	poiList.add(new POI(2466L, 1412, 352));
	    		    	poiList.add(new POI(2467L, 1459, 352));
	    		    	poiList.add(new POI(2468L, 1504, 352));
	    		    	poiList.add(new POI(2469L, 1554, 362));
	    		    	poiList.add(new POI(2470L, 1603, 362));
	    		    	poiList.add(new POI(2471L, 1651, 362));
	    		    	poiList.add(new POI(2472L, 1702, 362));
	    		    	poiList.add(new POI(2473L, 1750, 362));
	    		    	poiList.add(new POI(2474L, 1798, 362));
	    		    	poiList.add(new POI(2475L, 1847, 362));
	    		    	poiList.add(new POI(2476L, 1897, 362));
	    		    	poiList.add(new POI(2477L, 1945, 362));
	    		    	poiList.add(new POI(2478L, 1995, 362));
	    		    	poiList.add(new POI(2479L, 2049, 362));
	    		    	poiList.add(new POI(2480L, 2097, 362));
	    		    	poiList.add(new POI(2481L, 2143, 362));
	    		    	poiList.add(new POI(2482L, 2189, 362));
	    		    	poiList.add(new POI(2483L, 2237, 362));
	    		    	poiList.add(new POI(2484L, 2283, 362));
	    		    	poiList.add(new POI(2485L, 2327, 362));
	    		    	poiList.add(new POI(2486L, 2375, 362));
	    		    	poiList.add(new POI(2487L, 2421, 362));
	    		    	poiList.add(new POI(2488L, 2466, 362));
	    		    	poiList.add(new POI(2489L, 2514, 362));
	    		    	poiList.add(new POI(2490L, 2560, 362));
	    		    	poiList.add(new POI(2491L, 2621, 388));
	    		    	poiList.add(new POI(2492L, 2654, 421));
	    		    	poiList.add(new POI(2493L, 2677, 462));
	    		    	poiList.add(new POI(2494L, 2677, 500));
	    		    	poiList.add(new POI(2495L, 2677, 540));
	    		    	poiList.add(new POI(2496L, 2677, 579));
	    		    	poiList.add(new POI(2497L, 2646, 622));
	    		    	poiList.add(new POI(2498L, 2646, 660));
	    		    	poiList.add(new POI(2499L, 2646, 701));
	    		    	poiList.add(new POI(2500L, 2666, 744));
	    		    	poiList.add(new POI(2501L, 2677, 785));
	    		    	poiList.add(new POI(2502L, 2696, 829));
	    		    	poiList.add(new POI(2503L, 2600, 699));
	    		    	poiList.add(new POI(2504L, 2553, 699));
	    		    	poiList.add(new POI(2505L, 2504, 699));
	    		    	poiList.add(new POI(2506L, 2459, 699));
	    		    	poiList.add(new POI(2507L, 2412, 699));
	    		    	poiList.add(new POI(2508L, 2362, 699));
	    		    	poiList.add(new POI(2509L, 2318, 699));
	    		    	poiList.add(new POI(2510L, 2271, 699));
	    		    	poiList.add(new POI(2511L, 2222, 699));
	    		    	poiList.add(new POI(2512L, 2175, 699));
	    		    	poiList.add(new POI(2513L, 2138, 702));
	    		    	poiList.add(new POI(2514L, 2100, 749));
	    		    	poiList.add(new POI(2515L, 2050, 771));
	    		    	poiList.add(new POI(2516L, 2044, 816));
	    		    	poiList.add(new POI(2517L, 2003, 755));
	    		    	poiList.add(new POI(2518L, 1972, 723));
	    		    	poiList.add(new POI(2519L, 1951, 690));
	    		    	poiList.add(new POI(2520L, 1510, 716));
	    		    	poiList.add(new POI(2521L, 1494, 769));
	    		    	poiList.add(new POI(2522L, 1441, 812));
	    		    	poiList.add(new POI(2523L, 1436, 844));
	    		    	poiList.add(new POI(2524L, 1395, 795));
	    		    	poiList.add(new POI(2525L, 1366, 753));
	    		    	poiList.add(new POI(2526L, 1357, 712));
	    		    	poiList.add(new POI(2527L, 1326, 700));
	    		    	poiList.add(new POI(2528L, 1283, 700));
	    		    	poiList.add(new POI(2529L, 1237, 700));
	    		    	poiList.add(new POI(2530L, 1195, 700));
	    		    	poiList.add(new POI(2531L, 1151, 700));
	    		    	poiList.add(new POI(2532L, 1106, 700));
	    		    	poiList.add(new POI(2533L, 1060, 700));
	    		    	poiList.add(new POI(2534L, 1016, 700));
	    		    	poiList.add(new POI(2535L, 972, 705));
	    		    	poiList.add(new POI(2536L, 948, 812));
	    		    	poiList.add(new POI(2537L, 948, 751));
	    		    	poiList.add(new POI(2538L, 903, 699));
	    		    	poiList.add(new POI(2539L, 872, 669));
	    		    	poiList.add(new POI(2540L, 732, 624));
	    		    	poiList.add(new POI(2541L, 777, 624));
	    		    	poiList.add(new POI(2542L, 822, 624));
	    		    	poiList.add(new POI(2543L, 874, 620));
	    		    	poiList.add(new POI(2544L, 920, 620));
	    		    	poiList.add(new POI(2545L, 965, 620));
	    		    	poiList.add(new POI(2546L, 1009, 620));
	    		    	poiList.add(new POI(2547L, 1056, 620));
	    		    	poiList.add(new POI(2548L, 1101, 620));
	    		    	poiList.add(new POI(2549L, 1143, 620));
	    		    	poiList.add(new POI(2550L, 1188, 620));
	    		    	poiList.add(new POI(2551L, 1216, 660));
	    		    	poiList.add(new POI(2552L, 1232, 620));
	    		    	poiList.add(new POI(2553L, 1280, 620));
	    		    	poiList.add(new POI(2554L, 1321, 620));
	    		    	poiList.add(new POI(2555L, 1369, 620));
	    		    	poiList.add(new POI(2556L, 1376, 643));
	    		    	poiList.add(new POI(2557L, 1357, 677));
	    		    	poiList.add(new POI(2558L, 1424, 620));
	    		    	poiList.add(new POI(2559L, 1474, 640));
	    		    	poiList.add(new POI(2560L, 1501, 667));
	    		    	poiList.add(new POI(2561L, 1538, 667));
	    		    	poiList.add(new POI(2562L, 1583, 667));
	    		    	poiList.add(new POI(2563L, 1632, 667));
	    		    	poiList.add(new POI(2564L, 1679, 667));
	    		    	poiList.add(new POI(2565L, 1725, 667));
	    		    	poiList.add(new POI(2566L, 1772, 667));
	    		    	poiList.add(new POI(2567L, 1820, 667));
	    		    	poiList.add(new POI(2568L, 1867, 667));
	    		    	poiList.add(new POI(2569L, 1914, 667));
	    		    	poiList.add(new POI(2570L, 1959, 655));
	    		    	poiList.add(new POI(2571L, 2002, 630));
	    		    	poiList.add(new POI(2572L, 2046, 609));
	    		    	poiList.add(new POI(2573L, 2049, 559));
	    		    	poiList.add(new POI(2574L, 2049, 509));
	    		    	poiList.add(new POI(2575L, 2049, 458));
	    		    	poiList.add(new POI(2576L, 2049, 407));
	    		    	poiList.add(new POI(2577L, 2088, 629));
	    		    	poiList.add(new POI(2578L, 2125, 661));
	    		    	poiList.add(new POI(2579L, 2129, 622));
	    		    	poiList.add(new POI(2580L, 2175, 622));
	    		    	poiList.add(new POI(2581L, 2220, 622));
	    		    	poiList.add(new POI(2582L, 2265, 622));
	    		    	poiList.add(new POI(2583L, 2312, 622));
	    		    	poiList.add(new POI(2584L, 2356, 622));
	    		    	poiList.add(new POI(2585L, 2404, 622));
	    		    	poiList.add(new POI(2586L, 2448, 622));
	    		    	poiList.add(new POI(2587L, 2493, 622));
	    		    	poiList.add(new POI(2588L, 2542, 622));
	    		    	poiList.add(new POI(2589L, 2589, 622));
	    		    	// This is the highest ID in the case, so getPOI returns null for 2591 to
	    		    	// 2999.
	    		    	poiList.add(new POI(2590L, 3457, 958));
	    		    	

	    		}break;
		case 9003: {
	    	// This case holds three blocks: 3000–3110, 3200–3252 and 3400–3483.
	    	poiList.add(new POI(3000, 3598, 3311));
	    	poiList.add(new POI(3001, 3598, 3235));
	    	poiList.add(new POI(3002, 3598, 3197));
	    	poiList.add(new POI(3003, 3598, 3158));
	    	poiList.add(new POI(3004, 3598, 3120));
	    	poiList.add(new POI(3005, 3598, 3056));
	    	poiList.add(new POI(3006, 3598, 2977));
	    	poiList.add(new POI(3007, 3598, 2898));
	    	poiList.add(new POI(3008, 3598, 2819));
	    	poiList.add(new POI(3009, 3598, 2740));
	    	poiList.add(new POI(3010, 3603, 2646));
	    	poiList.add(new POI(3011, 3598, 2600));
	    	poiList.add(new POI(3012, 3578, 2562));
	    	poiList.add(new POI(3013, 3598, 2518));
	    	poiList.add(new POI(3014, 3598, 2473));
	    	poiList.add(new POI(3015, 3598, 2430));
	    	poiList.add(new POI(3016, 3598, 2385));
	    	poiList.add(new POI(3017, 3598, 2337));
	    	poiList.add(new POI(3018, 3598, 2293));
	    	poiList.add(new POI(3019, 3598, 2248));
	    	poiList.add(new POI(3020, 3598, 2204));
	    	poiList.add(new POI(3021, 3598, 2158));
	    	poiList.add(new POI(3022, 3598, 2114));
	    	poiList.add(new POI(3023, 3598, 2069));
	    	poiList.add(new POI(3024, 3598, 2019));
	    	poiList.add(new POI(3025, 3598, 1973));
	    	poiList.add(new POI(3026, 3598, 1927));
	    	poiList.add(new POI(3027, 3598, 1881));
	    	poiList.add(new POI(3028, 3598, 1836));
	    	poiList.add(new POI(3029, 3574, 1803));
	    	poiList.add(new POI(3030, 3574, 1757));
	    	poiList.add(new POI(3031, 3574, 1708));
	    	poiList.add(new POI(3032, 3574, 1659));
	    	poiList.add(new POI(3033, 3615, 1620));
	    	poiList.add(new POI(3034, 3615, 1578));
	    	poiList.add(new POI(3035, 3615, 1497));
	    	poiList.add(new POI(3036, 3615, 1457));
	    	poiList.add(new POI(3037, 3615, 1417));
	    	poiList.add(new POI(3038, 3615, 1376));
	    	poiList.add(new POI(3039, 3615, 1336));
	    	poiList.add(new POI(3040, 3615, 1296));
	    	poiList.add(new POI(3041, 3615, 1255));
	    	poiList.add(new POI(3042, 3615, 1215));
	    	poiList.add(new POI(3043, 3615, 1175));
	    	poiList.add(new POI(3044, 3615, 1134));
	    	poiList.add(new POI(3045, 3558, 1110));
	    	poiList.add(new POI(3046, 3526, 1083));
	    	poiList.add(new POI(3047, 3526, 1034));
	    	poiList.add(new POI(3048, 3526, 985));
	    	poiList.add(new POI(3049, 3523, 937));
	    	poiList.add(new POI(3050, 3898, 891));
	    	poiList.add(new POI(3051, 3853, 891));
	    	poiList.add(new POI(3052, 3813, 891));
	    	poiList.add(new POI(3053, 3771, 891));
	    	poiList.add(new POI(3054, 3728, 891));
	    	poiList.add(new POI(3055, 3704, 923));
	    	poiList.add(new POI(3056, 3704, 963));
	    	poiList.add(new POI(3057, 3700, 1002));
	    	poiList.add(new POI(3058, 3661, 991));
	    	poiList.add(new POI(3059, 3661, 1037));
	    	poiList.add(new POI(3060, 3660, 1078));
	    	poiList.add(new POI(3061, 3756, 1110));
	    	poiList.add(new POI(3062, 3700, 1110));
	    	poiList.add(new POI(3063, 3644, 1110));
	    	poiList.add(new POI(3064, 3646, 1619));
	    	poiList.add(new POI(3065, 3680, 1620));
	    	poiList.add(new POI(3066, 3682, 1659));
	    	poiList.add(new POI(3067, 3682, 1708));
	    	poiList.add(new POI(3068, 3682, 1757));
	    	poiList.add(new POI(3069, 3682, 1803));
	    	poiList.add(new POI(3070, 3646, 1803));
	    	poiList.add(new POI(3071, 3611, 1803));
	    	poiList.add(new POI(3072, 3633, 1836));
	    	poiList.add(new POI(3073, 3635, 1881));
	    	poiList.add(new POI(3074, 3635, 1930));
	    	poiList.add(new POI(3075, 3635, 1973));
	    	poiList.add(new POI(3076, 3635, 2019));
	    	poiList.add(new POI(3077, 3670, 2042));
	    	poiList.add(new POI(3078, 3633, 2071));
	    	poiList.add(new POI(3079, 3633, 2114));
	    	poiList.add(new POI(3080, 3633, 2159));
	    	poiList.add(new POI(3081, 3633, 2204));
	    	poiList.add(new POI(3082, 3633, 2248));
	    	poiList.add(new POI(3083, 3633, 2293));
	    	poiList.add(new POI(3084, 3633, 2340));
	    	poiList.add(new POI(3085, 3633, 2382));
	    	poiList.add(new POI(3086, 3633, 2427));
	    	poiList.add(new POI(3087, 3690, 2439));
	    	poiList.add(new POI(3088, 3690, 2468));
	    	poiList.add(new POI(3089, 3690, 2500));
	    	poiList.add(new POI(3090, 3690, 2532));
	    	poiList.add(new POI(3091, 3659, 2557));
	    	poiList.add(new POI(3092, 3641, 2600));
	    	poiList.add(new POI(3093, 3641, 2646));
	    	poiList.add(new POI(3094, 3645, 2740));
	    	poiList.add(new POI(3095, 3655, 2821));
	    	poiList.add(new POI(3096, 3655, 2898));
	    	poiList.add(new POI(3097, 3655, 2977));
	    	poiList.add(new POI(3098, 3656, 3056));
	    	poiList.add(new POI(3099, 3656, 3120));
	    	poiList.add(new POI(3100, 3656, 3158));
	    	poiList.add(new POI(3101, 3656, 3197));
	    	poiList.add(new POI(3102, 3656, 3235));
	    	poiList.add(new POI(3103, 3656, 3311));
	    	
	    	// These entries come after 3103 in list order, so in a nearestPoint tie they lose to
	    	// any equally distant entry listed earlier.
	    	poiList.add(new POI(3104, 3615, 1538));
	    	poiList.add(new POI(3105, 3603, 2693));
	    	poiList.add(new POI(3106, 3598, 3273));
	    	poiList.add(new POI(3107, 3598, 3349));
	    	poiList.add(new POI(3108, 3656, 3273));
	    	poiList.add(new POI(3109, 3656, 3349));
	    	poiList.add(new POI(3110, 3645, 2697));
	    	
	    	// 3111 to 3199 have no entry.
	    	poiList.add(new POI(3200, 3436, 918));
	    	poiList.add(new POI(3201, 3375, 919));
	    	poiList.add(new POI(3202, 3339, 886));
	    	poiList.add(new POI(3203, 3342, 836));
	    	poiList.add(new POI(3204, 3333, 795));
	    	poiList.add(new POI(3205, 3314, 761));
	    	poiList.add(new POI(3206, 3292, 726));
	    	poiList.add(new POI(3207, 3266, 693));
	    	poiList.add(new POI(3208, 3237, 672));
	    	poiList.add(new POI(3209, 3204, 652));
	    	poiList.add(new POI(3210, 3163, 635));
	    	poiList.add(new POI(3211, 3183, 601));
	    	poiList.add(new POI(3212, 3190, 549));
	    	poiList.add(new POI(3213, 3198, 496));
	    	poiList.add(new POI(3214, 3199, 442));
	    	poiList.add(new POI(3215, 3155, 506));
	    	poiList.add(new POI(3216, 3107, 506));
	    	poiList.add(new POI(3217, 3062, 506));
	    	poiList.add(new POI(3218, 3014, 506));
	    	poiList.add(new POI(3219, 2979, 518));
	    	poiList.add(new POI(3220, 2926, 518));
	    	poiList.add(new POI(3221, 2875, 518));
	    	poiList.add(new POI(3222, 2825, 518));
	    	poiList.add(new POI(3223, 3017, 555));
	    	poiList.add(new POI(3224, 3035, 606));
	    	poiList.add(new POI(3225, 3003, 659));
	    	poiList.add(new POI(3226, 2967, 683));	    	
	    	poiList.add(new POI(3227, 2936, 712));
	    	poiList.add(new POI(3228, 2911, 746));
	    	poiList.add(new POI(3229, 2896, 777));
	    	poiList.add(new POI(3230, 2884, 814));
	    	poiList.add(new POI(3231, 2878, 856));
	    	poiList.add(new POI(3232, 2733, 900));
	    	poiList.add(new POI(3233, 2781, 900));
	    	poiList.add(new POI(3234, 2829, 900));
	    	poiList.add(new POI(3235, 2878, 900));
	    	poiList.add(new POI(3236, 2924, 884));
	    	poiList.add(new POI(3237, 2972, 884));
	    	poiList.add(new POI(3238, 3018, 884));	    	
	    	poiList.add(new POI(3239, 3066, 884));
	    	poiList.add(new POI(3240, 3114, 884));
	    	poiList.add(new POI(3241, 3162, 884));
	    	poiList.add(new POI(3242, 3207, 884));
	    	poiList.add(new POI(3243, 3257, 884));
	    	poiList.add(new POI(3244, 3302, 886));
	    	poiList.add(new POI(3245, 3111, 849));
	    	poiList.add(new POI(3246, 3112, 823));
	    	poiList.add(new POI(3247, 3097, 773));
	    	poiList.add(new POI(3248, 3079, 726));
	    	poiList.add(new POI(3249, 3062, 679));
	    	poiList.add(new POI(3250, 3159, 677));
	    	poiList.add(new POI(3251, 3141, 724));
	    	poiList.add(new POI(3252, 3126, 772));
	    	
	    	
	    	// 3253 to 3399 have no entry. The case ends at 3483, so 3484 to 3999 also return null
	    	// from getPOI.
	    	poiList.add(new POI(3400, 2781, 518));
	    	poiList.add(new POI(3401, 2736, 518));
	    	poiList.add(new POI(3402, 2690, 518));
	    	poiList.add(new POI(3403, 2625, 711));
	    	poiList.add(new POI(3404, 2586, 711));
	    	poiList.add(new POI(3405, 2548, 711));
	    	poiList.add(new POI(3406, 2507, 711));
	    	poiList.add(new POI(3407, 2468, 711));
	    	poiList.add(new POI(3408, 2430, 711));
	    	poiList.add(new POI(3409, 2380, 711));
	    	poiList.add(new POI(3410, 2335, 711));
	    	poiList.add(new POI(3411, 2292, 711));
	    	poiList.add(new POI(3412, 2247, 711));
	    	poiList.add(new POI(3413, 2201, 711));
	    	poiList.add(new POI(3414, 2156, 711));
	    	poiList.add(new POI(3415, 2115, 705));
	    	poiList.add(new POI(3416, 2077, 682));
	    	poiList.add(new POI(3417, 2028, 673));
	    	poiList.add(new POI(3418, 1969, 682));
	    	poiList.add(new POI(3419, 1938, 720));
	    	poiList.add(new POI(3420, 1897, 708));
	    	poiList.add(new POI(3421, 1847, 708));
	    	poiList.add(new POI(3422, 1797, 708));
	    	poiList.add(new POI(3423, 1749, 708));
	    	poiList.add(new POI(3424, 1702, 708));
	    	poiList.add(new POI(3425, 1655, 708));
	    	poiList.add(new POI(3426, 1613, 708));
	    	poiList.add(new POI(3427, 1570, 708));
	    	poiList.add(new POI(3428, 1526, 708));
	    	poiList.add(new POI(3429, 1493, 721));
	    	poiList.add(new POI(3430, 1451, 685));
	    	poiList.add(new POI(3431, 1389, 685));
	    	poiList.add(new POI(3432, 1347, 721));
	    	poiList.add(new POI(3433, 1313, 708));	    	
	    	poiList.add(new POI(3434, 1257, 708));
	    	
	    	
	    	poiList.add(new POI(3435, 1201, 708));
	    	poiList.add(new POI(3436, 1159, 708));
	    	poiList.add(new POI(3437, 1118, 708));
	    	poiList.add(new POI(3438, 1075, 708));
	    	poiList.add(new POI(3439, 1034, 708));
	    	poiList.add(new POI(3440, 992, 708));
	    	poiList.add(new POI(3441, 950, 708));	    	
	    	poiList.add(new POI(3442, 898, 687));
	    	poiList.add(new POI(3443, 864, 672));
	    	poiList.add(new POI(3444, 821, 672));
	    	poiList.add(new POI(3445, 777, 672));
	    	poiList.add(new POI(3446, 732, 672));
	    	poiList.add(new POI(3447, 687, 672));
	    	poiList.add(new POI(3448, 642, 672));
	    	poiList.add(new POI(3449, 597, 672));
	    	poiList.add(new POI(3450, 907, 728));
	    	poiList.add(new POI(3451, 907, 759));
	    	poiList.add(new POI(3452, 907, 794));
	    	poiList.add(new POI(3453, 933, 836));
	    	poiList.add(new POI(3454, 1081, 756));
	    	poiList.add(new POI(3455, 1169, 756));	    	
	    	poiList.add(new POI(3456, 1341, 761));
	    	poiList.add(new POI(3457, 1341, 802));
	    	poiList.add(new POI(3458, 1364, 836));
	    	poiList.add(new POI(3459, 1398, 851));	    	
	    	poiList.add(new POI(3460, 1442, 851));
	    	poiList.add(new POI(3461, 1479, 823));
	    	poiList.add(new POI(3462, 1489, 775));
	    	poiList.add(new POI(3463, 1667, 756));
	    	poiList.add(new POI(3464, 1752, 756));
	    	poiList.add(new POI(3465, 1954, 763));
	    	poiList.add(new POI(3466, 1980, 799));
	    	poiList.add(new POI(3467, 2025, 814));
	    	poiList.add(new POI(3468, 2074, 802));
	    	poiList.add(new POI(3469, 2112, 759));
	    	poiList.add(new POI(3470, 2305, 762));	    	
	    	poiList.add(new POI(3471, 2392, 762));
	    	poiList.add(new POI(3472, 2618, 777));
	    	poiList.add(new POI(3473, 2618, 811));
	    	poiList.add(new POI(3474, 2616, 810));
	    	poiList.add(new POI(3475, 2650, 891));
	    	poiList.add(new POI(3476, 2691, 891));	    	
	    	poiList.add(new POI(3477, 2650, 853));		    	
	    	poiList.add(new POI(3478, 2650, 819));
	    	poiList.add(new POI(3479, 2650, 777));
	    	poiList.add(new POI(3480, 2650, 737));
	    	poiList.add(new POI(3481, 2653, 666));	    	
	    	poiList.add(new POI(3482, 2665, 608));	    	
	    	poiList.add(new POI(3483, 2681, 564));		    	

		}break;
		case 9004:{
			// getFloorID sends every ID of 4000 and above here, but entries start at 4200. getPOI
			// therefore returns null for 4000 to 4199, for 4223 to 4399 and for anything above
			// 4404.
			poiList.add(new POI(4200, 3162, 675));
			poiList.add(new POI(4201, 3153, 713));
			poiList.add(new POI(4202, 3147, 753));
			poiList.add(new POI(4203, 3131, 791));
			poiList.add(new POI(4204, 3124, 824));
			poiList.add(new POI(4205, 3112, 862));
			poiList.add(new POI(4206, 3113, 890));
			poiList.add(new POI(4207, 3071, 890));
			poiList.add(new POI(4208, 3027, 890));
			poiList.add(new POI(4209, 3022, 856));
			poiList.add(new POI(4210, 2991, 797));
			poiList.add(new POI(4211, 2959, 751));
			poiList.add(new POI(4212, 2936, 713));
			poiList.add(new POI(4213, 2750, 643));
			poiList.add(new POI(4214, 2771, 675));
			poiList.add(new POI(4215, 2806, 675));
			poiList.add(new POI(4216, 2842, 675));
			poiList.add(new POI(4217, 2876, 675));
			poiList.add(new POI(4218, 2913, 675));
			poiList.add(new POI(4219, 3023, 767));
			poiList.add(new POI(4220, 3070, 657));
			poiList.add(new POI(4221, 3070, 709));
			poiList.add(new POI(4222, 3070, 757));
			
			// Second block of this case, after the gap from 4223 to 4399.
			poiList.add(new POI(4400, 1552, 573));
			poiList.add(new POI(4401, 1350, 945));
			poiList.add(new POI(4402, 1350, 978));
			poiList.add(new POI(4403, 1384, 978));
			poiList.add(new POI(4404, 1418, 978));
		
		
		}
	  	}
    	// Case 9004 has no break, but as the last case it simply leaves the switch and reaches
    	// this return.
    	return poiList;
    }
    /**
     * Array form of the distance that reads only indices 0 and 1 of each argument; for {1,1} and
     * {4,5} it returns 5.0.
     */
    public static double getDistance(float[] p1,float[] p2)
    {
    	return Math.sqrt(Math.pow(p1[0]-p2[0],2)+Math.pow(p1[1]-p2[1],2));
    }
    /**
     * Returns the direction from p1 to p2 in degrees, in [0, 360), with the y axis pointing down.
     */
    public static double angleOf(float[] p1,float[] p2){
    	// Only the first two elements of each array are read; wrapping them in PointF lets the
    	// same arithmetic as the PointF overload apply.
    	PointF P1 = new PointF(p1[0],p1[1]);
    	PointF P2 = new PointF(p2[0],p2[1]);
	    // Subtracting p2.y from p1.y reverses the screen's downward y axis, so a target above p1
	    // gives a positive deltaY. For p1 (0,0) and p2 (0,-10), deltaY is 10, deltaX is 0, and
	    // atan2 gives 90 degrees.
	    double deltaY = (P1.y - P2.y);
	    double deltaX = (P2.x - P1.x);
	    double result = Math.toDegrees(Math.atan2(deltaY, deltaX));
	    // atan2 returns values in (-180, 180], and negative results are shifted by 360 into [0,
	    // 360). For p2 (0,10) below p1 (0,0), atan2 gives -90 and the method returns 270.
	    // Identical points give atan2(0,0) = 0.
	    return (result < 0) ? (360d + result) : result;
    }
    
    /**
     * Performs the same computation on PointF arguments: 0 degrees points along +x, 90 toward the
     * top of the screen, 180 along -x and 270 toward the bottom. For p1 (0,0) and p2 (10,0) it
     * returns 0.
     */
    public static double angleOf(PointF p1,PointF p2){
    	double deltaY = (p1.y - p2.y);
	    double deltaX = (p2.x - p1.x);
	    double result = Math.toDegrees(Math.atan2(deltaY, deltaX));
	    return (result < 0) ? (360d + result) : result;
    }
    
    // The floor ID is derived from the POI ID range
    public static long getFloorID(Long poiID){
    	// The thresholds are tested from the highest down, so each ID lands in the first range it
    	// reaches: 2455 fails the 4000 and 3000 tests and returns 9002. Anything below 1000,
    	// negatives included, returns 9000, and anything at or above 4000 returns 9004. The Long
    	// is unboxed for the comparison, so null throws NullPointerException.
    	if(poiID >= 4000)
    		return 9004;
    	else if (poiID >= 3000)
    		return 9003;
    	else if (poiID >= 2000)
    		return 9002;
    	else if (poiID >= 1000)
    		return 9001;
    	else
    		return 9000;
    }
    /**
     * Finds a POI by ID by rebuilding the list for the floor that getFloorID picks and scanning it
     * in order, returning the first entry whose getId() equals poiID. Each call allocates a fresh
     * copy of that floor's points, so repeated lookups repeat that work. It returns null when the
     * ID is not in that floor's table: 1100, for example, maps to 9001, whose IDs start at 1200.
     */
    public static POI getPOI(long poiID){
    	// poiID is autoboxed to Long for getFloorID, and the long result is cast to int for the
    	// switch key; the values produced, 9000 to 9004, all fit.
    	ArrayList<POI> allPOI = TestUtils.getPopulatedPoiList((int) getFloorID(poiID));
    	for (POI poi : allPOI){
    		if (poi.getId() == poiID)
    			return poi;
    	}
    	// null is the only sign that an ID was not found, so callers must check for it before
    	// using the result.
    	return null;
    }
}
