/*
 * Renders a navigation route on the map. For the area being shown, it strokes each segment whose
 * two ends both lie in that area as a thick, round-capped line, then places rotated arrow bitmaps
 * along those segments at a fixed on-screen spacing. setmNaviPath stores the route and records
 * each pair of consecutive points whose areas differ. onMapClick hit-tests the end of such a pair
 * that lies on the shown area and passes the other end to the registered listener. draw and
 * drawAllArrows make two passes over the same list and repeat the same follow-mode skip, so lines
 * and arrows begin at the same point.
 */
package brabenia.mapviewapi.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.TreeMap;

import brabenia.mapviewapi.R;
import brabenia.mapviewapi.datatype.MapAreaInfo;
import brabenia.mapviewapi.datatype.MapLocation;
import brabenia.mapviewapi.utils.ConstantValues;
import brabenia.mapviewapi.utils.GlobalMethod;
import brabenia.mapviewapi.utils.MathUtil;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;

/**
 * 绘制导航路径
 */
public class MapPath extends MapItem {

	private Context mContext;

	// 展示的导航路径
	private ArrayList<MapLocation> mNaviPath = new ArrayList<MapLocation>();
	// 绘制路径的画笔
	private Paint mPathPaint = new Paint();
	// 换楼标志
	private Bitmap mSwitchFloorBitmap = null;
	// 换楼文字注释画笔
	private Paint mSwitchFloorTipPaint = new Paint();

	// 绘制路径的颜色
	private int mPathColor = 0xFF00DB00;

	// 换楼注释位置
	private ArrayList<Pair<MapLocation, MapLocation>> mSwitchFloorTipPositions = new ArrayList<Pair<MapLocation, MapLocation>>();
	// 是否是跟随模式
	private boolean mIsFollow = false;
	// 跟随用户的位置
	private MapLocation mFollowLocation = null;
	private MapLocation mJumpToLocation = null;

	/**
	 * Set through setOnSwitchFloorTip; onMapClick calls it as soon as a tip is hit, so it must be
	 * set before taps reach this item.
	 */
	private OnSwitchFloorTipClickListener mOnSwitchFloorTipClickListener;

	public MapPath(Context context, Bitmap switchFloorBitmap, int pathColor,
			TreeMap<Integer, MapAreaInfo> areaInfos, SiteConfig site) {
		// The context must be assigned before initParmas, which reads the display density from it.
		mContext = context;
		initParmas();
		// The second constructor skips this assignment, so it keeps the field's initial
		// mPathColor.
		mPathColor = pathColor;
		mPathPaint.setStyle(Paint.Style.FILL);
		mPathPaint.setColor(mPathColor);
		mPathPaint.setAntiAlias(true);
		mSwitchFloorBitmap = switchFloorBitmap;
		mSwitchFloorTipPaint.setTextSize(GlobalMethod.dip2px(ConstantValues.SWITCH_FLOOR_TIPS_TEXT_SIZE, mContext));
		mAreaInfos = areaInfos;
		// Together with isDraw always returning true, this keeps the route drawn when its points
		// lie off screen.
		setIsDrawnWhenOusideScreen(true);
		mArrowbitmap = ((BitmapDrawable) context.getResources().getDrawable(
				R.drawable.ic_circle_arrow)).getBitmap();
		this.site = site;
		setClickable(true);
	}

	public MapPath(Context context, Bitmap switchFloorBitmap,
			TreeMap<Integer, MapAreaInfo> areaInfos, SiteConfig site) {
		mContext = context;
		initParmas();
		mPathPaint.setStyle(Paint.Style.FILL);
		mSwitchFloorBitmap = switchFloorBitmap;
		mPathPaint.setColor(mPathColor);
		mPathPaint.setAntiAlias(true);
		mSwitchFloorTipPaint.setTextSize(GlobalMethod.dip2px(ConstantValues.SWITCH_FLOOR_TIPS_TEXT_SIZE, mContext));
		mAreaInfos = areaInfos;
		setIsDrawnWhenOusideScreen(true);
		mArrowbitmap = ((BitmapDrawable) context.getResources().getDrawable(
				R.drawable.ic_circle_arrow)).getBitmap();
		this.site = site;
		setClickable(true);
	}

	private static final float BASE_DENSITY = 1.5f;
	private static final float PATH_WIDTH = 16f;
	private static final float ARROW_INTERVAL = 100f;
	private float pathWidth = PATH_WIDTH;

