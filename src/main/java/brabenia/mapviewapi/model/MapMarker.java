/*
 * Draws one map marker: an optional bitmap icon fitted to a square size, and optional multi-line
 * outlined text, placed at a MapLocation mapped through the view's matrix. The constructors fix
 * the size, setmIcon derives iconScale from it, and setText builds the fill and stroke paints
 * whose presence turns text drawing on. isDraw culls by area and raw bounds. draw maps the point
 * and picks either an icon-plus-text layout or a centered text block, and isClickValid tests taps
 * against a box around the same mapped point. mAnimScale multiplies everything draw renders.
 */
package brabenia.mapviewapi.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.SparseArray;

import java.util.Arrays;

import brabenia.mapviewapi.datatype.MapLocation;

public class MapMarker extends MapItem {
	/**
	 * Static, so one int-keyed bitmap table is shared by every marker instance.
	 */
	public static SparseArray<Bitmap> mIconBitmapHashMap = new SparseArray<Bitmap>();
	public static final int ANIM_SCALE = 0;

	protected Paint mTextPaint = null;
	protected Paint mTextEdgePaint = null;
	/**
	 * Side of the square box the icon is fitted into; the constructor sets it together with mWidth
	 * and mHeight to one value.
	 */
	protected float mSize;
	protected Bitmap mIcon = null;
	/**
	 * Factor that resizes the bitmap so its longer side equals mSize; it is set only when a
	 * non-null icon is passed to setmIcon.
	 */
	protected float iconScale;
	private int mIconId = -1;
	private boolean mIsOnlyText = false;
	private boolean mIsDrawOnBottom = false;
	private String mText;
	private String[] mTextArr;
	private int mTextColor;
	private int mTextEdgeColor;
	private float mTextSize;
	private Rect mTextRect = new Rect();
    private Context mContext;
    private float dpIValue;
    private boolean isTextDrawOnTop = false;
	/**
	 * Extra multiplier applied around the location to icon and text in every draw branch; 1 leaves
	 * sizes unchanged.
	 */
	private float mAnimScale = 1;
	private IBitmapLoader bitmapLoader;

	private String imageUrl = null;

	public Bitmap getmIcon() {
		return mIcon;
	}

	public void setmIcon(Bitmap mIcon) {
		this.mIcon = mIcon;
		if(this.mIcon != null){
		    int bitmapHeight = mIcon.getHeight();
		    int bitmapWidth = mIcon.getWidth();
		    // The longer side decides the scale: mSize 48 with a 96x64 bitmap gives 48/96 = 0.5.
		    // Square bitmaps take the width branch with the same result, and a null icon keeps the
		    // previous iconScale.
		    if(bitmapHeight > bitmapWidth) {
                iconScale =  mSize / bitmapHeight;
            } else {
                iconScale =  mSize / bitmapWidth;
            }
        }
	}

	public int getmIconId() {
		return mIconId;
	}

	/**
	 * Stores the id only; mIcon is not loaded or changed, and draw renders only mIcon.
	 */
	public void setmIconId(int mIconId) {
		this.mIconId = mIconId;

	}

	public String getmText() {
		return mText;
	}

	public void setmText(String mText) {
		this.mText = mText;
		// String.split drops trailing empty strings, so "a\nb\n" yields two lines. A null text
		// throws here.
		mTextArr = this.mText.split("\n");

	}

	public void setImageUrl(String imageUrl){
		this.imageUrl = imageUrl;
	}
	public String getImageUrl(){
		return this.imageUrl;
	}
	
	public MapMarker(Context context, MapLocation mLocation,
			float mHeight, boolean isScaleWithMap) {
		super();
		this.mLocation = mLocation;
		mIsScaleWithMap = isScaleWithMap;
		mTextPaint = new Paint();
        mContext = context;
        // Context must be non-null because density is read from its resources during construction.
        dpIValue = mContext.getResources().getDisplayMetrics().density;
		// One value sets width, height and icon size, so the marker is square and its click box is
		// symmetric.
		this.mHeight = mHeight;
		this.mWidth = mHeight;
		this.mSize = mHeight;

	}

	public MapMarker(Context context, MapLocation mLocation,
			Bitmap mIcon, float mHeight, boolean isScaleWithMap) {
		this(context, mLocation, mHeight, isScaleWithMap);
		// Runs after the chained constructor, so mSize is already set when iconScale is derived.
		setmIcon(mIcon);

	}

	public MapMarker(Context context, MapLocation mLocation,
			int mIconId, float mHeight, boolean isScaleWithMap) {
		this(context, mLocation, mHeight, isScaleWithMap);
		this.mIconId = mIconId;

	}

