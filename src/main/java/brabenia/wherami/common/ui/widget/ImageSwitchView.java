/*
 * Cycles through a BitmapAdapter's views in an endless vertical conveyor. Each view grows and
 * fades in from above, rests at full size, then shrinks and fades out downward. When a leaving
 * view crosses a height threshold, its update listener calls oneCycleAnimation, which brings in
 * the next adapter item, so the chain keeps itself going. Views and AnimatorSets are reused
 * through recycle lists, and each animator started is added to activeAnimatorSet so
 * stopAnimInternal can cancel it. The first view is added by a one-shot pre-draw listener, and a
 * size change rebuilds the geometry and restarts. Public entry points hop to the main thread.
 */
package brabenia.wherami.common.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import brabenia.wherami.common.ui.adapter.BitmapAdapter;

public class ImageSwitchView extends FrameLayout {

    public ImageSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * All durations are in milliseconds. A view enters in firstHalfDuration, rests for
     * pauseDuration (the exit's start delay) and leaves in secondHalfDuration.
     */
    private static final long secondHalfDuration = 400;
    private static final long firstHalfDuration = 400;
    private static final long pauseDuration = 1000;
    /**
     * Scale at both ends of the path. It also sets startHeight as this fraction of the view
     * height.
     */
    private static final float startScale = 0.5f;
    private final int startAlpha = 0;
    private float startHeight;
    /**
     * Exit animator prepared for the first view by the pre-draw task and started by anim(). It is
     * null once started or after a stop.
     */
    private ObjectAnimator pendingFirstAnimator;
    private BitmapAdapter mAdapter;
    /**
     * Adapter position genView binds next, wrapped modulo the item count.
     */
    private int mLastVisibleIndex;
    /**
     * Holds both plain ObjectAnimators and AnimatorSets.
     */
    private List<Animator> activeAnimatorSet;
    private List<AnimatorSet> recycledAnimatorSet;
    private List<View> recycledViews;
    private float startCenterY;
    private float endCenterY;
    /**
     * Set when a start is requested before the first view exists, so the pre-draw task starts the
     * animation as soon as it adds that view.
     */
    private boolean delayAnimation;
    private ViewTreeObserver.OnPreDrawListener animationTask;
    /**
     * Keeps animationTask from being registered twice.
     */
    private boolean hasPreDrawListener;
    private float nextCenterY;
    /**
     * True only while stopAnimInternal cancels, so AnimatorSet end listeners do not remove entries
     * from the list being iterated.
     */
    private boolean cancelAnim;

    public ImageSwitchView(Context context) {
        super(context);
        init();
    }

    private void init() {
        mLastVisibleIndex = 0;
        activeAnimatorSet = new ArrayList<Animator>();
        recycledAnimatorSet = new ArrayList<AnimatorSet>();
        recycledViews = new ArrayList<View>();

        addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                    int bottom, int oldLeft, int oldTop, int oldRight,
                    int oldBottom) {

                final int newViewWidth = getWidth();
                final int oldViewWidth = oldRight - oldLeft;
                final int newViewHeight = getHeight();
                final int oldViewHeight = oldBottom - oldTop;
                if (newViewWidth != oldViewWidth || newViewHeight != oldViewHeight) {
                    Log.e("ImageSwitchView", "New Width: " + getWidth() + " Old Width: " + oldViewWidth + " New Height: " + getHeight() + " Old Height " + (oldBottom - oldTop));
                    // Example with height 400: startHeight 200, startCenterY -100, endCenterY 500,
                    // nextCenterY 300.
                    startHeight = getHeight() * startScale;
                    startCenterY = -startHeight / 2f;
                    endCenterY = getHeight() + startHeight / 2f;
                    nextCenterY = getHeight() * 0.75f;
                    startAnimInternal();
                    // Animator values are built from getHeight() when created, so sets recycled
                    // under the old size would replay the old geometry.
                    recycledAnimatorSet.clear();
                }
            }
        });

        animationTask = new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Removes itself so it runs once per initView registration.
                getViewTreeObserver().removeOnPreDrawListener(this);

                final View v = genView();
                addView(v);
                // With one item the view just stays in place, since there is nothing to cycle to.
                if (mAdapter.getCount() > 1) {
                    pendingFirstAnimator = genSecondHalfAnimator();
                    pendingFirstAnimator.setTarget(v);
                    // Starts at once only if startAnimInternal asked earlier; otherwise it waits
                    // for startAnim.
                    if (delayAnimation) {
                        delayAnimation = false;
                        anim();
                    }
                }
                hasPreDrawListener = false;
                return true;
            }
        };
    }

    private void anim() {
        pendingFirstAnimator.start();
        // Tracked so a stop can cancel it. Clearing the pending reference makes a later start
        // rebuild the first view rather than start this animator twice.
        activeAnimatorSet.add(pendingFirstAnimator);
        pendingFirstAnimator = null;
    }

    private void initNewView(View newView) {
        newView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        newView.setPivotX(getWidth() / 2f);
    }

    private View genView() {
        // Generate a new view
        mLastVisibleIndex %= mAdapter.getCount();
        View recycled = null;
        // Reuses the oldest view removed by a finished exit animation.
        if (recycledViews.size() > 0) {
            recycled = recycledViews.remove(0);
        }
        View newView = mAdapter.getView(mLastVisibleIndex, recycled, null);

        if (newView != null) {
            // Only freshly created views get layout params. Recycled views keep the ones they
            // already have, and get their animated properties and pivotX reset.
            if (recycled != newView) {
                // if the recycled is different from newView, then genView is a
                // new view
                initNewView(newView);
            } else {
                // A recycled view still carries its exit animation's end values, such as alpha 0
                // and scale 0.5, so they are reset here.
                newView.setAlpha(1f);
                newView.setScaleX(1f);
                newView.setScaleY(1f);
                newView.setTranslationY(0f);
                newView.setPivotX(getWidth() / 2f);
            }
        } else {
            throw new NullPointerException("Get back a null view");
        }

        // With three items, successive calls bind positions 0, 1, 2, 0 and so on.
        mLastVisibleIndex++;
        return newView;
    }

    private void initView() {
        // With no items nothing is added and no animation is prepared.
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }

        if (!hasPreDrawListener) {
            hasPreDrawListener = true;
            getViewTreeObserver().addOnPreDrawListener(animationTask);
            // Forces a draw pass so the pre-draw listener fires once layout has given the view its
            // height.
            invalidate();
        }

    }

    private ObjectAnimator genFirstHalfAnimator() {
        // For height 400: y goes from -300 to 0, pivotY from -100 to 200, scale from 0.5 to 1 and
        // alpha from 0 to 1.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder((Object) null, PropertyValuesHolder.ofFloat("y", startCenterY
                - getHeight() / 2f, 0), PropertyValuesHolder.ofFloat("pivotY", startCenterY, getHeight() / 2f), PropertyValuesHolder.ofFloat("scaleX", startScale, 1), PropertyValuesHolder.ofFloat("scaleY", startScale, 1), PropertyValuesHolder.ofFloat("alpha", 0, 1));
        animator.setDuration(firstHalfDuration);
        animator.setInterpolator(new LinearInterpolator());
        return animator;
    }

    private ObjectAnimator genSecondHalfAnimator() {
        // For height 400: y goes from 0 to 300 and pivotY from 200 to 500, while scale and alpha
        // shrink back to 0.5 and 0.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder((Object) null, PropertyValuesHolder.ofFloat("y", 0, endCenterY
                - getHeight() / 2f), PropertyValuesHolder.ofFloat("pivotY", getHeight() / 2f, endCenterY), PropertyValuesHolder.ofFloat("scaleX", 1, startScale), PropertyValuesHolder.ofFloat("scaleY", 1, startScale), PropertyValuesHolder.ofFloat("alpha", 1, 0));
        animator.setStartDelay(pauseDuration);
        animator.setDuration(secondHalfDuration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {

                // End also fires after cancel, so a cancelled view is removed and recycled as
                // well.
                View target = (View) ((ObjectAnimator) animation).getTarget();
                removeView(target);
                recycledViews.add(target);
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private boolean animated;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Start the next view once this one has moved past the threshold
                if ((Float) animation.getAnimatedValue("y") > (nextCenterY - getHeight() / 2f)) {
                    // Fires the next cycle once per pass. It resets when a reused set replays this
                    // animator from y = 0.
                    if (!animated) {
                        animated = true;
                        oneCycleAnimation();
                    }
                } else {
                    if (animated) {
                        animated = false;
                    }
                }

            }

        });
        return animator;
    }

    private void oneCycleAnimation() {
        AnimatorSet animator = null;
        final View v = genView();
        addView(v);
        // Reuses a finished set when one exists; otherwise it builds a new one.
        if (recycledAnimatorSet.size() == 0) {
            animator = new AnimatorSet();
            ObjectAnimator firstHalf = genFirstHalfAnimator();
            ObjectAnimator secondHalf = genSecondHalfAnimator();
            animator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Put the animation to be reused.
                    recycledAnimatorSet.add((AnimatorSet) animation);
                    // During a stop the iterator removes the set itself, and removing it here too
                    // would change the list mid-iteration.
                    if (!cancelAnim) {
                        activeAnimatorSet.remove(animation);
                    }
                }
            });
            // Entry plays first, then exit; the exit's update listener triggers the next cycle.
            animator.play(firstHalf).before(secondHalf);
        } else {
            animator = recycledAnimatorSet.remove(0);
        }
        // Applies the new view as target to both child animators.
        animator.setTarget(v);
        animator.start();
        activeAnimatorSet.add(animator);
    }

    private void setAdapterInternal(BitmapAdapter bitmapAdapter) {
        // Stops and clears the old cycle first. initView only adds the first view, so startAnim or
        // a size change is still needed to animate.
        stopAnimInternal();
        mAdapter = bitmapAdapter;
        initView();
    }

    private void startAnimInternal() {
        if (mAdapter != null) {
            // Starts the prepared first exit animation if one exists; otherwise it resets and
            // defers the start to the pre-draw task.
            if (pendingFirstAnimator != null) {
                anim();
            } else {
                stopAnimInternal();
                delayAnimation = true;
                initView();
            }
        }
    }

    private void stopAnimInternal() {
        if (mAdapter != null) {
            cancelAnim = true;
            if (activeAnimatorSet.size() > 0) {
                Iterator<Animator> iterator = activeAnimatorSet.iterator();
                Animator anim;
                while (iterator.hasNext()) {
                    anim = iterator.next();
                    anim.cancel();
                    iterator.remove();
                }
            }
            cancelAnim = false;
            // Views removed here are not put into recycledViews.
            removeAllViews();
        }
        pendingFirstAnimator = null;
        delayAnimation = false;
        // The next cycle starts again from adapter position 0.
        mLastVisibleIndex = 0;
    }

    public void startAnim() {
        // Runs directly on the main thread; from any other thread it is posted to the view's queue
        // so view and animator work happens on the UI thread.
        if (Looper.myLooper() == this.getContext().getMainLooper()) {
            startAnimInternal();
        } else {
            this.post(new Runnable() {

                @Override
                public void run() {
                    startAnimInternal();
                }
            });
        }
    }


    public void stopAnim() {
        if (Looper.myLooper() == this.getContext().getMainLooper()) {
            stopAnimInternal();
        } else {
            this.post(new Runnable() {

                @Override
                public void run() {
                    stopAnimInternal();
                }
            });
        }
    }

    public void setAdapter(final BitmapAdapter bitmapAdapter) {
        if (Looper.myLooper() == this.getContext().getMainLooper()) {
            setAdapterInternal(bitmapAdapter);
        } else {
            this.post(new Runnable() {

                @Override
                public void run() {
                    setAdapterInternal(bitmapAdapter);
                }
            });
        }
    }
}