	/**
	 * Scales both sizes against a base density of 1.5. At density 3.0 the path is 16 * 3 / 1.5 =
	 * 32 px wide and arrows are 200 px apart. Field initializers run before the constructor body,
	 * so this overrides the initial arrowInterval and pathWidth.
	 */
	private void initParmas() {
		float density = mContext.getResources().getDisplayMetrics().density;
		pathWidth = PATH_WIDTH * density / BASE_DENSITY;
		arrowInterval = ARROW_INTERVAL * density / BASE_DENSITY;
	}

	/**
	 * Always returns false; tip taps are resolved in onMapClick.
	 */
	@Override
	public boolean isClickValid(int curAreaId, float clickX, float clickY,
			Matrix matrix, float zoomScale) {
		return false;

	}

	// 判断整个路径是否在屏幕内
	@Override
	public boolean isDraw(Canvas canvas, Matrix matrix, float mapzoomScale,
			int curAreaId, float left, float right, float top,
			float bottom) {

		// The route spans areas and long distances, so no viewport test is made and every call
		// draws.
		return true;
	}

	@Override
	public void draw(Canvas canvas, Matrix matrix, float mapzoomScale,
			int curAreaId) {
		// setmNaviPath(null) leaves the list null. Returning here also keeps drawAllArrows, which
		// reads the list with no null check, from running.
		if (mNaviPath == null) {
			return;
		}

		// 是否需要跳过一段
		boolean needSkip = mIsFollow
				&& mFollowLocation != null
				&& mFollowLocation.areaId == curAreaId
				&& mNaviPath.size() >= 2
				&& mNaviPath.get(1).areaId == curAreaId;
		int start = 0;
		// In follow mode, with the user and route point 1 both on the shown area, the opening
		// segments are replaced by one line from the user's position to point 2. The line goes to
		// point 3 instead when isTurnAround reports a turn through the user, point 2 and point 3.
		// The loop below then resumes at that point.
		if (needSkip) {
			int end = 2;
			if (mFollowLocation != null) {
				// 如果不是转身，则还是要跳过一段
				if (mNaviPath.size() > 3) {
					// The user's own position acts as the first of the three points tested for a
					// turn.
					MapLocation beforeLocation = new MapLocation(
							1,
							mFollowLocation.areaId, mFollowLocation.x,
							mFollowLocation.y);
					MapLocation curLocation = mNaviPath.get(2);
					MapLocation nextLocation = mNaviPath.get(3);
					end = MathUtil.isTurnAround(beforeLocation, curLocation,
							nextLocation) ? 3 : 2;
				}
				float[] startpos = new float[] { mFollowLocation.x,
						mFollowLocation.y };
				// Map coordinates are converted to screen pixels in place before drawing.
				matrix.mapPoints(startpos);
				float[] endpos = new float[] { mNaviPath.get(end).x,
						mNaviPath.get(end).y };
				matrix.mapPoints(endpos);
				mPathPaint.setStrokeWidth(pathWidth);
				mPathPaint.setStrokeCap(Paint.Cap.ROUND);
				canvas.drawLine(startpos[0], startpos[1], endpos[0], endpos[1],
						mPathPaint);
				mPathPaint.setStrokeWidth(1);
			}
			start = end;
		}
		// Only segments whose ends are both on curAreaId are drawn. With areas [1,1,2,2] and area
		// 1 shown, only segment 0–1 is stroked; the 1–2 link between areas is skipped.
		for (int i = start; i < mNaviPath.size() - 1; i++) {
			// 需要同层
			if (mNaviPath.get(i + 1).areaId == curAreaId
					&& mNaviPath.get(i).areaId == curAreaId) {
				float[] startpos = new float[] { mNaviPath.get(i).x,
						mNaviPath.get(i).y };
				matrix.mapPoints(startpos);
				float[] endpos = new float[] { mNaviPath.get(i + 1).x,
						mNaviPath.get(i + 1).y };
				matrix.mapPoints(endpos);
				mPathPaint.setStrokeWidth(pathWidth);
				mPathPaint.setStrokeCap(Paint.Cap.ROUND);
				canvas.drawLine(startpos[0], startpos[1], endpos[0], endpos[1],
						mPathPaint);
				mPathPaint.setStrokeWidth(1);
			}
		}
		// Arrows are drawn after all lines so they sit on top of them.
		drawAllArrows(canvas, matrix, mapzoomScale, curAreaId);
	}

