/*
 * A zoomable, draggable Android map view that decodes only the visible part of a large image
 * through a BitmapRegionDecoder and draws three sets of numbered circles and an optional target
 * marker on top of it. Touch events feed onTouchEvent: one finger shifts the screen offset
 * mLeft/mTop, two fingers change mScaleRate through setScaleRate, and a short tap sends map-pixel
 * coordinates to the listener. onDraw turns the offset and scale into a map rectangle, decodes
 * that region and paints the points in map-pixel coordinates. setBitmap has to run before the
 * first draw, because onDraw uses the decoder and options it creates.
 */
package brabenia.wherami.demo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 可以实现手势放大缩小的view<p>
 * 两手指头放大缩小是MapView的setScaleRate()方法<br>
 * 三种画的点，可以单独设置坐标点
 * 
 */

public class MapViewForDemo extends View {
    public static final int TYPE_SELECT_TARGET = 0;
    public static final int TYPE_SELECT_MIDDLE = 1;
    public static final int TYPE_CORRECT_POSITION = 2;

    /**
     * Index 0 holds the primary pointer from the previous touch event and is refreshed at the end
     * of every onTouchEvent; index 1 holds the second finger.
     */
    private PointF[] mPrePointF = new PointF[] { new PointF(), new PointF() };// 记录ACTION_MOVE事件的两点坐标
    /**
     * 1 means a one-finger drag, 2 means a pinch, and 0 means neither; ACTION_POINTER_UP resets it
     * to 0, so the remaining finger does not drag.
     */
    private int mPointNo;// 当前trace的手指情况
    private float mScaleRate;// 放大倍数，一手指不拖动的情况下此值就为1
    private float mFingerDistance;// 存储两点间的长度
    private float mPrevScaleRate;// 存放上一次放大缩小的比例;
    /**
     * Counts ACTION_MOVE events since the last finger went down; at most MOVE_THRESHLOD of them
     * still count as a tap.
     */
    private int mMoveCount;
    /**
     * Each point list runs in parallel with its Seq list: index i of the points pairs with index i
     * of the labels, and the add methods append to both together.
     */
    private List<PointF> mTestedPoints;
    private List<PointF> mUntestPoints;
    private List<Integer> mTestedPointsSeq;
    private List<Integer> mUntestPointsSeq;
    private List<PointF> mDBFinishedPoints;
    private List<Integer> mDBFinishedPointsSeq;
    private Paint mUntestPaint;
    private Paint mTestedPaint;
    private Paint mDBFinishedPaint;
    private Paint mFacilitiesPaint;
    private PointF mTargetPointF;
    private Bitmap mTargetBitmap;
    /**
     * Screen-pixel offset of the map origin; it goes negative when the map is dragged left or up.
     */
    private float mTop, mLeft;
    private OnClickListener mOnClickListener;
    private boolean mIsEnabled = true;
    private Bitmap mBitmap;
    private BitmapRegionDecoder mBRD;
    private static final float RATE_MAX = 3f;
    private static final float RATE_MIN = (float) 0.5;
    private static final float textSize = 20f;
    /**
     * Labels are drawn at (x - 0, y + 23), so the number sits below its circle.
     */
    private static final int distanceX = 0, distanceY = -23;
    private static final int MOVE_THRESHLOD = 2;

    private String bitmapPath;
    private BitmapFactory.Options mBRDOption;
    private Rect mapRegion = new Rect();
    private Rect canvasFrom = new Rect();
    private Rect canvasTo = new Rect();
    /**
     * Incremented on every finger lift and every target update; onDraw rebuilds the decoder once
     * it exceeds 3.
     */
    private int timesMoved = 0;

    public MapViewForDemo(Context context) {
        super(context);
        init();
    }

    public MapViewForDemo(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mUntestPoints = new ArrayList<PointF>();
        mTestedPoints = new ArrayList<PointF>();
        mDBFinishedPoints = new ArrayList<PointF>();
        mUntestPointsSeq = new ArrayList<Integer>();
        mTestedPointsSeq = new ArrayList<Integer>();
        mDBFinishedPointsSeq = new ArrayList<Integer>();
        mUntestPaint = new Paint();
        mTestedPaint = new Paint();
        mDBFinishedPaint = new Paint();
        mFacilitiesPaint = new Paint();
        mUntestPaint.setColor(Color.parseColor(Constants.COLOR_MAP_POINTS_UNTESTING));
        mTestedPaint.setColor(Color.parseColor(Constants.COLOR_MAP_POINTS_TESTED));
        mDBFinishedPaint.setColor(Color.parseColor(Constants.COLOR_MAP_POINTS_DB_FINISHED));
        mFacilitiesPaint.setColor(Color.parseColor(Constants.COLOR_MAP_FACILITIES));
    }