    /**
     * 设置文本paint
     * @param text 文本
     * @param text_size 文字大小
     * @param text_color 文本颜色
     * @param text_edge_color 文本边框色
     */
	public void setText(String text, float text_size, int text_color,
			int text_edge_color) {


		// draw gates all text on mTextEdgePaint being non-null, so this call is what turns text
		// on; each call replaces the stroke paint.
		mTextEdgePaint = new Paint();
		this.setmText(text);
		this.mTextColor = text_color;
		this.mTextEdgeColor = text_edge_color;
		this.mTextSize = text_size;
		mTextPaint.setStyle(Style.FILL);
		mTextPaint.setTextSize(mTextSize);
		mTextPaint.setColor(mTextColor);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTypeface(Typeface.SERIF);
		mTextPaint.setTextAlign(Align.CENTER);

		// The stroke paint is drawn first and the fill on top, leaving a 4 px outline in the edge
		// color; both are center-aligned, so x is each line's horizontal middle.
		mTextEdgePaint.setStyle(Style.STROKE);
		mTextEdgePaint.setColor(mTextEdgeColor);
		mTextEdgePaint.setTextSize(mTextSize);
		mTextEdgePaint.setStrokeWidth(4);
		mTextEdgePaint.setAntiAlias(true);
		mTextEdgePaint.setTypeface(Typeface.SERIF);
		mTextEdgePaint.setTextAlign(Align.CENTER);
	}

	private void drawStrokeText(float x, float y, Canvas canvas) {
		mTextPaint
				.getTextBounds(mTextArr[0], 0, mTextArr[0].length(), mTextRect);
		// For several lines the first baseline is lifted: odd counts by n/2 full line heights,
		// even counts by n/2 half heights. With a 20 px line, 3 lines lift 20 and 4 lines lift
		// 2*10 = 20.
		if (mTextArr.length > 1) {
			if (mTextArr.length % 2 == 1) {
				y -= (mTextArr.length / 2)
						* (mTextPaint.descent() - mTextPaint.ascent());
			} else {
				y -= (mTextArr.length / 2)
						* ((mTextPaint.descent() - mTextPaint.ascent()) / 2);
			}
		}
        // Shifts x right by half the first line's width; lines of that same length are then drawn
        // by the center-aligned paint around this point.
        x = x + mTextRect.width()/2;
		Paint tempPaint = new Paint();
		tempPaint.setStyle(Style.FILL);
		tempPaint.setTextSize(mTextSize);
		tempPaint.setColor(this.mTextColor);
		for (String s : mTextArr) {

			// Lines of a different length use tempPaint, which keeps the default left alignment,
			// so its fill starts at x minus half that line's width.
			if (mTextArr[0].length() != s.length()) {
				tempPaint.getTextBounds(s, 0, s.length(), mTextRect);
				canvas.drawText(s, x - mTextRect.width() / 2, y,
						mTextEdgePaint);
				canvas.drawText(s, x - mTextRect.width() / 2, y,
						tempPaint);
			} else {
				canvas.drawText(s, x, y, mTextEdgePaint);
				canvas.drawText(s, x, y, mTextPaint);
			}
			y += mTextPaint.descent() - mTextPaint.ascent();
		}
	}

    private void drawStrokeTextAlignCenter(Canvas canvas, float x, float y, String[] text) {
        int simmetricAxisLineNum = (int) (text.length / 2f - 0.5);
        float belowY;
        int belowStartLine;

        if (text.length % 2 == 1) {
            // 奇数行：中间行以y为中线绘制，上下两部分分别从中间行的上下边界开始
            mTextPaint.getTextBounds(text[simmetricAxisLineNum], 0, text[simmetricAxisLineNum].length(), mTextRect);
            // Baseline that centers the line box on y: with ascent -16 and descent 4 (height 20)
            // at y = 100, the baseline is 106 and the box spans 90 to 110.
            float midline = (mTextPaint.descent() - mTextPaint.ascent()) / 2 - mTextPaint.descent() + y;
            canvas.drawText(text[simmetricAxisLineNum], x, midline, mTextEdgePaint);
            canvas.drawText(text[simmetricAxisLineNum], x, midline, mTextPaint);
            // Here belowY becomes 110 and y becomes 90, the box edges where the lower and upper
            // stacks begin.
            belowY = mTextPaint.descent() + midline; // 计算文字下面的坐标
            y -= (mTextPaint.descent() - mTextPaint.ascent()) / 2; // 计算文字上面的坐标
            belowStartLine = simmetricAxisLineNum + 1;
        } else {
            // 偶数行：以y为分界线
            simmetricAxisLineNum++;
            // With an even count y itself is the boundary: the upper half stacks up from it and
            // the lower half down, with no gap.
            belowY = y;
            belowStartLine = simmetricAxisLineNum;
        }


        if (simmetricAxisLineNum > 0) {
            drawStrokeTextFromButtom(canvas, x, y, Arrays.copyOfRange(text, 0, simmetricAxisLineNum));
        }

        if (belowStartLine < text.length) {
            drawStrokeTextFromTop(canvas, x, belowY, Arrays.copyOfRange(text, belowStartLine, text.length));
        }

    }

