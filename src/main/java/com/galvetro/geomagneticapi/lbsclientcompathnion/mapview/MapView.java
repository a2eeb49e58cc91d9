/*
 * Displays a large map image as a downsampled bitmap and draws lines, points, drawable marks and
 * animated points over it. It works in three coordinate spaces: original full-resolution map
 * pixels, pixels of the decoded bitmap, and view pixels. Public setters take original coordinates,
 * scale them into bitmap space and store them in collections, each guarded by its own lock object.
 * onDraw builds one combined matrix from the base, focus and gesture matrices and projects every
 * stored item onto the screen. Gestures from the parent class change that state and request
 * redraws, as do two background threads: one eases animated points toward their targets and one
 * pans the map to center a point. initNewMap must run before drawing does anything and before
 * either thread gets past its wait loop.
 */
package com.galvetro.geomagneticapi.lbsclientcompathnion.mapview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import brabenia.mapviewapi.utils.GlobalMethod;

public class MapView extends GestureView {
    private static final String tag = "MapView";

    /**
     * These are static, so one paint and one base matrix are shared by every MapView. Each
     * constructor re-applies the same settings through init(), and the draw helpers change the
     * paint's color, stroke width and text size on every call.
     */
    private static final Paint pointPaint = new Paint();
    private static final Matrix initMapMatrix = new Matrix();
    /**
     * Per instance. The animation threads wait until initNewMap has set it.
     */
    private boolean viewInitialized = false;

    private Context mContext;
    /**
     * Only the write lock is ever taken in this class, so it acts as a plain mutual-exclusion
     * lock. It is held while the matrices, mapBitmap and the scale factors are written and while
     * combinedMatrix is read.
     */
    private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    // 地图
    private Bitmap mapBitmap = null;
    /**
     * Base transform from bitmap pixels to view space, and null until initNewMap. It is only ever
     * read through copies, so the shared initMapMatrix it points to is not modified through it.
     */
    private Matrix mapMatrix = null;
    private Matrix gestureMatrix = new Matrix();     // 将对于当前视点的屏幕坐标系的变化存储在Matrix中，此Matrix的基准坐标系为（0，0），宽，高
    private Matrix focusMatrix = new Matrix();        // 将 “中心点聚焦于指定点” 的动画产生的变化存储在Matrix中，此Matrix基准坐标系为（0，0），宽，高
    private Matrix combinedMatrix = new Matrix();      // 合并 mapMatrix、focusMatrix 和 gestureMatrix ，用于显示地图

    // 缩放变换
    private float heightScaleFromOrigin2Compressed = 1.0f;
    private float widthScaleFromOrigin2Compressed = 1.0f;

    // 动态点
    private final Object allAnimatePointsSynObj = new Object();
    /**
     * Keyed by a caller-supplied UUID; each point is held in bitmap space.
     */
    private Map<UUID, AnimatePoint> allAnimatePoints = new HashMap<>();
    // 静态点
    private final Object allFixedPointsSynObj = new Object();
    private List<MapPoint2Draw> allFixedPoints = new ArrayList<>();
    // 线段
    private final Object allLinesSynObj = new Object();
    private List<Line2Draw> allLines = new ArrayList<>();
    // 动态点线程
    private UpdateAnimatePointsThread mUpdateAnimatePointsThread = new UpdateAnimatePointsThread();
    private FocusAnimationThread mFocusAnimationThread = new FocusAnimationThread();
    // 静态mark
    private final Object fixedMarkSynObj = new Object();
    /**
     * Unlike the other items, fixedMark keeps view coordinates. dynamicMark and fixedDrawables are
     * stored in bitmap space.
     */
    private Mark2Draw fixedMark = null;
    // 动态mark
    private final Object dynamicMarkSynObj = new Object();
    private Mark2Draw dynamicMark = null;
    // 静态了的Mark集合
    private final Object fixedDrawableSynObj = new Object();
    private List<Mark2Draw> fixedDrawables = new ArrayList<>();

    // 是否在左上角显示Mark在原始地图上的坐标
    private boolean showMarkLocation = false;

    private OnMapClickListener mOnMapClickListener = null;