    /**
     * Opens the region decoder for the file and decodes a 10x10 region so that mBitmap and
     * mBRDOption exist before onDraw runs; the offset and both scale fields are reset to the
     * unzoomed origin.
     */
    public void setBitmap(String pngPath) {
        mTop = 0f;
        mLeft = 0f;

        try {
            bitmapPath = pngPath;
            mBRD = BitmapRegionDecoder.newInstance(bitmapPath, true);
            mBRDOption = new BitmapFactory.Options();
            mapRegion.set(0, 0, 10, 10);
            mBitmap = mBRD.decodeRegion(mapRegion, mBRDOption);
            mBitmap.setHasAlpha(false);
        } catch (IOException e) {
            e.printStackTrace();
        }

        mScaleRate = 1;
        mPrevScaleRate = 1;
    }

    /**
     * Copies the asset map.jpg into the cache directory, overwriting any earlier copy; the nested
     * finally blocks close both streams even when the copy fails, and failures are rethrown with
     * the cause attached.
     */
    public static File getRobotCacheFile(Context context) throws IOException {
        File file = new File(context.getCacheDir(), "map.jpg");
        try {
            InputStream inputStream = context.getAssets().open("map.jpg");
            try {
                FileOutputStream outputStream = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[1024];
                    int size;
                    while ((size = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, size);
                    }
                } finally {
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }
            return file;
        } catch (IOException e) {
            throw new IOException("Could not open robot png", e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 画地图过程
        // X方向首先是左负右正
        // Y方向首先是上负下正
        canvas.translate(mLeft, mTop);

        Log.v("cpy", "mLeft" + ":" + mLeft + " " + "mTop" + ":" + mTop);

        // 使用像素直接作为坐标进行画图
        canvas.scale(mScaleRate, mScaleRate);

        // Visible map rectangle: with mLeft=-300, scale 2 and a 1080-pixel-wide view, rectLeft=150
        // and rectRight=150+540=690, clipped to the image width.
        int rectLeft = Math.max(0, (int) (-mLeft / mScaleRate));
        int rectTop = Math.max(0, (int) (-mTop / mScaleRate));
        int rectRight = Math.min(mBRD.getWidth(),
                (int) (rectLeft + getWidth() / mScaleRate));
        int rectBottom = Math.min(mBRD.getHeight(),
                (int) (rectTop + getHeight() / mScaleRate));

        // When the view is scrolled past the image, the clipped rectangle can be empty or
        // inverted; it then falls back to a 1-pixel strip so decodeRegion gets a non-empty
        // rectangle.
        if (rectRight - rectLeft < 1) {
            rectLeft = 0;
            rectRight = 1;
        }
        if (rectBottom - rectTop < 1) {
            rectTop = 0;
            rectBottom = 1;
        }

        mapRegion.set(rectLeft, rectTop, rectRight, rectBottom);
        // Lower zoom decodes at lower resolution: scale 0.5 gives 4, scale 1 gives 2, and scale
        // 1.5 or more gives 1 or 0, which the decoder treats as 1.
        mBRDOption.inSampleSize = (int) (2 / mScaleRate);
        mBitmap = mBRD.decodeRegion(mapRegion, mBRDOption);

        // 移动几次后重新创建解码器
        if (timesMoved > 3) {
            mBRD.recycle();
            try {
                mBRD = BitmapRegionDecoder.newInstance(bitmapPath, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
            timesMoved = 0;
        }

        // The source is the whole decoded bitmap, which may be smaller by inSampleSize; the
        // destination is the map rectangle in scaled canvas units, widened by one pixel at the top
        // and bottom.
        canvasFrom.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        canvasTo.set(rectLeft, rectTop - 1, rectRight, rectBottom + 1);
        canvas.drawBitmap(mBitmap, canvasFrom, canvasTo, null);

        mUntestPaint.setTextSize(textSize);
        mTestedPaint.setTextSize(textSize);
        mDBFinishedPaint.setTextSize(textSize);
        // The sets are drawn in the order untested, DB-finished, tested, so tested circles cover
        // the others where they overlap.
        for (int i = 0; i < mUntestPoints.size(); i++) {
            canvas.drawCircle(mUntestPoints.get(i).x, mUntestPoints.get(i).y,
                    5.0f, mUntestPaint);
            canvas.drawText("" + mUntestPointsSeq.get(i), mUntestPoints.get(i).x
                    - distanceX, mUntestPoints.get(i).y
                    - distanceY, mUntestPaint);
        }
        Log.d("test", "untest: " + mUntestPointsSeq.toString());
        for (int i = 0; i < mDBFinishedPoints.size(); i++) {
            canvas.drawCircle(mDBFinishedPoints.get(i).x,
                    mDBFinishedPoints.get(i).y, 5.0f, mDBFinishedPaint);
            canvas.drawText("" + mDBFinishedPointsSeq.get(i),
                    mDBFinishedPoints.get(i).x - distanceX,
                    mDBFinishedPoints.get(i).y - distanceY,
                    mDBFinishedPaint);
        }
        Log.d("test", "dbfinished: " + mDBFinishedPointsSeq.toString());

        for (int i = 0; i < mTestedPoints.size(); i++) {
            canvas.drawCircle(mTestedPoints.get(i).x, mTestedPoints.get(i).y,
                    5.0f, mTestedPaint);
            canvas.drawText("" + mTestedPointsSeq.get(i), mTestedPoints.get(i).x
                    - distanceX, mTestedPoints.get(i).y
                    - distanceY, mTestedPaint);
        }
        Log.d("test", "tested: " + mTestedPointsSeq.toString());

        // The marker is placed with its horizontal centre on the point and its bottom edge one
        // pixel below it; setTargetBitmap must have been called before any target location is set.
        if (mTargetPointF != null)
            canvas.drawBitmap(mTargetBitmap, (mTargetPointF.x
                    - (mTargetBitmap.getWidth() / 2f)), (mTargetPointF.y
                    - mTargetBitmap.getHeight() + 1), null);
    }

    /**
     * Multiplies by the scale only and leaves out mLeft/mTop, so the result is relative to the map
     * origin on screen, not to the view.
     */
    public PointF transformToScreenCoordinate(float x, float y) {
        return new PointF(x * mScaleRate, y * mScaleRate);
    }

    /**
     * Recycles both the decoder and the last tile; onDraw cannot run again until setBitmap creates
     * new ones.
     */
    public void releaseMemory() {
        mBRD.recycle();
        mBitmap.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: // 一手指触屏
            mPointNo = 1;
            mMoveCount = 0;
            break;
        case MotionEvent.ACTION_MOVE:
            mMoveCount++;
            // The drag delta is taken against the primary pointer stored at the end of the
            // previous event.
            if (mPointNo == 1) {
                mLeft += event.getX() - mPrePointF[0].x;
                mTop += event.getY() - mPrePointF[0].y;
            } else if (mPointNo == 2) {
                if (event.getPointerCount() == 2) {
                    // The new scale is the old one times the stored finger span divided by
                    // mFingerDistance; for example, a span of 300 against 200 at scale 1 gives
                    // 1.5.
                    if (Math.abs(mFingerDistance) > 0.000000001d)// 避免除以0
                    {
                        PointF fingerSpan = new PointF(mPrePointF[1].x
                                - mPrePointF[0].x, mPrePointF[1].y
                                - mPrePointF[0].y);
                        mScaleRate = mScaleRate * fingerSpan.length()
                                / mFingerDistance;
                    }

                    // A pinch cannot zoom below 1, even though RATE_MIN is 0.5; setScaleRate then
                    // caps the value at 3 and keeps the view centre fixed.
                    if (mScaleRate < 1.0f) {
                        mScaleRate = 1.0f;
                    }

                    setScaleRate(mScaleRate);
                    // Recomputed from the stored points before index 1 is refreshed below, so the
                    // next move compares against this span.
                    mFingerDistance = (new PointF(mPrePointF[1].x - mPrePointF[0].x,
                            mPrePointF[1].y - mPrePointF[0].y)).length();
                    // getX(1) throws IllegalArgumentException when index 1 is out of range; the
                    // exception is swallowed, so the old second-finger position is kept.
                    try { // 第二个手指的坐标可能无法获取
                        mPrePointF[1].set(event.getX(1), event.getY(1));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }

            postInvalidate();
            break;
        case MotionEvent.ACTION_UP: // 最后一个手指离开屏幕
            // A tap is converted to map pixels as (screen - offset) / scale; x=500, mLeft=-300 and
            // scale 2 give 400.
            if (mMoveCount <= MOVE_THRESHLOD) {
                if (mIsEnabled && mOnClickListener != null) {
                    mOnClickListener.onClick((event.getX() - mLeft)
                            / mScaleRate, (event.getY() - mTop) / mScaleRate);
                    postInvalidate();
                }
            }

            timesMoved++;
            mPointNo = 0;

            break;
        case MotionEvent.ACTION_POINTER_DOWN: // 至少第二个手指触屏
            mMoveCount = 0;
            // Records the second finger and the starting span; index 0 still holds the primary
            // pointer from the previous event.
            mPointNo = 2;
            try { // 第二个手指的坐标可能无法获取
                mPrePointF[1].set(event.getX(1), event.getY(1));
                mFingerDistance = (new PointF(mPrePointF[1].x - mPrePointF[0].x,
                        mPrePointF[1].y - mPrePointF[0].y)).length();
            } catch (IllegalArgumentException e) {
            }
            break;
        case MotionEvent.ACTION_POINTER_UP: // 至少两个手指情况下一个手指离开
            mPointNo = 0;
            break;
        }

        // Storing the primary pointer on every event gives the next ACTION_MOVE its baseline, and
        // returning true keeps the rest of the gesture coming to this view.
        mPrePointF[0].set(event.getX(), event.getY());
        return true;
    }

    /**
     * 修正缩放比例的值。
     * 使缩放率最小不能小于RATE_MIN,最大不能大于RATE_MAX
     * 
     * @param v
     * @return 修正后的value
     */
    private float correctScaleRate(float v) {
        // NaN and infinity are replaced by 1 before the clamp, because comparisons with NaN are
        // always false.
        float value = v;
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            value = 1;
        }
        if (value > RATE_MAX) {
            value = RATE_MAX;
        }
        if (value < RATE_MIN) {
            value = RATE_MIN;
        }
        Log.e("mapview", "set " + value);
        return value;
    }

    private void correctScaleRate() {
        // Here the clamp runs first, so infinities become 3 or 0.5, and only NaN reaches the reset
        // to 1.
        mScaleRate = mScaleRate > RATE_MAX ? RATE_MAX : mScaleRate;
        mScaleRate = mScaleRate < RATE_MIN ? RATE_MIN : mScaleRate;

        if (Float.isNaN(mScaleRate) || Float.isInfinite(mScaleRate)) {
            mScaleRate = 1;
        }
        Log.e("mapview", "cor " + mScaleRate);
    }

    /**
     * Keeps the map point under the view centre fixed: with width 1000, mLeft 0, previous scale 1
     * and new scale 2, mLeft becomes -(500*2 - 500) = -500.
     */
    public void setScaleRate(float scale) {
        float value = correctScaleRate(scale);
        if (mPrevScaleRate != 0) {
            mLeft = -((-mLeft + getWidth() / 2) * value / mPrevScaleRate - getWidth() / 2);
            mTop = -((-mTop + getHeight() / 2) * value / mPrevScaleRate - getHeight() / 2);
            mPrevScaleRate = value;
            mScaleRate = value;
        } else {
            mScaleRate = value;
            mPrevScaleRate = value;
        }
        this.postInvalidate();
    }

    public void setTargetBitmap(Bitmap bitmap) {
        mTargetBitmap = bitmap;
    }

    public void addUntestCircle(PointF pf, int seq) {
        // A point equal to one already in the list is ignored, so both parallel lists grow
        // together; none of the add methods redraws the view.
        if (mUntestPoints.contains(pf))
            return;
        mUntestPoints.add(pf);
        mUntestPointsSeq.add(seq);
    }

    public void addTestedCircle(PointF pf, int seq) {
        if (mTestedPoints.contains(pf))
            return;
        mTestedPoints.add(pf);
        mTestedPointsSeq.add(seq);
    }

    public void addDBFinishedCircle(PointF pf, int seq) {
        if (mDBFinishedPoints.contains(pf))
            return;
        mDBFinishedPoints.add(pf);
        mDBFinishedPointsSeq.add(seq);
    }

    public void removeTestedPointCircle(PointF pf, int seq) {
        mTestedPoints.remove(pf);
        // The cast to Integer calls remove(Object), which removes the first matching sequence
        // value rather than the element at index seq.
        mTestedPointsSeq.remove((Integer) seq);
        postInvalidate();
    }

    public void setTargetLocation(float x, float y) {
        // The target location is given in map pixels; changing it also counts toward the decoder
        // rebuild in onDraw.
        timesMoved++;
        if (mTargetPointF == null)
            mTargetPointF = new PointF(x, y);
        else
            mTargetPointF.set(x, y);

        postInvalidate();
    }

    public float getScaleRate() {
        return mScaleRate;
    }

    public void setOnMapClickListener(OnClickListener l) {
        mOnClickListener = l;
    }

    public interface OnClickListener {
        public void onClick(float x, float y);
    }

    /**
     * 把指定的xy坐标作为MapView中心点显示
     * 
     * @param x
     * @param y
     */
    public void setMapPositionMiddle(float x, float y) {
        // Places map point (x, y) at the view centre: width 1000, scale 2 and x=300 give mLeft =
        // 500 - 600 = -100; the view is not redrawn here.
        mLeft = getWidth() / 2 - x * mScaleRate;
        mTop = getHeight() / 2 - y * mScaleRate;
    }

    /**
     * DB-finished points and their labels are kept, and no redraw is posted.
     */
    public void clear() {
        mTestedPoints.clear();
        mUntestPoints.clear();

        mTestedPointsSeq.clear();
        mUntestPointsSeq.clear();
    }

    /**
     * Sets the raw screen-pixel offset of the map origin directly, without any scaling.
     */
    public void setMapPosition(float left, float top) {
        mLeft = left;
        mTop = top;
    }
}