    // 从下面开始绘制text
	private void drawStrokeTextFromButtom(Canvas canvas, float x, float y, String[] text) {
        // Walks from last to first so each line sits just above the one drawn before; y is the
        // bottom edge of the current line box. With ascent -16, descent 4 and y = 90, the baseline
        // is 86 and the next bottom edge is 70.
        for (int i = text.length - 1; i >= 0; i--) {
            String s = text[i];
            mTextPaint.getTextBounds(s, 0, s.length(), mTextRect);

            y = y - mTextPaint.descent();
            canvas.drawText(s, x, y, mTextEdgePaint);
            canvas.drawText(s, x, y, mTextPaint);

            // y坐标往上走
            y = y + mTextPaint.ascent();
        }
    }

    // 从上面开始绘制text
    private void drawStrokeTextFromTop(Canvas canvas, float x, float y, String text[]) {
        for (String s : text) {
            mTextPaint.getTextBounds(s, 0, s.length(), mTextRect);
            // y is the top edge; the baseline sits -ascent below it, and adding descent turns it
            // into the next line's top. y = 110 with ascent -16 and descent 4 gives baseline 126
            // and next top 130.
            y = y - mTextPaint.ascent();
            canvas.drawText(s, x, y, mTextEdgePaint);
            canvas.drawText(s, x, y, mTextPaint);

            // y坐标往下走
            y = y + mTextPaint.descent();
        }
    }

	/***
	 * 文字缩放大小，不超过1
	 */
	private float getTextScale(float scale) {
		// Caps map scale at 1, so a marker that scales with the map shrinks below its set size but
		// never grows past it.
		return Math.min(1, scale);
	}