	public ArrayList<MapLocation> getmNaviPath() {
		return mNaviPath;
	}

	public void setmNaviPath(ArrayList<MapLocation> mNaviPath) {
		// Keeps the caller's list rather than a copy. Edits made later through getmNaviPath are
		// drawn but do not rebuild the tip pairs, so call this again after changing the route.
		this.mNaviPath = mNaviPath;
		mSwitchFloorTipPositions.clear();
		if (mNaviPath == null) {
			return;
		}

		// One pair is recorded per area change. Areas [1,1,2,3] give the pairs (point 1, point 2)
		// and (point 2, point 3). An empty list gives size() - 1 = -1, so nothing is added.
		for (int i = 0; i < mNaviPath.size() - 1; i++) {
			if (mNaviPath.get(i).areaId != mNaviPath.get(i + 1).areaId) {
				mSwitchFloorTipPositions.add(new Pair<MapLocation, MapLocation>(
						mNaviPath.get(i), mNaviPath.get(i + 1)));
			}
		}
	}

	public Bitmap getmSwitchFloorBitmap() {
		return mSwitchFloorBitmap;
	}

	public void setmSwitchFloorBitmap(Bitmap mSwitchFloorBitmap) {
		this.mSwitchFloorBitmap = mSwitchFloorBitmap;
	}

	private void drawSwitchFloorTip(Canvas canvas, Matrix matrix,
			int curAreaId, TreeMap<Integer, MapAreaInfo> areaInfos) {
		if (mSwitchFloorBitmap == null) {
			return;
		}
		for (Pair<MapLocation, MapLocation> pair : mSwitchFloorTipPositions) {
			// 两点分别进行绘制,同时画出去往哪里
			if (pair.first.areaId == curAreaId) {
				float[] pos = new float[] { pair.first.x, pair.first.y };
				String buildingName = "";
				matrix.mapPoints(pos);
				canvas.drawBitmap(mSwitchFloorBitmap,
						pos[0] - mSwitchFloorBitmap.getWidth() / 2, pos[1]
								- mSwitchFloorBitmap.getHeight() / 2,
						mSwitchFloorTipPaint);
				// 写上具体文字
				String areaName = areaInfos.get(pair.second.areaId).mAreaName;
				Rect rect = new Rect();
				areaName = LanguageController.parseLanJson(areaName);
				if (site != null) {
					Building building = site
							.getBuildingByAreaId(pair.first.areaId);
					Building building2 = site
							.getBuildingByAreaId(pair.second.areaId);
					if (building != building2)
						// 设置第二层建筑名字
						buildingName = LanguageController
								.parseLanJson(building2.getName());
				}

				if (buildingName.trim().equals(areaName.trim())) {
					buildingName = "";
				}

				areaName = LanguageController.getString("to") + " " + areaName
						+ " " + buildingName;
				mSwitchFloorTipPaint.getTextBounds(areaName, 0,
						areaName.length(), rect);
				drawStrokeText(areaName, pos[0] - rect.width() / 2, pos[1]
						+ rect.height(), mSwitchFloorTipPaint, canvas, 0xFFF3EDDC, ConstantValues.SWITCH_FLOOR_TIPS_COLOR);
			}
			if (pair.second.areaId == curAreaId) {
				String buildingName = "";
				float[] pos = new float[] { pair.second.x, pair.second.y };
				matrix.mapPoints(pos);
				canvas.drawBitmap(mSwitchFloorBitmap,
						pos[0] - mSwitchFloorBitmap.getWidth() / 2, pos[1]
								- mSwitchFloorBitmap.getHeight() / 2,
						mSwitchFloorTipPaint);
				// 写上具体文字
				String areaName = areaInfos.get(pair.first.areaId).mAreaName;
				Rect rect = new Rect();
				areaName = LanguageController.parseLanJson(areaName);
				if (site != null) {
					Building building = site
							.getBuildingByAreaId(pair.first.areaId);
					Building building2 = site
							.getBuildingByAreaId(pair.second.areaId);
					if (building != building2)
						buildingName = LanguageController
								.parseLanJson(building.getName());
				}
				if (buildingName.trim().equals(areaName.trim())) {
					buildingName = "";
				}

				areaName = LanguageController.getString("from") + " " + areaName
						+ " " + buildingName;
				mSwitchFloorTipPaint.getTextBounds(areaName, 0,
						areaName.length(), rect);
				drawStrokeText(areaName, pos[0] - rect.width() / 2, pos[1]
						+ rect.height(), mSwitchFloorTipPaint, canvas, 0xFFF3EDDC, ConstantValues.SWITCH_FLOOR_TIPS_COLOR);
			}
		}
	}

