/*
 * A FrameLayout that cycles views from a BitmapAdapter through a vertical animation. Each view
 * enters at half scale and transparent, grows to full size at rest, pauses, then shrinks and fades
 * while moving down. A second-half animator's update listener starts the next view's first half
 * once its y passes a threshold, so an entering and a leaving view overlap. Animators and views go
 * back into recycle lists from their end callbacks, and activeAnimatorSet tracks what is running.
 * start, pause, resume, stop and setAdapter drive animationState; before the first changed layout,
 * start and reset are queued through startSignal and resetSignal.
 */
package garnenia;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import brabenia.wherami.common.ui.adapter.BitmapAdapter;

public class NewNewImageSwitchView extends FrameLayout {
    /**
     * Scale at both ends of a cycle; startHeight is the view height times this value.
     */
    private static final float START_SCALE = 0.5f;

    /**
     * With a height of 400, nextCenterY is 300, and the next cycle starts when the leaving view's
     * y exceeds 300 - 200 = 100.
     */
    private static final float NEXT_START_PERCENT = 0.75f;
    /**
     * Geometry in pixels relative to this view's top, set in onLayout: startCenterY lies above the
     * top edge and endCenterY below the bottom edge.
     */
    private float startCenterY;
    private float nextCenterY;
    private float endCenterY;
    private float startHeight;

    /**
     * Durations are in milliseconds. One view spends 400 entering, 1000 at rest (the second half's
     * start delay) and 400 leaving.
     */
    private static final long firstHalfDuration = 400;
    private static final long pauseDuration = 1000;
    private static final long secondHalfDuration = 400;

    private DataSetObserver mDataSetObserver;
    private BitmapAdapter mAdapter;
    /**
     * Next adapter position to bind. genAnimationView wraps it modulo the adapter count and then
     * advances it.
     */
    private int mLastVisibleIndex;
    /**
     * Animators that are running, or, while paused, the single animator that resume will start.
     */
    private List<ObjectAnimator> activeAnimatorSet;
    private List<ObjectAnimator> recycledFirstHalfAnimators;
    private List<ObjectAnimator> recycledSecondHalfAnimators;
    private List<View> recycledViews;
    /**
     * View created by reset. It is already at rest, so start gives it only a second-half
     * animation.
     */
    private View firstView;
    /**
     * True only when the adapter has more than one item. stop, pause, resume and start do nothing
     * while it is false.
     */
    private boolean animatable;

    private enum State {
        INIT,
        STARTING,
        PAUSED,
        STOPPED,
    }

    private enum AnimatorType {
        FIRST,
        SECOND,
    }

    private State animationState;
    /**
     * Which half was started most recently. pause uses it to decide what to queue for resume.
     */
    private AnimatorType lastActiveAnimator;

    /**
     * Set by the first layout pass whose bounds changed. Until then start and setAdapter only
     * raise the signals below.
     */
    private boolean laid;
    private boolean resetSignal;
    private boolean startSignal;
    private final int startAlpha = 0;
    private boolean cancellingAnimation;

    public NewNewImageSwitchView(Context context) {
        super(context);
        init();
    }

    public NewNewImageSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Geometry is recomputed only when the bounds change. For a height of 400: startHeight
        // 200, startCenterY -100, endCenterY 500, nextCenterY 300.
        super.onLayout(changed, left, top, right, bottom);
        if (!changed) {
            return;
        }

        int height = bottom - top;
        startHeight = height * START_SCALE;
        startCenterY = -startHeight / 2;
        endCenterY = height + startHeight / 2;
        nextCenterY = height * NEXT_START_PERCENT;

        // Geometry follows every size change, but the queued signals are replayed only once.
        if (laid) {
            return;
        }
        laid = true;