	@Override
	public boolean isDraw(Canvas canvas, Matrix matrix, float scale,
	                      int areaId, float minX, float maxX, float minY, float maxY) {
		// Culls on unmapped map coordinates: a null location or another area hides the marker, and
		// the bounds are inclusive.
		if (getmLocation() != null && getmLocation().areaId == areaId) {
			if (getmLocation().x < minX || getmLocation().x > maxX) {
				return false;
			}
			if (getmLocation().y < minY || getmLocation().y > maxY) {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, Matrix matrix, float scale, int areaId) {
		// Map coordinates become screen pixels through the same matrix that isClickValid uses.
		float[] point = { mLocation.x, mLocation.y };
		matrix.mapPoints(point);
		float locationX = point[0];
		float locationY = point[1];

        if (!mIsOnlyText && mIcon != null) {
            float iconHeight = mIcon.getHeight();
            float iconWidth = mIcon.getWidth();

            if (mIsScaleWithMap) {
                canvas.save();
                // Scaling around the mapped point keeps that point fixed, so the bitmap offsets
                // stay in raw bitmap pixels: half the width left, and either the full height up
                // (bottom at the point) or half the height up (centered).
                canvas.scale(getTextScale(scale) * mAnimScale * iconScale, getTextScale(scale) * mAnimScale * iconScale, locationX, locationY);
                canvas.drawBitmap(mIcon, locationX - iconWidth / 2, locationY - (mIsDrawOnBottom ? iconHeight : iconHeight / 2), null);
                canvas.restore();

                if (mTextEdgePaint != null) {
                    canvas.save();
                    if (isTextDrawOnTop) {
                        float textLocationX = locationX;
                        // The icon's top edge on screen, found with the same capped scale and
                        // iconScale as the bitmap but without mAnimScale. Text stacks upward from
                        // there and is scaled only by mAnimScale, so it keeps its pixel size while
                        // the icon follows the map.
                        float textLocationY = locationY - (mIsDrawOnBottom ? iconHeight : iconHeight / 2)  * getTextScale(scale) * iconScale;
                        canvas.scale(1 * mAnimScale, 1 * mAnimScale, textLocationX, textLocationY);
                        drawStrokeTextFromButtom(canvas, textLocationX, textLocationY, mTextArr);
                    } else {
                        float textLocationX = locationX;
                        // Text starts under the icon: at the point when the icon sits above it,
                        // otherwise at the icon's bottom edge. A 96 px icon with iconScale 0.5 and
                        // scale 2 (capped to 1) has its bottom 24 px below the point.
                        float textLocationY = locationY + (mIsDrawOnBottom ? 0 : iconHeight / 2) * getTextScale(scale) * iconScale;
                        canvas.scale(1 * mAnimScale, 1 * mAnimScale, textLocationX, textLocationY);
                        drawStrokeTextFromTop(canvas, textLocationX, textLocationY, mTextArr);
                    }

                    canvas.restore();
                }

            } else {

                canvas.save();
                // Without map scaling only mAnimScale and iconScale size the icon, so it keeps a
                // fixed screen size at every scale.
                canvas.scale(mAnimScale * iconScale, mAnimScale * iconScale, locationX, locationY);
                canvas.drawBitmap(mIcon, locationX - iconWidth / 2,  locationY - (mIsDrawOnBottom ? iconHeight : iconHeight / 2) , null);
                canvas.restore();
                if (mTextEdgePaint != null) {
                    canvas.save();
                    if (isTextDrawOnTop) {
                        float textLocationX = locationX;
                        float textLocationY = locationY - (mIsDrawOnBottom ? iconHeight : iconHeight / 2) * iconScale;
                        canvas.scale(mAnimScale, mAnimScale, textLocationX, textLocationY);
                        drawStrokeTextFromButtom(canvas, textLocationX, textLocationY, mTextArr);
                    } else {
                        float textLocationX = locationX;
                        float textLocationY = locationY + (mIsDrawOnBottom ? 0 : iconHeight / 2) *  iconScale;
                        canvas.scale(mAnimScale, mAnimScale, textLocationX, textLocationY);
                        drawStrokeTextFromTop(canvas, textLocationX, textLocationY, mTextArr);

                    }

                    canvas.restore();
                }
            }
        } else {
            // Text-only markers and markers without a bitmap center the whole text block on the
            // point; both scale options draw it the same way.
            if (mTextEdgePaint != null) {
                canvas.save();
                if (mIsScaleWithMap) {
                    canvas.scale(1 * mAnimScale, 1 * mAnimScale, locationX, locationY);
                    drawStrokeTextAlignCenter(canvas, locationX, locationY, mTextArr);

                } else {
                    canvas.scale(mAnimScale, mAnimScale, locationX, locationY);
                    drawStrokeTextAlignCenter(canvas, locationX, locationY, mTextArr);
                }
                canvas.restore();
            }
        }
    }

    public void setDisplayOnlyText(boolean isDisplayOnlyText) {
        this.mIsOnlyText = isDisplayOnlyText;
    }

	public boolean isDrawOnBottom() {
		return mIsDrawOnBottom;
	}

	public void setmIsDrawOnBottom(boolean mIsDrawOnBottom) {
		this.mIsDrawOnBottom = mIsDrawOnBottom;
	}

	@Override
	public boolean isClickValid(int areaId, float x,
			float y, Matrix matrix, float scale) {
		boolean myIsClickPoint = false;
		// A different area never counts as a hit, and this check runs before any mapping.
		if (getmLocation().areaId != areaId) {
			return myIsClickPoint;
		}
		// The hit box spans plus or minus width and height around the mapped point, scaled by
		// scale capped at 1. mWidth 40 at scale 0.5 gives ±20 px. A null location throws here.
		float effectiveScale = this.isScaleWithMap() ? Math.min(1, scale) : 1;
		float myWidth = getmWidth();
		float myHeight = getmHeight();
		// The box stays centered on the location even when mIsDrawOnBottom draws the icon above
		// it.
		float[] point = { getmLocation().x, getmLocation().y };
		matrix.mapPoints(point);
		boolean isWidth = x >= point[0] - myWidth * effectiveScale
				&& x <= point[0] + myWidth * effectiveScale;
		boolean isHeight = y >= point[1] - myHeight
				* effectiveScale
				&& y <= point[1] + myHeight * effectiveScale;
		if (isWidth && isHeight) {
			myIsClickPoint = true;
		}
		return myIsClickPoint;
	}

	public IBitmapLoader getBitmapLoader() {
		return bitmapLoader;
	}

	public void setBitmapLoader(IBitmapLoader bitmapLoader) {
		this.bitmapLoader = bitmapLoader;
	}

    public void setIsTextDrawOnTop(boolean isTextDrawOnTop) {
        this.isTextDrawOnTop = isTextDrawOnTop;
    }

    public boolean isTextDrawOnTop() {
        return isTextDrawOnTop;
    }

    protected float getAnimScale() {
        return mAnimScale;
    }

    /**
     * Values other than 1 resize icon and text around the location on the next draw.
     */
    protected void setAnimScale(float mAnimScale) {
        this.mAnimScale = mAnimScale;
    }

    /**
     * The marker keeps the loader and imageUrl as given. draw renders only mIcon, so a bitmap from
     * either load method appears only after it is passed to setmIcon.
     */
    public interface IBitmapLoader {

		Bitmap loadFromLocal(Context context, String filePath, int textWidth, int textHeigth, int defaultRes);

		Bitmap loadFromRemote(Context context, String imageUrl, int textWidth, int textHeigth, int defaultRes);

        String getFilePath(int type);
    }
}
