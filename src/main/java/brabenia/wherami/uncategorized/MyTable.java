package brabenia.wherami.uncategorized;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;

/**
 * A grid with a given number of columns and rows.
 *
 * When the width or height is wrap_content, the cells wrap their content; otherwise the cells
 * share the available space evenly.
 * It has a border (an empty space between the cells) which can be assigned by setBorder(border), the border is measured by pixel.
 */
public class MyTable extends GridLayout {

	private int numOfRow, numOfCol;
	private int mBorder;

	public MyTable(Context context) {
		super(context);
	}

	/**
	 * Reads android:rowCount and android:columnCount directly from the XML. A missing attribute
	 * gives 0, which onMeasure rejects once there are children. Negative values throw here.
	 */
	public void init(AttributeSet attrs) {
		int numOfRow = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "rowCount", 0);
		if (numOfRow < 0) {
			throw new IllegalArgumentException("Number of row should not be negative");
		}

		int numOfCol = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "columnCount", 0);
		if (numOfCol < 0) {
			throw new IllegalArgumentException("Number of column should not be negative");
		}

		this.numOfCol = numOfCol;
		this.numOfRow = numOfRow;
	}

	/**
	 * Wraps the view in a FrameLayout before adding it to the grid.
	 *
	 * @param view
	 * @param index
	 * @param layoutParams
	 */
	public void addView(View view, int index, ViewGroup.LayoutParams layoutParams) {
		// Each child is put in its own full-size frame, so the sizes and margins set in onMeasure
		// apply to the wrapper. Index MATCH_PARENT (-1) appends the view.
		FrameLayout frameLayout = new FrameLayout(getContext());
		FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
			LayoutParams.MATCH_PARENT);
		frameLayout.addView(view, LayoutParams.MATCH_PARENT, frameLayoutParams);
		super.addView(frameLayout, index, layoutParams);
	}

	public MyTable(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public MyTable(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}

	public MyTable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The superclass measures first, so the measured width and height used for the cell sizes
		// below are known.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (getChildCount() > 0) {
			/**
			 * 1. Check that the number of row and number of column are valid.
			 */

			if (numOfCol <= 0) {
				throw new IllegalStateException("The number of column should be large than 0");
			}

			if (numOfRow <= 0) {
				throw new IllegalStateException("Should set the number should be large than 0");
			}

			/**
			 * 2. If the mode is wrap_content, set it as the same size of the content. Else set the size to fit layout
			 */


			int childHeight = getLayoutParams().height == MarginLayoutParams.WRAP_CONTENT ?
				MarginLayoutParams.WRAP_CONTENT :
				(int) ((float) (getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - (mBorder * (numOfRow - 1))) / numOfRow);

			// Example: width 1000, no padding, border 10, 4 columns gives (1000 - 30) / 4 = 242 px
			// per cell. Height uses the same formula with rows.
			int childWidth = getLayoutParams().width == MarginLayoutParams.WRAP_CONTENT ?
				MarginLayoutParams.WRAP_CONTENT :
				(int) ((float) (getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - (mBorder * (numOfCol - 1))) / numOfCol);

			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				lp.width = childWidth;
				lp.height = childHeight;

				int leftMargin, topMargin;
				// Only left and top margins are set, so the border appears between cells and never
				// at the outer edges. i / numOfCol == 0 is the first row, and i % numOfCol == 0 is
				// the first column. With 3 columns, index 4 gets both margins.
				if (i == 0) {
					leftMargin = 0;
					topMargin = 0;
				} else if (i / numOfCol == 0) {
					leftMargin = mBorder;
					topMargin = 0;
				} else if (i % numOfCol == 0) {
					leftMargin = 0;
					topMargin = mBorder;
				} else {
					leftMargin = mBorder;
					topMargin = mBorder;
				}
				lp.setMargins(leftMargin, topMargin, 0, 0);
				child.setLayoutParams(lp);
			}
		}

	}

	/**
	 * The border is in pixels. requestLayout makes onMeasure recompute the cell sizes.
	 */
	public void setBorder(int border) {
		mBorder = border;
		requestLayout();
	}


	/**
	 * Keeps the field in step with GridLayout, because onMeasure reads this field and not the
	 * superclass value.
	 */
	@Override
	public void setRowCount(int rowCount) {
		super.setRowCount(rowCount);
		this.numOfRow = rowCount;
	}

	@Override
	public void setColumnCount(int columnCount) {
		super.setColumnCount(columnCount);
		this.numOfCol = columnCount;
	}
}