	/**
	 * Both counters are screen-pixel distances from the start of the current run of same-area
	 * segments. curTotalDis sums the lengths of the segments already processed, and curDrawDis is
	 * where the last arrow was placed.
	 */
	private float curTotalDis = 0;
	private float curDrawDis = 0;
	private float arrowInterval = ARROW_INTERVAL;
	private Bitmap mArrowbitmap;
	private TreeMap<Integer, MapAreaInfo> mAreaInfos;
	private SiteConfig site;

	private void drawAllArrows(Canvas canvas, Matrix matrix,
			float mapzoomScale, int curAreaId) {
		// Reset on every call so arrow spacing is recomputed from the route start each frame.
		curDrawDis = 0;
		curTotalDis = 0;
		// 是否需要跳过一段
		boolean needSkip = mIsFollow
				&& mFollowLocation != null
				&& mFollowLocation.areaId == curAreaId
				&& mNaviPath.size() >= 2
				&& mNaviPath.get(1).areaId == curAreaId;
		int start = 0;
		// Mirrors the skip in draw, so arrows follow the same line from the user's position.
		if (needSkip) {
			int end = 2;
			if (mFollowLocation != null) {
				// 如果不是转身，则还是要跳过一段
				if (mNaviPath.size() > 3) {
					MapLocation beforeLocation = new MapLocation(
							1,
							mFollowLocation.areaId, mFollowLocation.x,
							mFollowLocation.y);
					MapLocation curLocation = mNaviPath.get(2);
					MapLocation nextLocation = mNaviPath.get(3);
					end = MathUtil.isTurnAround(beforeLocation, curLocation,
							nextLocation) ? 3 : 2;
				}
				float[] startpos = new float[] { mFollowLocation.x,
						mFollowLocation.y };
				matrix.mapPoints(startpos);
				float[] endpos = new float[] { mNaviPath.get(end).x,
						mNaviPath.get(end).y };
				matrix.mapPoints(endpos);
				drawArrows(startpos[0], startpos[1], endpos[0], endpos[1],
						canvas);
			}
			start = end;
		}
		// Positions are mapped to the screen before spacing, so arrows stay the same distance
		// apart on screen at any zoom.
		for (int i = start; i < mNaviPath.size() - 1; i++) {
			// 需要同层
			if (mNaviPath.get(i + 1).areaId == curAreaId
					&& mNaviPath.get(i).areaId == curAreaId) {
				float[] start0 = new float[] { mNaviPath.get(i).x,
						mNaviPath.get(i).y };
				matrix.mapPoints(start0);
				float[] end0 = new float[] { mNaviPath.get(i + 1).x,
						mNaviPath.get(i + 1).y };
				matrix.mapPoints(end0);
				drawArrows(start0[0], start0[1], end0[0], end0[1], canvas);
			} else {
				// A segment that leaves the shown area ends the run, and spacing restarts on the
				// next same-area segment.
				curDrawDis = 0;
				curTotalDis = 0;
			}
		}
	}

	private void drawArrows(float x1, float y1, float x2, float y2, Canvas canvas) {

		// The y values are negated so the angle is computed with y pointing up. The result is then
		// negated to match the canvas, where y points down.
		double ang = MathUtil.calAngle(x1, -1 * y1, x2, -1 * y2);
		// 旋转至其坐标系
		ang *= -1;
		Log.v("PathArrowAngle", ang + "");
		// This is the distance into the current segment where the next arrow falls. With interval
		// 100, a first segment of 150 px gets an arrow at 100, leaving curDrawDis = 100 and
		// curTotalDis = 150. The next segment then starts at 100 + 100 - 150 = 50, which is 200 px
		// from the run start.
		float paintDis = curDrawDis + arrowInterval - curTotalDis;
		while (true) {
			// Arrows are placed at each interval until calPointOnSegment returns null for a
			// distance along this segment.
			float[] pos = MathUtil.calPointOnSegment(x1, y1, x2, y2, paintDis);
			if (pos == null) {
				break;
			}
			// save/restore keeps the scale and rotation from affecting the next arrow or any later
			// drawing.
			canvas.save();
			// The arrow is drawn twice the path width wide. With a 32 px path and a 64 px bitmap
			// the factor is 1.0. Scaling and rotating about pos keep the bitmap, drawn centered on
			// pos, centered there.
			float scaleCoefficient = pathWidth * 2 / mArrowbitmap.getWidth();
			canvas.scale(scaleCoefficient, scaleCoefficient, pos[0], pos[1]);
			canvas.rotate((float) ang, pos[0], pos[1]);
			canvas.drawBitmap(mArrowbitmap,
					pos[0] - mArrowbitmap.getWidth() / 2,
					pos[1] - mArrowbitmap.getHeight() / 2, null);
			canvas.restore();
			curDrawDis += arrowInterval;
			paintDis += arrowInterval;
		}
		// Added after placing arrows, so the next segment's starting offset accounts for this
		// segment's full length.
		curTotalDis += (float) MathUtil.length(x1, y1, x2, y2);
	}