        // reset runs before start so that firstView and animatable exist when start checks them.
        if (resetSignal) {
            resetSignal = false;
            reset();
        }
        if (startSignal) {
            startSignal = false;
            start();
        }
    }

    private void init() {
        // Setup
        mLastVisibleIndex = 0;
        activeAnimatorSet = new ArrayList<>();
        recycledFirstHalfAnimators = new ArrayList<>();
        recycledSecondHalfAnimators = new ArrayList<>();
        recycledViews = new ArrayList<>();
        animationState = State.INIT;

        // Init listener
        mDataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }
        };
    }

    private void initNewAnimationView(View newAnimationView) {
        // Centers horizontal scaling. This runs only for views the adapter creates; reused views
        // keep the pivot they already had.
        newAnimationView.setPivotX(getWidth() / 2f);
    }

    /**
     * Binds the current position into the oldest recycled view, if one exists, and adds the result
     * on top of the other children. The adapter must be set and non-empty, because a count of zero
     * makes the modulo throw ArithmeticException. With a count of 3, an index of 3 wraps to 0.
     */
    private View genAnimationView() {
        int adapterSize = mAdapter.getCount();
        mLastVisibleIndex %= adapterSize;

        View newAnimationView = null;
        if (recycledViews.size() > 0) {
            newAnimationView = recycledViews.remove(0);
        }

        View convertView = mAdapter.getView(mLastVisibleIndex, newAnimationView, null);
        if (convertView == null) {
            throw new NullPointerException("Get back a null view");
        }

        // Identity check: a view other than the recycled one is newly created and still needs its
        // pivot.
        if (newAnimationView != convertView) {
            // This is a new born view
            initNewAnimationView(convertView);
        }

        addView(convertView);
        mLastVisibleIndex++;
        return convertView;
    }

    private ObjectAnimator genFirstHalfAnimator() {
        // Built with no target and retargeted on every use. The end values are read from getHeight
        // and onLayout's fields when the animator is created, so recycled animators keep those
        // values after a resize.
        ObjectAnimator firstHalfAnimator =
                ObjectAnimator.ofPropertyValuesHolder(
                        (Object) null,
                        PropertyValuesHolder.ofFloat("y", startCenterY - getHeight() / 2f, 0f),
                        PropertyValuesHolder.ofFloat("pivotY", startCenterY, getHeight() / 2f),
                        PropertyValuesHolder.ofFloat("scaleX", START_SCALE, 1f),
                        PropertyValuesHolder.ofFloat("scaleY", START_SCALE, 1f),
                        PropertyValuesHolder.ofFloat("alpha", 0f, 1f)
                );

        firstHalfAnimator.setDuration(firstHalfDuration);
        // Linear timing keeps the progress of y proportional to time, which the threshold in
        // preparePlayNext relies on.
        firstHalfAnimator.setInterpolator(new LinearInterpolator());

        return firstHalfAnimator;
    }

    private ObjectAnimator genSecondHalfAnimator() {
        ObjectAnimator secondHalfAnimator =
                ObjectAnimator.ofPropertyValuesHolder(
                        (Object) null,
                        PropertyValuesHolder.ofFloat("y", 0f, endCenterY - getHeight() / 2f),
                        PropertyValuesHolder.ofFloat("pivotY", getHeight() / 2f, endCenterY),
                        PropertyValuesHolder.ofFloat("scaleX", 1f, START_SCALE),
                        PropertyValuesHolder.ofFloat("scaleY", 1f, START_SCALE),
                        PropertyValuesHolder.ofFloat("alpha", 1f, 0f)
                );

        // The start delay creates the pause at full size. It applies on every start, including the
        // restart done by resume.
        secondHalfAnimator.setStartDelay(pauseDuration);
        secondHalfAnimator.setDuration(secondHalfDuration);
        secondHalfAnimator.setInterpolator(new LinearInterpolator());

        return secondHalfAnimator;

    }

    /**
     * Attaches listeners to a newly built second-half animator. Recycled animators keep these
     * listeners, so this must run only once per instance.
     */
    private void preparePlayNext(final ObjectAnimator secondHalfAnimator) {
        secondHalfAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // pause cancels animators, which fires onAnimationEnd, and pause updates the set
                // itself.
                if (animationState == State.PAUSED) {
                    return;
                }

                // stop cancels while iterating over activeAnimatorSet. Removing from that list
                // here would break the iteration, so stop clears the list afterwards instead.
                if (animationState != State.STOPPED) {
                    for (Iterator<ObjectAnimator> iterator = activeAnimatorSet.iterator(); iterator.hasNext(); ) {
                        if (iterator.next() == animation) {
                            iterator.remove();
                        }
                    }
                }

                // Even when stopped, the leaving view is detached and pooled for genAnimationView.
                recycledSecondHalfAnimators.add(secondHalfAnimator);
                View view = (View)((ObjectAnimator) animation).getTarget();
                removeView(view);
                recycledViews.add(view);
            }
        });
        secondHalfAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Lives with the animator instance across reuses. It is cleared when a new run reports
            // y below the threshold, so each pass starts exactly one next cycle.
            private boolean animated = false;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (animationState == State.PAUSED) {
                    return;
                }

                float currentY = (float)animation.getAnimatedValue("y");
                if (currentY > nextCenterY - getHeight() / 2f) {
                    if (!animated) {
                        animated = true;
                        // The next view begins entering while this one is still leaving.
                        playOneCycleAnimation();
                    }
                } else {
                    animated = false;
                }
            }
        });
    }

    /**
     * Reuses the oldest recycled first-half animator or builds one. The chaining listener is
     * attached only when an animator is built. The animator is then pointed at a newly bound
     * adapter view and started.
     */
    private void playOneCycleAnimation() {
        ObjectAnimator firstHalfAnimator;
        if (recycledFirstHalfAnimators.size() == 0) {
            firstHalfAnimator = genFirstHalfAnimator();
            final ObjectAnimator finalFirstHalfAnimator = firstHalfAnimator;
            firstHalfAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // As in the second-half listener, pause handles the set and the chaining
                    // itself.
                    if (animationState == State.PAUSED) {
                        return;
                    }

                    // Remove this animator from active set
                    // If the animator is canceled, then this part do no need happen.
                    if (animationState != State.STOPPED) {
                        for (Iterator<ObjectAnimator> iterator = activeAnimatorSet.iterator(); iterator.hasNext(); ) {
                            if (iterator.next() == animation) {
                                iterator.remove();
                            }
                        }
                    }
                    recycledFirstHalfAnimators.add(finalFirstHalfAnimator);

                    // If the animator is canceled, then prevent connected animator from start.
                    if (animationState != State.STOPPED) {
                        // The same view continues into its second half, so a view keeps its
                        // position in the stack for the whole cycle.
                        View view = (View)((ObjectAnimator) animation).getTarget();

                        // Start next animator and initialize next animator's target
                        ObjectAnimator secondHalfAnimator;
                        if (recycledSecondHalfAnimators.size() == 0) {
                            secondHalfAnimator = genSecondHalfAnimator();
                            preparePlayNext(secondHalfAnimator);
                        } else {
                            // A recycled animator reused here is taken out of the recycled list.
                            secondHalfAnimator = recycledSecondHalfAnimators.remove(0);
                        }

                        secondHalfAnimator.setTarget(view);
                        activeAnimatorSet.add(secondHalfAnimator);
                        secondHalfAnimator.start();
                        // Records the half that started last, so pause knows this view reached its
                        // rest state.
                        lastActiveAnimator = AnimatorType.SECOND;
                    }
                }
            });
        } else {
            // A recycled first-half animator already carries its chaining listener.
            firstHalfAnimator = recycledFirstHalfAnimators.remove(0);
        }

        View view = genAnimationView();

        // Setup animator
        firstHalfAnimator.setTarget(view);
        activeAnimatorSet.add(firstHalfAnimator);
        firstHalfAnimator.start();
        lastActiveAnimator = AnimatorType.FIRST;
    }

    public void stop() {
        if (!animatable) {
            return;
        }

        if (animationState != State.STARTING &&
                animationState != State.PAUSED) {
            return;
        }

        // The state is set before cancelling so that the end listeners skip set removal and do not
        // chain into the next half.
        animationState = State.STOPPED;

        // Cancel all running animator
        if (activeAnimatorSet.size() > 0) {
            for (ObjectAnimator animator : activeAnimatorSet) {
                animator.cancel();
            }
            activeAnimatorSet.clear();
        }
    }

    public void pause() {
        if (!animatable) {
            return;
        }


        // Pausing needs a running cycle with at least one animator.
        if (animationState != State.STARTING) {
            return;
        }
        if (activeAnimatorSet.size() <= 0) {
            return;
        }
        // Set before any cancel so that the end listeners return early.
        animationState = State.PAUSED;

        // Keep the last active animator, cancel the others directly.
        if (activeAnimatorSet.size() > 0) {
            ObjectAnimator lastAnimator = null;

            // Each animator except the last one in the list is cancelled, and its view is detached
            // and pooled. Every entry is removed from the set, leaving lastAnimator as the most
            // recently added animator.
            for (Iterator<ObjectAnimator> iterator = activeAnimatorSet.iterator(); iterator.hasNext(); ) {
                if (lastAnimator != null) {
                    lastAnimator.cancel();
                    View view = (View) lastAnimator.getTarget();
                    removeView(view);
                    recycledViews.add(view);
                }
                lastAnimator = iterator.next();
                iterator.remove();
            }

            // Cancel still running animator
            lastAnimator.cancel();

            // Preparing next animator
            View view = (View)lastAnimator.getTarget();
            // FIRST means the kept view was entering. A second-half animator is queued for it, so
            // resume shows it at rest and then moves it out after the delay. For SECOND, the same
            // animator is queued and restarts from its start values.
            switch (lastActiveAnimator) {
                case FIRST: {
                    ObjectAnimator nextAnimator;
                    if (recycledSecondHalfAnimators.size() == 0) {
                        nextAnimator = genSecondHalfAnimator();
                        preparePlayNext(nextAnimator);
                    } else {
                        nextAnimator = recycledSecondHalfAnimators.remove(0);
                    }

                    nextAnimator.setTarget(view);
                    activeAnimatorSet.add(nextAnimator);
                    break;
                }

                case SECOND: {
                    activeAnimatorSet.add(lastAnimator);
                    break;
                }
            }
        }
    }

    public void resume() {
        if (!animatable) {
            return;
        }

        if (animationState != State.PAUSED) {
            return;
        }

        if (activeAnimatorSet.size() > 0) {
            // Restarts the single queued animator from its beginning, including its 1000 ms delay.
            activeAnimatorSet.get(0).start();
        }
        animationState = State.STARTING;
    }

    private void reset() {
        // Stop all running animator
        // Clean up views
        switch (animationState) {
            case STARTING:
            case PAUSED:
                stop();
            case STOPPED:
                activeAnimatorSet.clear();
                recycledFirstHalfAnimators.clear();
                recycledSecondHalfAnimators.clear();
                recycledViews.clear();
            default:
                break;
        }
        // Removes every child, including firstView, before rebuilding from position 0.
        removeAllViews();

        // Reset index for next animation view
        mLastVisibleIndex = 0;

        // Prepare first view
        final int adapterSize = mAdapter != null ? mAdapter.getCount() : 0;
        if (mAdapter != null && adapterSize > 0) {
            // Binds position 0, which leaves mLastVisibleIndex at 1 for the next cycle.
            firstView = genAnimationView();
        }

        // With zero or one item the view shows at most a static firstView.
        if (adapterSize > 1) {
            animatable = true;
        } else {
            animatable = false;
        }

        animationState = State.INIT;
    }

    public void start() {
        if (!laid) {
            startSignal = true;
            return;
        }

        if (!animatable) {
            return;
        }

        // Calling start again while running, paused or stopped restarts from position 0. From INIT
        // it uses the firstView that reset already prepared.
        if (animationState == State.PAUSED ||
                animationState == State.STARTING ||
                animationState == State.STOPPED) {
            reset();
        }
        animationState = State.STARTING;

        // The cycle begins with firstView leaving. Its update listener launches the first
        // playOneCycleAnimation.
        ObjectAnimator secondHalfAnimator = genSecondHalfAnimator();
        secondHalfAnimator.setTarget(firstView);
        preparePlayNext(secondHalfAnimator);
        activeAnimatorSet.add(secondHalfAnimator);
        secondHalfAnimator.start();
        lastActiveAnimator = AnimatorType.SECOND;
    }

    public void setAdapter(BitmapAdapter adapter) {
        // Detaches from the old adapter and halts its cycle before switching.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
            stop();
        }

        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }

        // reset reads mAdapter and creates views, so before the first layout it is queued for
        // onLayout.
        if (laid) {
            reset();
        } else {
            resetSignal = true;
        }
    }
}
