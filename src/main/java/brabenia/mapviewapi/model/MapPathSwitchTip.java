/*
 * Draws floor-switch markers along a navigation route and makes them clickable. setmNaviPath scans
 * consecutive route points and stores each pair whose two points lie in different areas. draw
 * renders, for the area being shown, the switch bitmap at every pair end in that area, with a "to"
 * or "from" label naming the other area and, when it differs, the other building. isClickValid and
 * onMapClick hit-test the same pairs in screen space: the first stores the other end for
 * getmJumpToLocation, and the second hands it to the registered listener. The arrow helpers carry
 * running distances in curDrawDis and curTotalDis so that arrow spacing continues from one segment
 * to the next.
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

public class MapPathSwitchTip extends MapItem{
	
	/**
	 * Density the base sizes were chosen for; initParmas scales each size by density divided by
	 * this value.
	 */
	private static final float BASE_DENSITY=1.5f;
	private static final float PATH_WIDTH=16.0f;
	private float pathWidth=PATH_WIDTH;
	private static final float ARROW_INTERVAL=100;
	private float arrowInterval=ARROW_INTERVAL;
	/**
	 * Screen length of the segments already passed to drawArrows in the current same-area run.
	 */
	private float curTotalDis=0;
	/**
	 * Offset, measured along that run, of the last arrow placed; it grows by arrowInterval per
	 * arrow.
	 */
	private float curDrawDis=0;
	private ArrayList<MapLocation> mNaviPath=new ArrayList<MapLocation>();
	private Paint mPathPaint=new Paint();
	private Bitmap mSwitchFloorBitmap=null;
	private Paint mSwitchFloorTipPaint=new Paint();
	/**
	 * One entry per area change on the route: the last point before the change and the first point
	 * after it.
	 */
	private ArrayList<Pair<MapLocation,MapLocation>> mSwitchFloorTipPositions=new ArrayList<Pair<MapLocation,MapLocation>>();
	private OnSwitchFloorTipClickListener mOnSwitchFloorTipClickListener;
	private Context mContext;
	private boolean mIsFollow=false;
	private MapLocation mFollowLocation=null;
	private Bitmap mArrowbitmap;
	private TreeMap<Integer, MapAreaInfo> mAreaInfos;
	private MapLocation mJumpToLocation = null;
	private int mPathColor = 0xff00db00;
	private SiteConfig site;

	/**
	 * Reads its path color from resources, while the other constructor keeps the field's initial
	 * color. Both mark the item as clickable and drawn even when off screen.
	 */
	public MapPathSwitchTip(Context context,Bitmap switchFloorBitmap,int follow,TreeMap<Integer, MapAreaInfo> areaInfos,SiteConfig site){
		this.mContext=context;
		mPathColor = context.getResources().getColor(R.color.gray);
		// Must run after mContext is set, because initParmas reads the display density through it.
		initParmas();
		mPathPaint.setStyle(Paint.Style.FILL);
		mPathPaint.setColor(mPathColor);
		mPathPaint.setAntiAlias(true);
		mSwitchFloorBitmap=switchFloorBitmap;
		mSwitchFloorTipPaint.setTextSize(GlobalMethod.dip2px(ConstantValues.SWITCH_FLOOR_TIPS_TEXT_SIZE, mContext));
		mAreaInfos=areaInfos;
		setIsDrawnWhenOusideScreen(true);
		mArrowbitmap=((BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_circle_arrow)).getBitmap();
		this.site=site;
		setClickable(true);
	}
	
	/**
	 * Same setup as the first constructor, except that the path color is not read from resources.
	 */
	public MapPathSwitchTip(Context context,Bitmap switchFloorBitmap,TreeMap<Integer, MapAreaInfo> areaInfos,SiteConfig site){
		this.mContext=context;
		initParmas();
		mPathPaint.setStyle(Paint.Style.FILL);
		mSwitchFloorBitmap=switchFloorBitmap;
		mPathPaint.setColor(mPathColor);
		mPathPaint.setAntiAlias(true);
		mSwitchFloorTipPaint.setTextSize(GlobalMethod.dip2px(ConstantValues.SWITCH_FLOOR_TIPS_TEXT_SIZE, mContext));
		mAreaInfos=areaInfos;
		setIsDrawnWhenOusideScreen(true);
		mArrowbitmap=((BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_circle_arrow)).getBitmap();
		this.site=site;
		setClickable(true);
	}
	
	/**
	 * With a density of 3.0, pathWidth becomes 16 * 3.0 / 1.5 = 32 px and arrowInterval becomes
	 * 200 px.
	 */
	private void initParmas(){
		float density=mContext.getResources().getDisplayMetrics().density;
		pathWidth=PATH_WIDTH*density/BASE_DENSITY;
		arrowInterval=ARROW_INTERVAL*density/BASE_DENSITY;
	}
	
	/**
	 * Draws only the switch tips; scale is not used here.
	 */
	@Override
	public void draw(Canvas canvas, Matrix matrix, float scale,int areaId) {
		drawSwitchFloorTip(canvas, matrix, areaId, mAreaInfos);
	}

	public ArrayList<MapLocation> getmNaviPath() {
		return mNaviPath;
	}

	/**
	 * Keeps the given list reference and rebuilds the tips from it. For route areas [1,1,2,2,3],
	 * the pairs are (point 1, point 2) and (point 3, point 4). A null list, or one with fewer than
	 * two points, leaves no tips.
	 */
	public void setmNaviPath(ArrayList<MapLocation> mNaviPath) {
		this.mNaviPath = mNaviPath;
		mSwitchFloorTipPositions.clear();
		if(mNaviPath==null){
			return;
		}
		for (int i = 0; i < mNaviPath.size()-1;) {
			int areaId=mNaviPath.get(i).areaId;
			int i2=i+1;
			if(areaId!=mNaviPath.get(i2).areaId){
				mSwitchFloorTipPositions.add(new Pair<MapLocation, MapLocation>(mNaviPath.get(i), mNaviPath.get(i2)));
			}
			i=i2;
		}
	}

	public Bitmap getmSwitchFloorBitmap() {
		return mSwitchFloorBitmap;
	}

	public void setmSwitchFloorBitmap(Bitmap mSwitchFloorBitmap) {
		this.mSwitchFloorBitmap = mSwitchFloorBitmap;
	}

	/**
	 * Does nothing until a switch bitmap is set. Both ends of a pair built by setmNaviPath lie in
	 * different areas, so each pair draws at most one tip for a given area.
	 */
	private void drawSwitchFloorTip(Canvas canvas,Matrix matrix,int areaId,TreeMap<Integer, MapAreaInfo> areaInfos){
		if(mSwitchFloorBitmap==null)
			return;
		for (Pair<MapLocation,MapLocation> pair : mSwitchFloorTipPositions) {
			if(pair.first.areaId==areaId){
				float[] pf={pair.first.x,pair.first.y};
				// Converts map coordinates to screen pixels so that the bitmap can be centred on
				// the point.
				matrix.mapPoints(pf);
				canvas.drawBitmap(mSwitchFloorBitmap, pf[0]-mSwitchFloorBitmap.getWidth()/2, pf[1]-mSwitchFloorBitmap.getHeight()/2, mSwitchFloorTipPaint);
				// areaInfos must hold an entry for every area id on the route, or this lookup
				// yields null.
				String areaName=areaInfos.get(pair.second.areaId).mAreaName;
				Rect bounds=new Rect();
				areaName = LanguageController.parseLanJson(areaName);
				String buildingName = "";
				if (site != null) {
					Building building1 = site.getBuildingByAreaId(pair.first.areaId);
					Building building2 = site.getBuildingByAreaId(pair.second.areaId);
					// Buildings are compared by reference; a building name is added only when the
					// two areas map to different objects.
					if (building1 != building2) {
						buildingName = LanguageController.parseLanJson(building2.getName());
					}
				}
                // Drops the building name when it repeats the area name, so the label does not
                // show the same word twice.
                buildingName = buildingName.trim().equals(areaName.trim()) ? "" : buildingName;
				String text = LanguageController.getString("to") + " " + areaName + " " + buildingName;
				mSwitchFloorTipPaint.getTextBounds(text, 0, text.length(), bounds);
				
				// Centres the text horizontally under the bitmap, with its baseline one text
				// height below the bitmap's bottom edge.
				drawStrokeText(text, pf[0]-bounds.width()/2, pf[1]+mSwitchFloorBitmap.getHeight()/2+bounds.height(), mSwitchFloorTipPaint, canvas,0xfff3eddc, ConstantValues.SWITCH_FLOOR_TIPS_COLOR);
			}
			// Mirror case for the arrival end: the label says "from" and names the departure area
			// and building.
			if(pair.second.areaId==areaId){
				float[] pf={pair.second.x,pair.second.y};
				matrix.mapPoints(pf);
				canvas.drawBitmap(mSwitchFloorBitmap, pf[0]-mSwitchFloorBitmap.getWidth()/2, pf[1]-mSwitchFloorBitmap.getHeight()/2, mSwitchFloorTipPaint);
				String areaName=areaInfos.get(pair.first.areaId).mAreaName;
				Rect bounds=new Rect();
				areaName = LanguageController.parseLanJson(areaName);
				String buildingName = "";
				if (site != null){
					Building building1 = site.getBuildingByAreaId(pair.first.areaId);
					Building building2 = site.getBuildingByAreaId(pair.second.areaId);
					if (building1 != building2) {
						buildingName = LanguageController.parseLanJson(building1.getName());
					}
				}
				buildingName = buildingName.trim().equals(areaName.trim()) ? "" : buildingName;
				String text = LanguageController.getString("from") + " " + areaName + " " + buildingName;
				mSwitchFloorTipPaint.getTextBounds(text, 0, text.length(), bounds);
				drawStrokeText(text, pf[0]-bounds.width()/2, pf[1]+mSwitchFloorBitmap.getHeight()/2+bounds.height(), mSwitchFloorTipPaint, canvas,0xfff3eddc, ConstantValues.SWITCH_FLOOR_TIPS_COLOR);
			}
		}
	}
	
	/**
	 * In follow mode on the right area, draws the first arrow run from the followed location to
	 * route point 2, or to point 3 when MathUtil.isTurnAround reports a turn, then starts the loop
	 * at index 2. Both distance counters reset whenever a segment leaves the area, so the spacing
	 * restarts for each run.
	 */
	private void drawAllArrows(Canvas canvas,Matrix matrix,float scale,int areaId){
		curDrawDis=0;
		curTotalDis=0;
		int startIndex=0;
		if(mIsFollow&&mFollowLocation!=null&&areaId==mFollowLocation.areaId&&mNaviPath.size()>=2&&mNaviPath.get(1).areaId==areaId){
			if(mFollowLocation!=null){
				int index=2;
				if(mNaviPath.size()>2){
					if(MathUtil.isTurnAround(new MapLocation(1, mFollowLocation.areaId, mFollowLocation.x, mFollowLocation.y),mNaviPath.get(2),  mNaviPath.get(3))){
						index=3;
					}
				}
				float[] pf0={mFollowLocation.x,mFollowLocation.y};
				matrix.mapPoints(pf0);
				float[] pf1={mNaviPath.get(index).x,mNaviPath.get(index).y};
				matrix.mapPoints(pf1);
				drawArrows(pf0[0],pf0[1], pf1[0], pf1[1], canvas);
				
			}
			startIndex=2;
			//first and second point
		}	
		for (int i = startIndex; i < mNaviPath.size()-1;i++) {
			if(mNaviPath.get(i+1).areaId==areaId&&mNaviPath.get(i).areaId==areaId){
				float[] pf0={mNaviPath.get(i).x,mNaviPath.get(i).y};
				matrix.mapPoints(pf0);
				float[] pf1={mNaviPath.get(i+1).x,mNaviPath.get(i+1).y};
				matrix.mapPoints(pf1);
				drawArrows(pf0[0],pf0[1], pf1[0], pf1[1], canvas);
			}else{
				curDrawDis=0;
				curTotalDis=0;
			}
		}
	}
	
	/**
	 * The y values are negated before calAngle and the result is negated again, so the rotation
	 * fits screen axes where y grows downward.
	 */
	private void drawArrows(float x1,float y1,float x2,float y2,Canvas canvas) {
		double angle =MathUtil.calAngle(x1, y1*-1, x2, -1*y2)*-1;
		Log.v("PathArrowAngle", angle+"");
		// Gives the distance into this segment where the next arrow falls. For example, with an
		// interval of 100, a previous 150 px segment with one arrow at 100 leaves curDrawDis 100
		// and curTotalDis 150, so preOffset is 50.
		float preOffset=curDrawDis+arrowInterval-curTotalDis;
		while(true){
			float[] pf=MathUtil.calPointOnSegment(x1, y1, x2, y2, preOffset);
			// The loop ends when calPointOnSegment returns null for the offset.
			if(pf==null){
				break;
			}
			canvas.save();
			// Scales the arrow so its drawn width equals twice pathWidth; save and restore keep
			// the scale and rotation off later drawing.
			float s = 2*pathWidth / mArrowbitmap.getWidth();
			canvas.scale(s, s, pf[0], pf[1]);
			canvas.rotate((float)angle, pf[0], pf[1]);
			canvas.drawBitmap(mArrowbitmap, pf[0]-mArrowbitmap.getWidth()/2, pf[1]-mArrowbitmap.getHeight()/2, null);
			canvas.restore();
			curDrawDis+=arrowInterval;
			preOffset+=arrowInterval;
		}
		curTotalDis+=MathUtil.length(x1, y1, x2, y2);
	}
	
	/**
	 * Draws a wide 4 px stroke in the background color as an outline, then the text over it with a
	 * 1 px stroke. The paint is left in that last state.
	 */
	private void drawStrokeText(String text,float x,float y,Paint paint,Canvas canvas,int backgroudColor,int textColor){
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(backgroudColor);
		paint.setStrokeWidth(4.0f);
		canvas.drawText(text, x, y, paint);
		
		paint.setColor(textColor);
		paint.setStrokeWidth(1.0f);
		canvas.drawText(text, x, y, paint);
	}
	/**
	 * Returns true regardless of the bounds, so the tips are offered for drawing on every frame.
	 */
	@Override
	public boolean isDraw(Canvas canvas, Matrix matrix, float scale,
			int displayAreaId, float minX, float maxX, float minY, float maxY) {
		return true;
	}
    
	/**
	 * Hits only tips whose pair has areaId at one end. The hit box reaches a full
	 * bitmap width and height either side, twice the drawn size. The listener gets the other end's
	 * area id and coordinates.
	 */
	public boolean onMapClick(int areaId, float rawX,
			float rawY, Matrix matrix, float scale) {
		for (int i = 0; i < mSwitchFloorTipPositions.size(); i++) {
			float[] pf = null;
			int id = -1;
			if (areaId == mSwitchFloorTipPositions.get(i).first.areaId) {
				id = mSwitchFloorTipPositions.get(i).second.areaId;
			} else if (areaId == mSwitchFloorTipPositions.get(i).second.areaId) {
				id = mSwitchFloorTipPositions.get(i).first.areaId;
			}else{
				continue;
			}
			
			if (areaId != -1) {
				if (areaId == mSwitchFloorTipPositions.get(i).first.areaId) {
					pf = new float[] { mSwitchFloorTipPositions.get(i).first.x,
							mSwitchFloorTipPositions.get(i).first.y };
				} else if (areaId == mSwitchFloorTipPositions.get(i).second.areaId) {
					pf = new float[] { mSwitchFloorTipPositions.get(i).second.x,
							mSwitchFloorTipPositions.get(i).second.y };
				}else{
					continue;
				}

				matrix.mapPoints(pf);
				if (rawX < pf[0] - mSwitchFloorBitmap.getWidth()
						|| rawX > pf[0] + mSwitchFloorBitmap.getWidth() ||
						rawY < pf[1] - mSwitchFloorBitmap.getHeight() ||
						rawY > pf[1] + mSwitchFloorBitmap.getHeight()) {
					continue;
				}
				MapLocation target = areaId == mSwitchFloorTipPositions.get(i).first.areaId
						? mSwitchFloorTipPositions.get(i).second : mSwitchFloorTipPositions.get(i).first;
				// A listener must be registered through setOnSwitchFloorTip before a hit reaches
				// this call.
				mOnSwitchFloorTipClickListener.onSwitchFloorClick(
						id,
						target.x,
						target.y);
				// The first tip hit in list order wins, and later tips are not checked.
				return true;
			}
		}
		return false;
	}
	
	public void setOnSwitchFloorTip(OnSwitchFloorTipClickListener onSwitchFloorTipClickListener){
		mOnSwitchFloorTipClickListener=onSwitchFloorTipClickListener;
	}
	
	/**
	 * Receives the other end's area id and its map coordinates, not screen coordinates.
	 */
	public static interface OnSwitchFloorTipClickListener{
		public void onSwitchFloorClick(int switchFloorId,float x,float y);
	}

	/**
	 * Uses the same hit box as onMapClick, but only records the other end of the hit pair instead
	 * of calling the listener.
	 */
	@Override
	public boolean isClickValid(int areaId, float rawX,
			float rawY, Matrix matrix, float scale) {
		for (int i = 0; i < mSwitchFloorTipPositions.size(); i++) {
			float[] pf = null;
			MapLocation jumpTarget = null;
			if (areaId == mSwitchFloorTipPositions.get(i).first.areaId) {
				jumpTarget = mSwitchFloorTipPositions.get(i).second;
			} else if (areaId == mSwitchFloorTipPositions.get(i).second.areaId) {
				jumpTarget = mSwitchFloorTipPositions.get(i).first;
			}else{
				continue;
			}
			
			if (areaId != -1) {
				if (areaId == mSwitchFloorTipPositions.get(i).first.areaId) {
					pf = new float[] { mSwitchFloorTipPositions.get(i).first.x,
							mSwitchFloorTipPositions.get(i).first.y };
				} else if (areaId == mSwitchFloorTipPositions.get(i).second.areaId) {
					pf = new float[] { mSwitchFloorTipPositions.get(i).second.x,
							mSwitchFloorTipPositions.get(i).second.y };
				}else{
					continue;
				}

				matrix.mapPoints(pf);
				if (rawX < pf[0] - mSwitchFloorBitmap.getWidth()
						|| rawX > pf[0] + mSwitchFloorBitmap.getWidth() ||
						rawY < pf[1] - mSwitchFloorBitmap.getHeight() ||
						rawY > pf[1] + mSwitchFloorBitmap.getHeight()) {
					continue;
				}
				mJumpToLocation = jumpTarget;
				Log.d("rockclick", "ready to jump to " + mJumpToLocation.areaId +
						", listen=" + (this.mMapItemListener != null));
				return true;
			}

		}
		// Cleared on a miss, so getmJumpToLocation reflects only the latest call.
		mJumpToLocation = null;
		return false;
	}

	/**
	 * Returns null unless the most recent isClickValid call hit a tip.
	 */
	public MapLocation getmJumpToLocation() {
		return mJumpToLocation;
	}

	/**
	 * Labels use the new map from the next draw on; it must cover every area id on the route.
	 */
	public void updateAreaInfos(TreeMap<Integer, MapAreaInfo> areaInfos) {
		this.mAreaInfos = areaInfos;
	}

	/**
	 * A null site turns off building names in the labels.
	 */
	public void updateSite(SiteConfig site) {
		this.site = site;
	}
}