	/**
	 * 绘制带描边的文字
	 * 
	 * @param outSideColor
	 *            描边的颜色
	 * @param insideColor
	 *            文字颜色
	 */
	private void drawStrokeText(String text, float x, float y, Paint paint,
			Canvas canvas, int outSideColor, int insideColor) {
		// 重置paint
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		// The thick outline is drawn first and the thin fill on top. In reverse order the outline
		// would cover the letters. The paint is left in FILL_AND_STROKE with the inside color.
		paint.setColor(outSideColor);
		paint.setStrokeWidth(4.0f);
		// 绘制边界
		canvas.drawText(text, x, y, paint);
		paint.setColor(insideColor);
		paint.setStrokeWidth(1.0f);
		// 绘制内容
		canvas.drawText(text, x, y, paint);
	}

	public boolean onMapClick(int curAreaId, float clickX, float clickY,
			Matrix matrix, float zoomScale) {
		// Scans the recorded pairs in route order. The first pair with an end on the shown area
		// whose tip contains the click is used.
		int otherAreaId = -1;
		for (int i = 0; i < mSwitchFloorTipPositions.size(); i++) {
			// 找到对应的注释
			MapLocation targetLocation = null;
			if (curAreaId == mSwitchFloorTipPositions.get(i).first.areaId) {
				otherAreaId = mSwitchFloorTipPositions.get(i).second.areaId;
				targetLocation = mSwitchFloorTipPositions.get(i).first;
			} else if (curAreaId == mSwitchFloorTipPositions.get(i).second.areaId) {
				otherAreaId = mSwitchFloorTipPositions.get(i).first.areaId;
				targetLocation = mSwitchFloorTipPositions.get(i).second;
			} else {
				continue;
			}
			if (curAreaId == -1) {
				continue;
			}
			float[] pos = new float[] { targetLocation.x, targetLocation.y };
			matrix.mapPoints(pos);
			// The hit box reaches a full bitmap width and height on each side of the mapped point.
			// A 40×40 bitmap at screen point (200, 300) accepts x from 160 to 240 and y from 260
			// to 340.
			if (clickX < pos[0] - mSwitchFloorBitmap.getWidth()
					|| clickX > pos[0] + mSwitchFloorBitmap.getWidth()
					|| clickY < pos[1] - mSwitchFloorBitmap.getHeight()
					|| clickY > pos[1] + mSwitchFloorBitmap.getHeight()) {
				continue;
			}

			// 找到otherAreaId
			MapLocation otherLocation = targetLocation == mSwitchFloorTipPositions.get(i).first
					? mSwitchFloorTipPositions.get(i).second
					: mSwitchFloorTipPositions.get(i).first;
			// Reports the destination's area and map coordinates, and returns true so the click
			// counts as handled.
			mOnSwitchFloorTipClickListener.onSwitchFloorClick(otherAreaId,
					otherLocation.x,
					otherLocation.y);
			return true;
		}
		return false;
	}

	/**
	 * 设置楼层点击事件
	 */
	public void setOnSwitchFloorTip(OnSwitchFloorTipClickListener listener) {
		mOnSwitchFloorTipClickListener = listener;
	}

	/**
	 * 设置换楼监听类
	 */
	public interface OnSwitchFloorTipClickListener {
		public void onSwitchFloorClick(int AreaId, float x, float y);
	}

	public MapLocation getmJumpToLocation() {
		return mJumpToLocation;
	}

	public void updateAreaInfos(TreeMap<Integer, MapAreaInfo> areaInfos) {
		mAreaInfos = areaInfos;
	}

	public void updateSite(SiteConfig site) {
		this.site = site;
	}
}