    //初始地图Matrix
    private float[] initialMatrix = {4.129425f, 0.0077566043f, -1769.6367f, -0.0077566043f, 4.129425f, 15.729126f, 0.0f, 0.0f, 1.0f};

    /*=================================================================================================================*/

    public MapView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    /*=================================================================================================================*/

    private void init() {
        // Runs at the end of every constructor.
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setAntiAlias(true);
        initMapMatrix.setValues(initialMatrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both branches below release the lock, so it is held for the whole frame and no matrix or
        // bitmap changes mid-draw.
        rwLock.writeLock().lock();
        // Rebuilt every frame. With postConcat, mapMatrix is applied first, then the focus pan,
        // then gestures, so a bitmap point p lands at gesture(focus(map(p))). onClick, drawMark
        // and getMarkLocationOnOriginalMap reuse the matrix left here by the last draw.
        combinedMatrix = new Matrix(mapMatrix);

        if (mapBitmap != null && mapMatrix != null) {
            combinedMatrix.postConcat(focusMatrix);
            combinedMatrix.postConcat(gestureMatrix);

            canvas.drawBitmap(mapBitmap, combinedMatrix, null);   //绘制地图

            // Groups are drawn in this order, so later ones sit on top: lines, fixed points, fixed
            // drawables, the fixed mark, the dynamic mark, then animated points.
            synchronized (allLinesSynObj) {
                for (Line2Draw line : allLines) {
                    PointF beginPoint = transferMapPoint2ViewPoint(line.beginPoint, combinedMatrix);
                    PointF endPoint = transferMapPoint2ViewPoint(line.endPoint, combinedMatrix);
                    drawLine(canvas, beginPoint, endPoint, line.paintColor);
                }
            }

            //绘制静态地图点
            synchronized (allFixedPointsSynObj) {
                for (MapPoint2Draw everyMapPoint : allFixedPoints) {
                    PointF pointOnViewCoordinate = transferMapPoint2ViewPoint(everyMapPoint.point, combinedMatrix);   //将其地图坐标转化为view坐标
                    // A new object holds the view-space copy, so the stored bitmap-space point is
                    // never overwritten.
                    MapPoint2Draw view2DrawPoint = new MapPoint2Draw(pointOnViewCoordinate, everyMapPoint.paintColor);
                    drawPoint(canvas, view2DrawPoint);
                }
            }

            //绘制了的特殊点
            synchronized (fixedDrawableSynObj) {
                for (Mark2Draw everyDrawable : fixedDrawables) {
                    Mark2Draw view2DrawDrawable = new Mark2Draw(everyDrawable.drawable, transferMapPoint2ViewPoint(everyDrawable.location, combinedMatrix), everyDrawable.width, everyDrawable.height);
                    drawMarkOnCenter(canvas, view2DrawDrawable);   //将其地图坐标转化为view坐标
                }
            }

            //绘制Location静态Marker
            synchronized (fixedMarkSynObj) {
                if (fixedMark != null) {
                    // fixedMark already holds view coordinates, so it is drawn without projection
                    // and stays still while the map moves.
                    drawMark(canvas, fixedMark);
                }
            }

            //绘制Location动态Marker
            synchronized (dynamicMarkSynObj) {
                if (dynamicMark != null) {
                    Mark2Draw view2DrawDynamicMark = new Mark2Draw(dynamicMark.drawable, transferMapPoint2ViewPoint(dynamicMark.location, combinedMatrix), dynamicMark.width, dynamicMark.height);
                    drawMark(canvas, view2DrawDynamicMark);
                }
            }

            //绘制动态点
            synchronized (allAnimatePointsSynObj) {
                for (AnimatePoint everyAnimatePoint : allAnimatePoints.values()) {
                    PointF pointOnViewCoordinate = transferMapPoint2ViewPoint(everyAnimatePoint.curPoint, combinedMatrix);   //将其地图坐标转化为view坐标
                    MapPoint2Draw view2DrawPoint = new MapPoint2Draw(pointOnViewCoordinate, everyAnimatePoint.paintColor);
                    drawPoint(canvas, view2DrawPoint);
                }
            }
            rwLock.writeLock().unlock();
        } else {
            rwLock.writeLock().unlock();
        }
    }

    private void drawLine(Canvas canvas, PointF beginPoint, PointF endPoint, int lineColor) {
        pointPaint.setColor(lineColor);
        // The stroke width is in view pixels and stays on the shared paint until changed.
        pointPaint.setStrokeWidth(10);
        canvas.drawLine(beginPoint.x, beginPoint.y, endPoint.x, endPoint.y, pointPaint);
    }

    private void drawPoint(Canvas canvas, MapPoint2Draw onViewPoint) {
        PointF pointXY = onViewPoint.point;
        pointPaint.setColor(onViewPoint.paintColor);
        // Radius is the value from GlobalMethod.getScreenWidth divided by 64; a returned 1080
        // gives 16.875 view pixels.
        canvas.drawCircle(pointXY.x, pointXY.y, GlobalMethod.getScreenWidth(mContext) / 64.0f, pointPaint);
    }

    private void drawMark(Canvas canvas, Mark2Draw onViewMark) {
        PointF pointXY = onViewMark.location;
        // The location is the bottom-center anchor. Location (100,200) with width 40 and height 60
        // gives bounds (80,140,120,200).
        onViewMark.drawable.setBounds((int) (pointXY.x - onViewMark.width / 2.0f), (int) (pointXY.y - onViewMark.height),
                (int) (pointXY.x + onViewMark.width / 2.0f), (int) pointXY.y);
        onViewMark.drawable.draw(canvas);
        if (showMarkLocation) {
            // The view location goes back through the inverse of combinedMatrix and is then
            // divided by the scale factors. The resulting original-map coordinates are written at
            // the left edge with baseline y=50.
            PointF p1 = transferViewPoint2MapPoint(onViewMark.location, combinedMatrix);
            PointF p2 = transferMapPoint2OriginalMapPoint(p1);
            pointPaint.setTextSize(50);
            canvas.drawText(p2.x + "," + p2.y, 0, 50, pointPaint);
        }
    }

    private void drawMarkOnCenter(Canvas canvas, Mark2Draw onViewMark) {
        PointF pointXY = onViewMark.location;
        // Centered on the location: (100,200) with width 40 and height 60 gives bounds
        // (80,170,120,230).
        onViewMark.drawable.setBounds((int) (pointXY.x - onViewMark.width / 2.0f), (int) (pointXY.y - onViewMark.height / 2.0f),
                (int) (pointXY.x + onViewMark.width / 2.0f), (int) (pointXY.y + onViewMark.height / 2.0f));
        onViewMark.drawable.draw(canvas);
        if (showMarkLocation) {
            PointF p1 = transferViewPoint2MapPoint(onViewMark.location, combinedMatrix);
            PointF p2 = transferMapPoint2OriginalMapPoint(p1);
            pointPaint.setTextSize(50);
            canvas.drawText(p2.x + "," + p2.y, 0, 50, pointPaint);
        }
    }

    private PointF transferMapPoint2ViewPoint(PointF mapPoint, Matrix matrix) {
        float[] pointInfo = new float[]{mapPoint.x, mapPoint.y};
        // mapPoints applies the full affine transform, translation included.
        matrix.mapPoints(pointInfo);
        return new PointF(pointInfo[0], pointInfo[1]);
    }

    private PointF transferViewPoint2MapPoint(PointF viewPoint, Matrix matrix) {
        Matrix inverseMatrix = new Matrix();
        // If the matrix cannot be inverted, invert returns false and leaves inverseMatrix as the
        // identity, so the view point comes back unchanged.
        matrix.invert(inverseMatrix);
        float[] pointInfo = new float[]{viewPoint.x, viewPoint.y};
        inverseMatrix.mapPoints(pointInfo);
        return new PointF(pointInfo[0], pointInfo[1]);
    }

    private PointF transferOriginalMapPoint2MapPoint(PointF p) {
        // With both factors at 0.25, original (400,800) becomes bitmap (100,200).
        return new PointF(p.x * widthScaleFromOrigin2Compressed, p.y * heightScaleFromOrigin2Compressed);
    }

    private PointF transferMapPoint2OriginalMapPoint(PointF p) {
        // The inverse of transferOriginalMapPoint2MapPoint: bitmap (100,200) with factors 0.25
        // gives original (400,800).
        return new PointF(p.x / widthScaleFromOrigin2Compressed, p.y / heightScaleFromOrigin2Compressed);
    }

    public void initNewMap(BitmapRegionDecoder bitmapRegionDecoder) {
        int mapHeight = bitmapRegionDecoder.getHeight();
        int mapWidth = bitmapRegionDecoder.getWidth();
        Rect rect = new Rect(0, 0, mapWidth, mapHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Aims for a longest side of roughly 1024 pixels: a 4096×2048 image gives round(4.0)=4.
        options.inSampleSize = Math.round(Math.max(mapWidth, mapHeight) / 1024f);

        rwLock.writeLock().lock();
        // The rect spans the whole image, so the entire map is decoded at the reduced sample size.
        mapBitmap = bitmapRegionDecoder.decodeRegion(rect, options);
        // The new ratio replaces the previous factor.
        heightScaleFromOrigin2Compressed = mapBitmap.getHeight() * 1.0f / mapHeight;
        widthScaleFromOrigin2Compressed = mapBitmap.getWidth() * 1.0f / mapWidth;
        // Every new map starts from the same base transform; gestureMatrix and focusMatrix keep
        // their current values.
        mapMatrix = initMapMatrix;
        rwLock.writeLock().unlock();

        invalidate();      //让window重新调用onDraw函数
        // Set after the lock is released; it lets the animation threads leave their wait loops.
        viewInitialized = true;
    }

    public void setOnMapClickListener(OnMapClickListener onMapClickListener) {
        mOnMapClickListener = onMapClickListener;
    }

    @Override
    protected void onClick(float clickX, float clickY) {
        rwLock.writeLock().lock();
        // Projects the tap through the matrix from the last draw. If that matrix scales by 2 and
        // the factors are 0.25, a tap at (200,100) becomes bitmap (100,50) and then original
        // (400,200).
        PointF mapPoint = transferViewPoint2MapPoint(new PointF(clickX, clickY), combinedMatrix);
        rwLock.writeLock().unlock();
        PointF originalMapPoint = transferMapPoint2OriginalMapPoint(mapPoint);
        if (mOnMapClickListener != null) {
            // The listener receives original full-resolution coordinates.
            mOnMapClickListener.onClick(originalMapPoint);
        }
    }

    @Override
    protected void onGestureDetected(float[] translate, float[] scale, float[] rotation) {
        rwLock.writeLock().lock();
        // The arrays hold translate = {dx, dy}, scale = {sx, sy, pivotX, pivotY} and rotation =
        // {degrees, pivotX, pivotY}. Each step is post-applied, so it acts in screen space on top
        // of all earlier gestures.
        gestureMatrix.postTranslate(translate[0], translate[1]);
        gestureMatrix.postScale(scale[0], scale[1], scale[2], scale[3]);
        gestureMatrix.postRotate(rotation[0], rotation[1], rotation[2]);
        rwLock.writeLock().unlock();

        invalidate();
    }

    public void updateAnimatePoint(UUID uuid, PointF targetPoint, int paintColor) {
        PointF mapPoint = transferOriginalMapPoint2MapPoint(targetPoint);
        synchronized (allAnimatePointsSynObj) {
            // The first point added while the collection is empty also pans the map to center it.
            if (allAnimatePoints.isEmpty()) {
                // Current and target are the same PointF here, so the distance is zero and the
                // point appears at its target with no animation.
                allAnimatePoints.put(uuid, new AnimatePoint(mapPoint, mapPoint, paintColor));   //play a trick
                focusOnPoint(mapPoint);
            } else if (!allAnimatePoints.containsKey(uuid)) {
                allAnimatePoints.put(uuid, new AnimatePoint(mapPoint, mapPoint, paintColor));   //play a trick
            } else {
                // Only the target is replaced; curPoint keeps its object, which the thread moves
                // in place. This new object also breaks the aliasing made when the point was
                // added.
                allAnimatePoints.get(uuid).targetPoint = mapPoint;
                allAnimatePoints.get(uuid).paintColor = paintColor;
            }
        }

        Thread.State state = mUpdateAnimatePointsThread.getState();
        // exiting is set under the points lock once a pass moves nothing. An update that lands
        // after that decision, while the old thread is still finishing, therefore still gets a new
        // thread.
        if (state.equals(Thread.State.TERMINATED) || mUpdateAnimatePointsThread.exiting) {
            mUpdateAnimatePointsThread = new UpdateAnimatePointsThread();
            state = mUpdateAnimatePointsThread.getState();
        }
        if (state.equals(Thread.State.NEW)) {
            mUpdateAnimatePointsThread.start();
        }
    }

    /**
     * The point is projected through mapMatrix, so it must be in bitmap space, as
     * updateAnimatePoint passes it.
     */
    public void focusOnPoint(PointF mapPoint) {

        // setTargetPoint and the thread's exit decision both lock targetSynObj. Either the running
        // thread sees this change and keeps going, or isExiting already reports true and a new
        // thread is made below.
        mFocusAnimationThread.setTargetPoint(mapPoint);
        Thread.State state = mFocusAnimationThread.getState();
        if (state.equals(Thread.State.TERMINATED) || mFocusAnimationThread.isExiting()) {
            mFocusAnimationThread = new FocusAnimationThread();
            state = mFocusAnimationThread.getState();
        }
        // The target is copied in before start; a running thread picks it up on its next step.
        mFocusAnimationThread.setTargetPoint(mapPoint);
        if (state.equals(Thread.State.NEW)) {
            mFocusAnimationThread.start();
        }
    }


    public void display() {
        // None of the add, set or clear methods invalidate the view; their changes appear on the
        // next draw, which this requests from any thread.
        postInvalidate();
    }


    public void clearAllStuff() {
        // Only fixed points and the fixed mark are cleared; lines, fixed drawables, the dynamic
        // mark and animated points stay.
        synchronized (allFixedPointsSynObj) {
            this.allFixedPoints.clear();
        }
        synchronized (fixedMarkSynObj) {
            this.fixedMark = null;
        }
    }

    public void clearLines() {
        synchronized (allLinesSynObj) {

            this.allLines.clear();
        }
    }

    public void addFixedPoints(List<PointF> points, int paintColor) {
        // Each point is scaled from original to bitmap space; an empty list adds nothing.
        synchronized (allFixedPointsSynObj) {
            for (PointF p : points) {
                PointF mapPoint = transferOriginalMapPoint2MapPoint(p);
                MapPoint2Draw mapPoint2Draw = new MapPoint2Draw(mapPoint, paintColor);
                this.allFixedPoints.add(mapPoint2Draw);
            }
        }
    }

    public void addFixedPoint(PointF point, int paintColor) {
        synchronized (allFixedPointsSynObj) {
            PointF mapPoint = transferOriginalMapPoint2MapPoint(point);
            MapPoint2Draw mapPoint2Draw = new MapPoint2Draw(mapPoint, paintColor);
            this.allFixedPoints.add(mapPoint2Draw);
        }
    }

    public void addLine(PointF beginPoint, PointF endPoint, int paintColor) {
        synchronized (allLinesSynObj) {

            // Both ends are scaled into bitmap space when added, so a later initNewMap with a
            // different scale does not rescale existing lines.
            allLines.add(new Line2Draw(transferOriginalMapPoint2MapPoint(beginPoint), transferOriginalMapPoint2MapPoint(endPoint), paintColor));
        }
    }

    public void setFixedMarkDrawable(Drawable drawable, PointF location, float width, float height) {
        // location 为view坐标，不做转换
        synchronized (fixedMarkSynObj) {
            // Because the location stays in view space, the mark keeps its screen position while
            // the map pans or zooms under it.
            fixedMark = new Mark2Draw(drawable, location, width, height);
        }
    }

    public void setDynamicMarkDrawable(Drawable drawable, PointF location, float width, float height) {
        // Stored in bitmap space and projected each frame, so this mark follows the map.
        PointF mapPoint = transferOriginalMapPoint2MapPoint(location);
        synchronized (dynamicMarkSynObj) {
            dynamicMark = new Mark2Draw(drawable, mapPoint, width, height);
        }
    }

    public void addFixedDrawable(Drawable drawable, PointF location, float width, float height) {
        PointF mapPoint = transferOriginalMapPoint2MapPoint(location);
        synchronized (fixedDrawableSynObj) {
            fixedDrawables.add(new Mark2Draw(drawable, mapPoint, width, height));
        }
    }

    public PointF getMarkLocationOnOriginalMap() {
        Mark2Draw mark;
        synchronized (fixedMarkSynObj) {
            // The mark reference is read and its lock released before rwLock is taken, so the two
            // locks are never nested here.
            mark = fixedMark;
        }
        if (mark != null) {
            rwLock.writeLock().lock();
            // Uses the matrix from the last draw, so the result names the map position currently
            // under the on-screen mark.
            PointF markMapPoint = transferViewPoint2MapPoint(mark.location, combinedMatrix);
            rwLock.writeLock().unlock();
            return transferMapPoint2OriginalMapPoint(markMapPoint);
        } else {
            // Null when no fixed mark has been set.
            return null;
        }
    }
    public void showMarkLocation(boolean show) {
        // Takes effect on the next draw.
        showMarkLocation = show;
    }
    /*=================================================================================================================*/

    private class MapPoint2Draw {
        PointF point;
        int paintColor;

        public MapPoint2Draw(PointF p, int paintColor) {
            this.point = p;
            this.paintColor = paintColor;
        }
    }

    private class Line2Draw {
        PointF beginPoint;
        PointF endPoint;
        int paintColor;

        public Line2Draw(PointF beginPoint, PointF endPoint, int paintColor) {
            this.beginPoint = beginPoint;
            this.endPoint = endPoint;
            this.paintColor = paintColor;
        }
    }

    /**
     * Width and height are in view pixels; location is in bitmap space, except for fixedMark and
     * the per-frame copies, which use view space.
     */
    private class Mark2Draw {
        Drawable drawable;
        PointF location;
        float width;
        float height;

        public Mark2Draw(Drawable drawable, PointF location, float width, float height) {
            this.drawable = drawable;
            this.location = location;
            this.width = width;
            this.height = height;
        }
    }

    private class AnimatePoint {
        /**
         * curPoint is moved in place by UpdateAnimatePointsThread; targetPoint is replaced by
         * updateAnimatePoint.
         */
        PointF curPoint;
        PointF targetPoint;
        int paintColor;

        AnimatePoint(PointF curPoint, PointF targetPoint, int paintColor) {
            this.curPoint = curPoint;
            this.targetPoint = targetPoint;
            this.paintColor = paintColor;
        }
    }


    /**
     * Moves every animated point a quarter of its remaining distance every 30 ms and redraws,
     * stopping after a pass in which no point moved.
     */
    private class UpdateAnimatePointsThread extends Thread {

        /**
         * Volatile because updateAnimatePoint reads it from another thread without taking the
         * points lock.
         */
        volatile boolean exiting = false;

        @Override
        public void run() {
            // Polls every 50 ms until initNewMap has loaded a map.
            while (!viewInitialized) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            while (true) {
                boolean toMove = false;
                synchronized (allAnimatePointsSynObj) {

                    for (Map.Entry<UUID, AnimatePoint> pointEntry : allAnimatePoints.entrySet()) {
                        UUID id = pointEntry.getKey();
                        PointF curPoint = pointEntry.getValue().curPoint;
                        PointF targetPoint = pointEntry.getValue().targetPoint;
                        double distance2AimPoint = MathUtil.distance(curPoint, targetPoint);
                        // Points closer than 1e-6 to their target count as arrived and do not keep
                        // the thread alive.
                        if (distance2AimPoint > 1e-6) {  // 1e-6的误差就可以当做没有过呢
                            // Remaining (100,0) gives a step of 25, then 18.75, and so on. Once
                            // the remaining distance is at most 4 on both axes, both steps are at
                            // most 1 and the point snaps to the target.
                            float deltaX = (targetPoint.x - curPoint.x) / 4;
                            float deltaY = (targetPoint.y - curPoint.y) / 4;
                            if (Math.abs(deltaX) > 1 || Math.abs(deltaY) > 1) {
                                curPoint.set(curPoint.x + deltaX, curPoint.y + deltaY);
                            } else {
                                curPoint.set(targetPoint.x, targetPoint.y);        //设置成目标点坐标
                            }
                            allAnimatePoints.get(id).curPoint = curPoint;
                            toMove = true;
                        }
                    }
                    if (!toMove) exiting = true;
                }
                // Also runs on the last pass, so the final snapped positions get drawn.
                postInvalidate();
                if (!toMove) break;
                else
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
            }
        }
    }

    /**
     * Pans the map through focusMatrix so its target point drifts to the view center, moving half
     * the remaining screen distance every 30 ms.
     */
    private class FocusAnimationThread extends Thread {

        private PointF targetPoint = new PointF();
        private final Object targetSynObj = new Object();
        /**
         * Set by setTargetPoint, cleared by the loop once it has projected the new target; guarded
         * by targetSynObj, as is exiting.
         */
        private boolean targetChanged = false;
        private boolean exiting = false;

        public void setTargetPoint(PointF point) {
            synchronized (targetSynObj) {
                targetPoint.x = point.x;
                targetPoint.y = point.y;
                targetChanged = true;
            }
        }

        private boolean isExiting() {
            synchronized (targetSynObj) {
                return exiting;
            }
        }

        @Override
        public void run() {
            while (!viewInitialized) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The view center is read once when the thread starts.
            PointF focusPoint = new PointF(getWidth() / 2.0f, getHeight() / 2.0f);    // 聚焦到屏幕中心点
            rwLock.writeLock().lock();
            PointF curPoint = transferMapPoint2ViewPoint(targetPoint, combinedMatrix);
            rwLock.writeLock().unlock();
            while (true) {
                // Lock order here is rwLock, then targetSynObj; setTargetPoint takes only
                // targetSynObj.
                rwLock.writeLock().lock();
                synchronized (targetSynObj) {
                    if (targetChanged) {
                        // A fresh matrix is built from the current matrices, because gestures or
                        // earlier pan steps may have changed them since the last draw.
                        Matrix current = new Matrix(mapMatrix);
                        current.postConcat(focusMatrix);
                        current.postConcat(gestureMatrix);
                        curPoint = transferMapPoint2ViewPoint(targetPoint, current);
                        targetChanged = false;
                    }
                }
                // 每次移动剩余距离的 1/2
                float xMove = (focusPoint.x - curPoint.x) / 2;
                float yMove = (focusPoint.y - curPoint.y) / 2;
                // Steps continue while either half-step exceeds 10, so the target ends within 20
                // view pixels of the center on each axis rather than exactly on it.
                if (Math.abs(xMove) > 10 || Math.abs(yMove) > 10) {
                    Matrix inverseGesture = new Matrix();
                    gestureMatrix.invert(inverseGesture);
                    float[] move = new float[]{xMove, yMove};
                    // focusMatrix is applied before gestureMatrix, so the screen step is mapped
                    // back through the gesture's linear part, with translation ignored by
                    // mapVectors. Under a gesture scale of 2, a 50-pixel screen step becomes a
                    // 25-unit pan.
                    inverseGesture.mapVectors(move);
                    focusMatrix.postTranslate(move[0], move[1]);
                    rwLock.writeLock().unlock();
                    postInvalidate();
                    // curPoint is advanced by the same screen step rather than recomputed from the
                    // matrices.
                    curPoint.x += xMove;
                    curPoint.y += yMove;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    rwLock.writeLock().unlock();
                    synchronized (targetSynObj) {
                        // The thread stops only when no new target has arrived; otherwise the next
                        // pass projects the new target and continues.
                        if (!targetChanged) {
                            exiting = true;
                            break;
                        }
                    }
                }
            }
        }
    }
}
