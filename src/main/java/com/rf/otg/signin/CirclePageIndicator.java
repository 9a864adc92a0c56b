/*
 * Draws a row or column of page dots for a ViewPager bound with setViewPager. Binding takes over
 * the pager's page change listener, and every callback is passed on to the listener set with
 * setOnPageChangeListener. The callbacks update mCurrentPage, mPageOffset, mSnapPage and
 * mScrollState and call invalidate. onDraw turns these into the filled dot's position, and
 * onMeasure sizes the view from the page count and radius. Colours, radius, stroke, orientation,
 * centring and snapping come from XML attributes, with resource defaults.
 */
package com.rf.otg.signin;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.rf.otg.R;

/**
 * One circle per page of a ViewPager, in a row or a column, with the current page's circle
 * filled. The filled circle slides with the pager while it scrolls, or jumps to the new page
 * when snap is set.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint mPaintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float mRadius;
    private int mOrientation;
    private boolean mCentered;
    private boolean mSnap;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    /**
     * Page at the left edge of the scroll as reported by onPageScrolled, or the selected page when
     * at rest; together with mPageOffset it places the sliding dot.
     */
    private int mCurrentPage;
    /**
     * Page the filled dot shows in snap mode; it changes only on selection or setCurrentItem, not
     * while scrolling.
     */
    private int mSnapPage;
    private float mPageOffset;
    private int mScrollState;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.vpiCirclePageIndicatorStyle);

        Resources res = getResources();
        // The defStyle attribute lets a theme style every indicator; all values are read before
        // recycle.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator,
                R.attr.vpiCirclePageIndicatorStyle, 0);

        mCentered = a.getBoolean(R.styleable.CirclePageIndicator_centered,
                res.getBoolean(R.bool.default_circle_indicator_centered));
        mOrientation = a.getInt(R.styleable.CirclePageIndicator_android_orientation,
                res.getInteger(R.integer.default_circle_indicator_orientation));
        mPaintPageFill.setStyle(Paint.Style.FILL);
        mPaintPageFill.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor,
                res.getColor(R.color.default_circle_indicator_page_color)));
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(a.getColor(R.styleable.CirclePageIndicator_strokeColor,
                res.getColor(R.color.default_circle_indicator_stroke_color)));
        mPaintStroke.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_strokeWidth,
                res.getDimension(R.dimen.default_circle_indicator_stroke_width)));
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor,
                res.getColor(R.color.default_circle_indicator_fill_color)));
        mRadius = a.getDimension(R.styleable.CirclePageIndicator_radius,
                res.getDimension(R.dimen.default_circle_indicator_radius));
        mSnap = a.getBoolean(R.styleable.CirclePageIndicator_snap,
                res.getBoolean(R.bool.default_circle_indicator_snap));

        a.recycle();
    }

    private int getPageCount() {
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return 0;
        }
        return mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int count = getPageCount();
        if (count == 0) {
            return;
        }
        // If the page count has shrunk below the current page, the pager moves to the last page;
        // setCurrentItem invalidates, so the dots are drawn on the next pass.
        if (mCurrentPage >= count) {
            setCurrentItem(count - 1);
            return;
        }

        boolean horizontal = mOrientation == LinearLayout.HORIZONTAL;
        int longSize = horizontal ? getWidth() : getHeight();
        int longPaddingBefore = horizontal ? getPaddingLeft() : getPaddingTop();
        int longPaddingAfter = horizontal ? getPaddingRight() : getPaddingBottom();
        int shortPaddingBefore = horizontal ? getPaddingTop() : getPaddingLeft();

        // circle centres are three radii apart
        float step = mRadius * 3;
        float shortOffset = shortPaddingBefore + mRadius;
        float longOffset = longPaddingBefore + mRadius;
        if (mCentered) {
            // Example: width 100, no padding, 3 pages and radius 4 give a step of 12 and a
            // longOffset of 4 + 50 - 18 = 36, so the centres are 36, 48 and 60.
            longOffset += ((longSize - longPaddingBefore - longPaddingAfter) / 2.0f) - ((count * step) / 2.0f);
        }

        float pageRadius = mRadius;
        if (mPaintStroke.getStrokeWidth() > 0) {
            // Shrinking the page fill by half the stroke width keeps it inside the ring drawn at
            // the full radius; with no stroke width the ring is skipped.
            pageRadius -= mPaintStroke.getStrokeWidth() / 2.0f;
        }

        for (int i = 0; i < count; i++) {
            float longCenter = longOffset + (i * step);
            float cx = horizontal ? longCenter : shortOffset;
            float cy = horizontal ? shortOffset : longCenter;
            // A fully transparent page colour skips the fill draw.
            if (mPaintPageFill.getAlpha() > 0) {
                canvas.drawCircle(cx, cy, pageRadius, mPaintPageFill);
            }
            if (pageRadius != mRadius) {
                canvas.drawCircle(cx, cy, mRadius, mPaintStroke);
            }
        }

        float current = (mSnap ? mSnapPage : mCurrentPage) * step;
        if (!mSnap) {
            // Example without snap: page 1 at offset 0.5 with a step of 12 puts the filled dot 18
            // from the first centre, halfway between dots 1 and 2.
            current += mPageOffset * step;
        }
        float fillLong = longOffset + current;
        canvas.drawCircle(horizontal ? fillLong : shortOffset, horizontal ? shortOffset : fillLong,
                mRadius, mPaintFill);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mOrientation == LinearLayout.HORIZONTAL) {
            setMeasuredDimension(measureLong(widthMeasureSpec, getPaddingLeft() + getPaddingRight()),
                    measureShort(heightMeasureSpec, getPaddingTop() + getPaddingBottom()));
        } else {
            setMeasuredDimension(measureShort(widthMeasureSpec, getPaddingLeft() + getPaddingRight()),
                    measureLong(heightMeasureSpec, getPaddingTop() + getPaddingBottom()));
        }
    }

    /**
     * Along the row: room for every circle and the gaps between them.
     */
    private int measureLong(int measureSpec, int padding) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // Before a pager is bound the page count is unknown, so the spec size is used as it is.
        if (specMode == MeasureSpec.EXACTLY || mViewPager == null) {
            return specSize;
        }
        int count = getPageCount();
        // Matches the drawing step of three radii: 2r for each circle, r between neighbours, plus
        // one pixel. Example: 3 pages, radius 4 and no padding give 24 + 8 + 1 = 33 pixels.
        int result = (int) (padding + (count * 2 * mRadius) + ((count - 1) * mRadius) + 1);
        if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(result, specSize);
        }
        return result;
    }

    /**
     * Across the row: one circle.
     */
    private int measureShort(int measureSpec, int padding) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            return specSize;
        }
        // Example: radius 4 and padding 6 give 15 pixels.
        int result = (int) (2 * mRadius + padding + 1);
        if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(result, specSize);
        }
        return result;
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Binding the same pager again returns at once and keeps the current page state.
        if (mViewPager == view) {
            return;
        }
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        if (mViewPager != null) {
            // Frees the old pager's listener slot, since a ViewPager keeps only one listener set
            // this way.
            mViewPager.setOnPageChangeListener(null);
        }
        mViewPager = view;
        mViewPager.setOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        // Both positions start at the pager's page, so the first draw matches it.
        mSnapPage = mCurrentPage;
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        // Runs after binding, because setCurrentItem throws when no pager is bound.
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mViewPager.setCurrentItem(item);
        // Set directly rather than left to the callbacks, so the dot matches the new page at once.
        mCurrentPage = item;
        mSnapPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        // A new page count changes both the measured size and the dots, so both layout and drawing
        // are requested.
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();

        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Without snap, a selection made during a scroll is left to onPageScrolled, which keeps
        // the dot sliding; once at rest, or in snap mode, the dot jumps to the page.
        if (mSnap || mScrollState == ViewPager.SCROLL_STATE_IDLE) {
            mCurrentPage = position;
            mSnapPage = position;
            invalidate();
        }

        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Read by onPageSelected to tell a selection made during a scroll from one made at rest.
        mScrollState = state;

        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
