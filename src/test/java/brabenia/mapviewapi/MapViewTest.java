/*
 * Robolectric tests, with native graphics, of MapView panning, pinch zoom and rotation,
 * arrow-following rotation, moving to the user's location across floors, tap and long-press
 * routing, bitmap plans chosen before layout, and GIF marker frames. setUp builds the view in a
 * real activity, records each listener callback as a string in calls, installs two SVG areas and
 * an adapter over the data. Each test then lays the view out at 400x200, switches floor and drives
 * touches or draws. tearDown releases the view and resets MapCircleP's static orientation, so no
 * test inherits another's.
 */
package brabenia.mapviewapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import brabenia.mapviewapi.datatype.MapAreaInfo;
import brabenia.mapviewapi.datatype.MapLocation;
import brabenia.mapviewapi.model.BaseMapItem;
import brabenia.mapviewapi.model.GifMapMarker;
import brabenia.mapviewapi.model.IMapItemConroller;
import brabenia.mapviewapi.model.MapCircleP;
import brabenia.mapviewapi.model.MapItem;
import brabenia.mapviewapi.model.MapItemListener;
import brabenia.mapviewapi.model.MapMarker;
import brabenia.mapviewapi.model.MapViewData;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.uncategorized.StartFlow;

/**
 * A 400x200 MapView over two 200x100 SVG plans (floor1: red; floor2: blue left half, green right
 * half), so the whole plan fits at scale 2 with map (100, 50) at the view's centre (200, 100).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The plain Application: the test needs none of MyApplication's start work.
@Config(application = Application.class)
public class MapViewTest {

	private static final int BLUE = Color.BLUE, RED = Color.RED;

	private Activity activity;
	private MapView mapView;
	private MapViewData data;
	/**
	 * Tests assert the exact order and values of the callbacks through these strings.
	 */
	private final List<String> calls = new ArrayList<String>();
	/**
	 * What the map listener's onClick returns; set true to check that a tap then stops at the map.
	 */
	private boolean listenerKeepsTaps = false;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		mapView = new MapView(activity, null);
		mapView.setMapViewListener(new MapView.MapViewListener() {
			public void onTranslate(float dx, float dy, Matrix m) {
				calls.add("translate " + dx + " " + dy);
			}

			// Not recorded, so the expected lists hold no move entries.
			public void onMove(int areaId, float centerX, float centerY) {
			}

			public void onScale(float x, float y, Matrix m) {
				// scaleOf reduces the matrix to its scale factor rounded to two places.
				calls.add("scale " + x + " " + y + " " + scaleOf(m));
			}

			public void onAreaSwitchFinished(int areaId) {
				calls.add("area " + areaId);
			}

			public void onRotate(float degrees, float x, float y, Matrix m, boolean done) {
				// Degrees are rounded to whole numbers, so float noise in the angle does not break
				// the comparisons.
				calls.add("rotate " + Math.round(degrees) + " " + x + " " + y + " " + done);
			}

			public void onLongClick(float x, float y, Matrix m, float scale) {
				calls.add("map long click " + x + " " + y);
			}

			public boolean onClick(float x, float y, Matrix m, float scale) {
				calls.add("map click " + x + " " + y);
				return listenerKeepsTaps;
			}
		});
		TreeMap<Integer, MapAreaInfo> infos = new TreeMap<Integer, MapAreaInfo>();
		infos.put(1, svgArea(1, "floor1.svg"));
		infos.put(2, svgArea(2, "floor2.svg"));
		mapView.setAreaInfos(infos);
		data = new MapViewData(1);
		mapView.setAdapter(new MyMapViewAdapter(data));
	}

	@After
	public void tearDown() {
		mapView.release();
		// The orientation is static on MapCircleP; tests that set it would otherwise leak it into
		// later tests.
		MapCircleP.setOrientation(Float.NaN);
	}

	@Test
	public void oneFingerPansTheMapAndLayersSeeTheVisibleRectangleInMapCoordinates() throws Exception {
		final List<String> drawn = new ArrayList<String>();
		data.putItems("probe", Arrays.asList(new MapLocation(1, 1, 0, 0)), new IMapItemConroller() {
			public BaseMapItem initMapItem() {
				MapItem probe = new MapItem() {
					public void draw(Canvas canvas, Matrix matrix, float scale, int drawOrder) {
					}

					public boolean isClickValid(int areaId, float x, float y, Matrix matrix, float scale) {
						return false;
					}

					public boolean isDraw(Canvas canvas, Matrix matrix, float scale, int areaId, float left,
							float right, float top, float bottom) {
						// Each query records the area, the visible map rectangle and the scale,
						// and returning false draws nothing.
						drawn.add(areaId + ": " + left + ".." + right + ", " + top + ".." + bottom + " x" + scale);
						return false;
					}
				};
				probe.setIsDrawnWhenOusideScreen(true);
				return probe;
			}

			public void updateMapItem(BaseMapItem item, Object o) {
			}

			public MapLocation getLocation(Object o) {
				return (MapLocation) o;
			}
		}, 0);
		layout();
		mapView.switchFloor(area(1), true, false);
		draw();
		long down = SystemClock.uptimeMillis();
		// A drag of 100 px to the left: at scale 2 that is 50 map px, so the centre moves from
		// (100, 50) to (150, 50).
		mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 100, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 100, 100, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, 100, 100, 0));
		draw();

		// The translation is reported in view pixels.
		assertEquals(Arrays.asList("area 1", "translate -100.0 0.0"), calls);
		assertPoint(150, 50, mapView.getCurrentMapAreaCenter());
		// One entry per draw: the plan width 0..200 before the drag, then the window shifted by 50
		// map px.
		assertEquals(Arrays.asList("1: 0.0..200.0, 0.0..100.0 x2.0", "1: 50.0..250.0, 0.0..100.0 x2.0"), drawn);
	}

	@Test
	public void twoFingersZoomAboutTheirMidpointWithinTheLimitAndTurnTheMapAndTheArrow() throws Exception {
		layout();
		mapView.switchFloor(area(1), true, false);
		MapCircleP.setOrientation(0);
		long down = SystemClock.uptimeMillis();
		// Fingers at x 150 and 250: a span of 100 about the midpoint (200, 100), the view centre.
		mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 150, 100, 0));
		mapView.dispatchTouchEvent(StartFlow.twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 100, 250, 100));
		// The span goes from 100 to 200 with the midpoint kept, so the scale doubles from 2 to 4
		// and the map centre stays at (100, 50).
		mapView.dispatchTouchEvent(StartFlow.twoFingers(down, MotionEvent.ACTION_MOVE, 100, 100, 300, 100));
		assertPoint(100, 50, mapView.getCurrentMapAreaCenter());
		mapView.dispatchTouchEvent(StartFlow.twoFingers(down, MotionEvent.ACTION_MOVE, -800, 100, 1200, 100));
		// Same midpoint and span, but the line between the fingers turns from horizontal to
		// vertical: a 90-degree turn that is not yet done.
		mapView.dispatchTouchEvent(StartFlow.twoFingers(down, MotionEvent.ACTION_MOVE, 200, -900, 200, 1100));
		// Lifting the second finger ends the turn with a done call of 0 degrees.
		mapView.dispatchTouchEvent(StartFlow.twoFingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, -900, 200, 1100));

		// 2 x 2, then 4 x 5 held at 16 times the fitting scale of 2.
		assertEquals(Arrays.asList("area 1", "scale 200.0 100.0 4.0", "scale 200.0 100.0 32.0",
				"rotate 90 200.0 100.0 false", "rotate 0 200.0 100.0 true"), calls);
		assertPoint(100, 50, mapView.getCurrentMapAreaCenter());
		// The arrow turns with the map, from 0 to 90.
		assertEquals(90, MapCircleP.getOrientation(), 0.01);
	}

	@Test
	public void followingTheArrowTurnsTheMapUntilItPointsUpAndReleaseGivesTheTurnBack() throws Exception {
		layout();
		mapView.switchFloor(area(1), true, false);
		MapCircleP.setOrientation(0);
		mapView.setFollowArrowDirection(true);
		// Two frames give one rotate call: once the arrow points up, a further frame has nothing
		// left to turn.
		draw();
		draw();

		assertEquals(Arrays.asList("area 1", "rotate -90 200.0 100.0 false"), calls);
		assertEquals(-90, MapCircleP.getOrientation(), 0.01);
		// Releasing hands the map's turn back to the arrow, so -90 returns to 0.
		mapView.release();
		assertEquals(0, MapCircleP.getOrientation(), 0.01);
	}

	@Test
	public void myLocationIsTheCircleLayersFirstPointAndMovingToItSwitchesFloor() throws Exception {
		// The location lies on area 2 at (40, 30) while area 1 is shown.
		data.putItems("me", Arrays.asList(new MapLocation(1, 2, 40, 30)), new IMapItemConroller() {
			public BaseMapItem initMapItem() {
				return new MapCircleP(null, RED, Color.WHITE, 5);
			}

			public void updateMapItem(BaseMapItem item, Object o) {
				((MapCircleP) item).setmLocation((MapLocation) o);
			}

			public MapLocation getLocation(Object o) {
				return (MapLocation) o;
			}
		}, 0);
		layout();
		mapView.switchFloor(area(1), true, false);
		// False while the location's floor is not the one displayed.
		assertFalse(mapView.isLocationDisplayOnScreen());

		// Switches to area 2, which adds "area 2" to calls, and centres the map on (40, 30).
		mapView.moveTowardsMyLocation();

		assertEquals(2, mapView.getAreaId());
		assertEquals(Arrays.asList("area 1", "area 2"), calls);
		assertPoint(40, 30, mapView.getCurrentMapAreaCenter());
		assertTrue(mapView.isLocationDisplayOnScreen());
		// Beside the red dot drawn at the centre.
		waitForColor(230, 100, BLUE);
	}

	@Test
	public void aTapTheListenerKeepsMissesTheItemsWhileALongPressReachesBoth() throws Exception {
		// The pin sits at map (100, 50), which the fitted view shows at its centre (200, 100).
		putPins(new MapLocation(1, 1, 100, 50));
		layout();
		mapView.switchFloor(area(1), true, false);
		listenerKeepsTaps = true;
		// The listener keeps the tap, so the click is recorded for the map but not for the pin.
		tap(200, 100);
		// Lets the main looper run the tap's queued work before the next press starts.
		idle(500);
		long down = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 100, 0));
		// A press held for 1000 ms of looper time becomes a long press, which reaches the map
		// listener and then the pin; the UP after it adds no click.
		idle(1000);
		mapView.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 200, 100, 0));

		assertEquals(Arrays.asList("area 1", "map click 200.0 100.0", "map long click 200.0 100.0", "pin long click 1"), calls);
	}

	@Test
	public void aBitmapPlanChosenBeforeLayoutIsFittedAndDrawnOnceTheViewHasItsSize() throws Exception {
		// A 100x100 blue PNG written to a file, since the area info takes a plan path.
		Bitmap plan = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		plan.eraseColor(BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		plan.compress(Bitmap.CompressFormat.PNG, 100, png);
		File file = File.createTempFile("plan", ".png");
		FileOutputStream out = new FileOutputStream(file);
		out.write(png.toByteArray());
		out.close();
		mapView.getAreaInfos().put(3, new MapAreaInfo("b", "f3", 3, 1, 0, file.getPath(), false, null, 0, 0));

		// Chosen while the view has no size; fitting must wait for layout.
		mapView.switchFloor(area(3), true, false);
		layout();

		// The centre of the 100x100 plan.
		assertPoint(50, 50, mapView.getCurrentMapAreaCenter());
		waitForColor(200, 100, BLUE);
		// Fitted at scale 2: the plan spans x 100..300.
		assertEquals(0, draw().getPixel(50, 100));
	}

	@Test
	public void aGifMarkerDrawsTheFramesCachedForItsUrlEvenWhenTheyTakeNoTime() {
		String url = "https://images.example/pin.gif";
		Bitmap frame = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		frame.eraseColor(RED);
		// Frames and delays are taken from the static caches keyed by the URL; a delay of 0 tests
		// frames that take no time.
		GifMapMarker.sGifCache.put(url, new ArrayList<Bitmap>(Arrays.asList(frame)));
		GifMapMarker.sDelay.put(url, new ArrayList<Integer>(Arrays.asList(0)));
		GifMapMarker marker = new GifMapMarker(activity, new MapLocation(1, 1, 50, 50), url, 20, false);

		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		marker.draw(new Canvas(bitmap), new Matrix(), 1, 1);
		// A second draw, so the frame advance with a zero delay is exercised too.
		marker.draw(new Canvas(bitmap), new Matrix(), 1, 1);
		// The caches are static, so the entries are removed to keep them from later tests.
		GifMapMarker.sGifCache.remove(url);
		GifMapMarker.sDelay.remove(url);

		// Hex strings make a failing colour readable.
		assertEquals(Integer.toHexString(RED), Integer.toHexString(bitmap.getPixel(50, 50)));
	}

	private void putPins(MapLocation... pins) {
		data.putItems("pins", Arrays.asList(pins), new IMapItemConroller() {
			public BaseMapItem initMapItem() {
				MapMarker marker = new MapMarker(activity, null, 20, false);
				marker.setClickable(true);
				marker.setMapItemListener(new MapItemListener() {
					public boolean onClick(BaseMapItem item, Object d, Matrix m, int areaId, float x, float y) {
						calls.add("pin click " + areaId + " " + ((MapLocation) d).x);
						return true;
					}

					public boolean onLongClick(BaseMapItem item, Object d, Matrix m, int areaId, float x, float y) {
						calls.add("pin long click " + areaId);
						return true;
					}
				});
				return marker;
			}

			public void updateMapItem(BaseMapItem item, Object o) {
				((MapItem) item).setmLocation((MapLocation) o);
			}

			public MapLocation getLocation(Object o) {
				return (MapLocation) o;
			}
		}, 0);
	}

	private MapAreaInfo svgArea(int id, String file) throws Exception {
		// The SVG plans are test resources beside this class.
		String path = new File(getClass().getResource(file).toURI()).getPath();
		return new MapAreaInfo("b", "f" + id, id, 1, 0, path, true, null, 0, 0);
	}

	private static Area area(int id) {
		// Only the id is set on the area.
		Area area = new Area();
		area.setId(id);
		return area;
	}

	private void layout() {
		// Exact 400x200 specs give the view the size every expected coordinate assumes.
		mapView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		mapView.layout(0, 0, 400, 200);
	}

	private Bitmap draw() {
		// A fresh bitmap each time, so pixels never carry over from an earlier draw.
		Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		mapView.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The plan renders on the drawers' own threads, and a switch fades it in. */
	private void waitForColor(int x, int y, int color) throws Exception {
		int pixel = 0;
		// Up to 250 rounds of 20 ms of looper time plus 20 ms of real sleep, so the plan's threads
		// and the fade can finish; the assertion reports the last pixel.
		for (int i = 0; i < 250 && pixel != color; i++) {
			idle(20);
			Thread.sleep(20);
			pixel = draw().getPixel(x, y);
		}
		assertEquals(Integer.toHexString(color), Integer.toHexString(pixel));
	}

	private void tap(float x, float y) {
		long down = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static void idle(long millis) {
		// Advances the paused main looper's clock, running tasks that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static float scaleOf(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		// The hypotenuse of scale-x and skew-y is the scale even under rotation: a 90-degree turn
		// at scale 4 gives (0, 4), hence 4.
		return Math.round((float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]) * 100) / 100f;
	}

	private static void assertPoint(float x, float y, float[] point) {
		// A 0.01 tolerance absorbs float error in the matrix maths.
		assertEquals(x, point[0], 0.01);
		assertEquals(y, point[1], 0.01);
	}
}
