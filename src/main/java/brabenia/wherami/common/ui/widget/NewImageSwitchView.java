/*
 * Cycles the images of a BitmapAdapter through a vertical carousel. Each image grows and fades in
 * from above to the center, holds there, then shrinks and fades out downward, and the next image
 * starts entering while the previous one is leaving. The public start, pause, resume, stop and
 * setAdapter calls run the work on the main thread, or post it there. Attach and visibility
 * changes arrive through stateChange, and a request made while the view is not visible is stored
 * in signal and replayed when the view becomes visible again. Animator controllers and child views
 * are pooled and reused, and activeAnimatorSet lists the running controllers so that pause, resume
 * and stop reach every one of them.
 */
package brabenia.wherami.common.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import brabenia.wherami.common.ui.adapter.BitmapAdapter;
import brabenia.wherami.common.utils.ValueAnimatorPlayController;
import brabenia.wherami.common.utils.ViewVisibilityChangeListener;

public class NewImageSwitchView extends FrameLayout implements ViewVisibilityChangeListener.OnVisibilityChangeListener {
    /**
     * Entry takes 400 ms; the exit animator waits pauseDuration (1000 ms) as its start delay, then
     * leaves in secondHalfDuration (400 ms).
     */
    private static final long firstHalfDuration = 400l;
    private static final long pauseDuration = 1000l;
    private static final long secondHalfDuration = 400l;
    /**
     * Scale an image has when it enters and when it leaves, so images grow from half size and
     * shrink back to half size.
     */
    private static final float startScale = 0.5f;
    /**
     * Controllers that have been started and not yet ended or stopped. End listeners remove their
     * own controller, and stopAnimationInternal clears the whole list.
     */
    private List<ValueAnimatorPlayController> activeAnimatorSet;
    /**
     * True only when the adapter has more than one item; every internal pause, resume, stop and
     * restart returns at once while it is false.
     */
    private boolean animatable;
    private State animationState;
    private boolean cancellingAnimation;
    /**
     * Vertical geometry set by the layout listener in init; the animators read these values when
     * they are created.
     */
    private float endCenterY;
    private View firstView;
    private BitmapAdapter mAdapter;
    /**
     * Adapter position of the next view genView will add; genView wraps it with modulo.
     */
    private int mLastVisibleIndex;
    private float nextCenterY;
    private List<ValueAnimatorPlayController> recycledFirstHalfAnimators;
    private List<ValueAnimatorPlayController> recycledSecondHalfAnimators;
    private List<View> recycledViews;
    /**
     * Action requested while not visible, replayed by stateChange on ADDED_VISIBLE.
     */
    private Signal signal;
    private float startCenterY;
    private float startHeight;
    /**
     * Alpha at both ends of the carousel, so images fade in from fully transparent and fade out to
     * it.
     */
    private final int startAlpha = 0;
    private boolean visible;

    public NewImageSwitchView(Context context) {
        super(context);
        init();
    }

    public NewImageSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        signal = Signal.NONE;
        mLastVisibleIndex = 0;
        activeAnimatorSet = new ArrayList<>();
        recycledFirstHalfAnimators = new ArrayList<>();
        recycledSecondHalfAnimators = new ArrayList<>();
        recycledViews = new ArrayList<>();

        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Geometry is recomputed only when the size actually changes. For a height of 400:
                // startHeight 200, startCenterY -100, endCenterY 500, nextCenterY 300.
                if (getWidth() != oldRight - oldLeft || getHeight() != oldBottom - oldTop) {
                    Log.e("ImageSwitchView", "New Width: " + getWidth() + " Old Width: " + (oldRight - oldLeft)
                            + " New Height: " + getHeight() + " Old Height " + (oldBottom - oldTop));
                    startHeight = 0.5f * (float) getHeight();
                    startCenterY = -startHeight / 2f;
                    endCenterY = (float) getHeight() + startHeight / 2f;
                    nextCenterY = (float) getHeight() * 0.75f;
                }
            }
        });

        // The listener reports attach and visibility transitions back to stateChange.
        addOnAttachStateChangeListener(new ViewVisibilityChangeListener(this));
    }

    /**
     * Lifecycle of the carousel; INITED means a first view exists but nothing has been played yet.
     */
    private enum State {
        INITED,
        STARTED,
        PAUSED,
        STOPPED
    }

    /**
     * Pending request to apply on the next ADDED_VISIBLE; NONE means nothing is queued.
     */
    private enum Signal {
        START,
        PAUSE,
        RESUME,
        STOP,
        NONE
    }

    @Override
    public void stateChange(ViewVisibilityChangeListener.VisibleState oldState, ViewVisibilityChangeListener.VisibleState newState) {
        // visible is updated before the animatable check, so visibility is tracked even while
        // there is nothing to animate.
        switch (newState) {
            case ADDED_VISIBLE:
                visible = true;
                break;
            default:
                visible = false;
                break;
        }

        if (!animatable) {
            return;
        }

        switch (newState) {
            case ADDED_VISIBLE:
                // Replays the request saved while hidden; each handler below checks visible, which
                // is now true.
                switch (signal) {
                    case START:
                        restartAnimationInternal();
                        break;
                    case PAUSE:
                        pauseAllAnimators();
                        break;
                    case RESUME:
                        resumeAllAnimators();
                        break;
                    case STOP:
                        stopAnimationInternal();
                        break;
                    default:
                        break;
                }
                return;
            // visible is forced true for the call, so pauseAllAnimators really pauses instead of
            // only recording PAUSE. RESUME is then queued so the carousel continues once it is
            // shown again.
            case ADDED_INVISIBLE:
                if (animationState == State.STARTED) {
                    visible = true;
                    pauseAllAnimators();
                    visible = false;
                    signal = Signal.RESUME;
                }
                break;
            // When the view is gone or detached, a running or paused carousel is stopped outright
            // and START is queued, so it restarts from the first image on return.
            case ADDED_GONE:
                if (animationState == State.STARTED || animationState == State.PAUSED) {
                    visible = true;
                    stopAnimationInternal();
                    visible = false;
                    signal = Signal.START;
                }
                break;
            case REMOVED:
                if (animationState == State.STARTED || animationState == State.PAUSED) {
                    visible = true;
                    stopAnimationInternal();
                    visible = false;
                    signal = Signal.START;
                }
                break;
            default:
                break;
        }
    }

    private void initNewView(View child) {
        // Centers horizontal scaling. Only views the adapter created fresh reach this; reused
        // views keep the pivot they were given earlier.
        child.setPivotX((float) getWidth() / 2f);
    }

    private View genView() {
        // Requires a non-null adapter with at least one item. With a count of 3, index 3 wraps to
        // 0.
        mLastVisibleIndex = mLastVisibleIndex % mAdapter.getCount();
        // The oldest recycled view is offered to the adapter as the view to reuse.
        final View preView = recycledViews.size() > 0 ? recycledViews.remove(0)
                : null;
        final View child = mAdapter.getView(mLastVisibleIndex, preView, null);

        if (child == null) {
            throw new NullPointerException("Get back a null view");
        }

        if (preView != child) {
            initNewView(child);
        }

        // The view is added as a child before the index moves on, so the next call fetches the
        // following position.
        addView(child);
        ++mLastVisibleIndex;
        return child;
    }

    private ObjectAnimator genFirstHalfAnimator() {
        // The target is left null and set later with setTarget. For a height of 400, y runs from
        // -300 to 0 and pivotY from -100 to 200, so the image slides in from above the view while
        // growing to full size.
        PropertyValuesHolder holder1 = PropertyValuesHolder.ofFloat("y", startCenterY - (float) getHeight() / 2f, 0);
        PropertyValuesHolder holder2 = PropertyValuesHolder.ofFloat("pivotY", startCenterY, (float) getHeight() / 2f);
        PropertyValuesHolder holder3 = PropertyValuesHolder.ofFloat("scaleX", startScale, 1);
        PropertyValuesHolder holder4 = PropertyValuesHolder.ofFloat("scaleY", startScale, 1);
        PropertyValuesHolder holder5 = PropertyValuesHolder.ofFloat("alpha", startAlpha, 1);

        ObjectAnimator firstHalfAnimatior = ObjectAnimator.ofPropertyValuesHolder((Object) null, holder1, holder2, holder3, holder4, holder5);
        firstHalfAnimatior.setDuration(firstHalfDuration);
        firstHalfAnimatior.setInterpolator(new LinearInterpolator());

        return firstHalfAnimatior;
    }

    private ObjectAnimator genSecondHalfAnimator() {
        // For a height of 400, y runs from 0 to 300 and pivotY from 200 to 500, moving the image
        // down and out while it shrinks. The start delay provides the hold at the center.
        PropertyValuesHolder holder1 = PropertyValuesHolder.ofFloat("y", 0, endCenterY - (float) getHeight() / 2f);
        PropertyValuesHolder holder2 = PropertyValuesHolder.ofFloat("pivotY", (float) getHeight() / 2f, endCenterY);
        PropertyValuesHolder holder3 = PropertyValuesHolder.ofFloat("scaleX", 1, startScale);
        PropertyValuesHolder holder4 = PropertyValuesHolder.ofFloat("scaleY", 1, startScale);
        PropertyValuesHolder holder5 = PropertyValuesHolder.ofFloat("alpha", 1, startAlpha);

        ObjectAnimator secondHalfAnimator = ObjectAnimator.ofPropertyValuesHolder((Object) null, holder1, holder2, holder3, holder4, holder5);
        secondHalfAnimator.setStartDelay(pauseDuration);
        secondHalfAnimator.setDuration(secondHalfDuration);
        secondHalfAnimator.setInterpolator(new LinearInterpolator());

        return secondHalfAnimator;
    }

    /**
     * Attaches the end and update listeners to a new second-half controller. This is done once at
     * creation, and pooled controllers keep their listeners when reused.
     */
    private void preparePlayNext(final ValueAnimatorPlayController secondHalfAnimatorController) {
        ValueAnimator secondHalfAnimator = secondHalfAnimatorController.getAnimator();
        secondHalfAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // An end reported while paused is ignored, so the view and its controller stay in
                // place.
                if (animationState == State.PAUSED) {
                    return;
                }

                // After a stop the list has already been cleared, so the entry is removed only in
                // the other states.
                if (animationState != State.STOPPED) {
                    Iterator<ValueAnimatorPlayController> iter = activeAnimatorSet.iterator();
                    while (iter.hasNext()) {
                        ValueAnimatorPlayController controller = iter.next();
                        if (controller.getAnimator() == animator) {
                            iter.remove();
                        }
                    }
                }

                // The finished controller and its view go back to the pools; the view leaves the
                // layout before genView can hand it out again.
                recycledSecondHalfAnimators.add(secondHalfAnimatorController);
                View theView = (View) ((ObjectAnimator) animator).getTarget();
                removeView(theView);
                recycledViews.add(theView);
            }
        });

        secondHalfAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Per-controller flag that lets each exit pass trigger only one new cycle. It resets
            // once y is back under the threshold when the reused animator starts again from 0.
            boolean animated;

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (animationState == State.PAUSED) {
                    return;
                }

                float y = (float) valueAnimator.getAnimatedValue("y");

                // Start the next image once the leaving one passes nextCenterY
                if (y > nextCenterY - (float) getHeight() / 2f) {
                    // For a height of 400 the threshold is y > 100. With y rising linearly from 0
                    // to 300, the next image starts about 133 ms into the 400 ms exit.
                    if (!animated) {
                        animated = true;
                        playOneCycleAnimation();
                    }
                } else if (animated) {
                    animated = false;
                }
            }
        });

    }

    /**
     * Takes a first-half controller from the pool, or builds one together with its end listener,
     * aims it at a freshly generated view and starts it.
     */
    private void playOneCycleAnimation() {
        ValueAnimatorPlayController firstHalfAnimatorController;

        if (recycledFirstHalfAnimators.size() == 0) {
            ObjectAnimator firstHalfAnimator = genFirstHalfAnimator();
            firstHalfAnimatorController = new ValueAnimatorPlayController(firstHalfAnimator);
            activeAnimatorSet.add(firstHalfAnimatorController);

            firstHalfAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    // A paused end is ignored, as in the second-half listener.
                    if (animationState == State.PAUSED) {
                        return;
                    }

                    if (animationState != State.STOPPED) {
                        Iterator<ValueAnimatorPlayController> iter = activeAnimatorSet.iterator();
                        while (iter.hasNext()) {
                            ValueAnimatorPlayController controller = iter.next();
                            if (controller.getAnimator() == animator) {
                                iter.remove();
                            }
                        }
                    }

                    // The controller is pooled before a stop check, so it is recycled even when
                    // the carousel has stopped.
                    recycledFirstHalfAnimators.add(firstHalfAnimatorController);

                    // The second half runs on the same view that just entered, reusing a pooled
                    // exit controller or creating one wired through preparePlayNext.
                    if (animationState != State.STOPPED) {
                        ValueAnimatorPlayController secondHalfAnimatorController;
                        View theView = (View) ((ObjectAnimator) animator).getTarget();

                        if (recycledSecondHalfAnimators.size() == 0) {
                            secondHalfAnimatorController = new ValueAnimatorPlayController(genSecondHalfAnimator());
                            preparePlayNext(secondHalfAnimatorController);
                        } else {
                            secondHalfAnimatorController = recycledSecondHalfAnimators.remove(0);
                        }

                        secondHalfAnimatorController.getAnimator().setTarget(theView);
                        activeAnimatorSet.add(secondHalfAnimatorController);
                        secondHalfAnimatorController.start();
                    }
                }
            });
        } else {
            firstHalfAnimatorController = recycledFirstHalfAnimators.remove(0);
        }

        // Each cycle pulls the next adapter view, which becomes the target of the entry animator.
        View newView = genView();
        firstHalfAnimatorController.getAnimator().setTarget(newView);
        activeAnimatorSet.add(firstHalfAnimatorController);

        firstHalfAnimatorController.start();
    }

    private void stopAnimationInternal() {
        if (!animatable) {
            return;
        }

        // When hidden, only STOP is recorded; the controllers are stopped when stateChange replays
        // it. Calling it again after a stop does nothing.
        if (visible) {
            if (animationState != State.STOPPED) {
                Log.e("ttt", "stopped");
                animationState = State.STOPPED;
                if (activeAnimatorSet.size() > 0) {
                    for (ValueAnimatorPlayController controller : activeAnimatorSet) {
                        controller.stop();
                    }
                    activeAnimatorSet.clear();
                }
            }
        } else {
            signal = Signal.STOP;
        }
    }

    private void pauseAllAnimators() {
        if (!animatable) {
            return;
        }

        if (visible) {
            // Pausing happens only from STARTED and only when some controller is active; otherwise
            // the state stays unchanged.
            if (animationState == State.STARTED) {
                Log.e("ttt", "paused");
                if (activeAnimatorSet.size() > 0) {
                    animationState = State.PAUSED;
                    for (ValueAnimatorPlayController controller : activeAnimatorSet) {
                        controller.pause();
                    }
                }
            }
        } else {
            signal = Signal.PAUSE;
        }
    }

    private void resumeAllAnimators() {
        if (!animatable) {
            return;
        }

        if (visible) {
            // The state returns to STARTED even when no controller was active.
            if (animationState == State.PAUSED) {
                Log.e("ttt", "resumed");
                if (activeAnimatorSet.size() > 0) {
                    for (ValueAnimatorPlayController controller : activeAnimatorSet) {
                        controller.resume();
                    }
                }
                animationState = State.STARTED;
            }
        } else {
            signal = Signal.RESUME;
        }
    }

    private void initAnimation() {
        // Stops any running carousel, then rebuilds from position 0 with one static first view and
        // no animation attached.
        if (animationState == State.STARTED
                || animationState == State.PAUSED) {
            stopAnimationInternal();
        }
        removeAllViews();
        mLastVisibleIndex = 0;

        // With no adapter, or an empty one, no first view is created and firstView keeps its old
        // value.
        if (mAdapter != null && mAdapter.getCount() > 0) {
            firstView = genView();
        }
    }

    private void restartAnimationInternal() {
        if (!animatable) {
            return;
        }

        Log.e("ttt", "start");
        // INITED is skipped because setAdapterInternal has just built the first view.
        if (animationState != State.INITED) {
            initAnimation();
        }

        if (visible) {
            startAnimationInternal();
        } else {
            signal = Signal.START;
        }
    }

    private void startAnimationInternal() {
        // Playback begins with the exit of firstView: after the hold its update listener triggers
        // the first entry, and each following exit triggers the next one.
        ObjectAnimator secondHalfAnimator = genSecondHalfAnimator();
        secondHalfAnimator.setTarget(firstView);
        ValueAnimatorPlayController secondHalfAnimatorController = new ValueAnimatorPlayController(secondHalfAnimator);
        preparePlayNext(secondHalfAnimatorController);

        activeAnimatorSet.add(secondHalfAnimatorController);
        secondHalfAnimatorController.start();
        animationState = State.STARTED;
    }

    private void setAdapterInternal(BitmapAdapter adapter) {
        // initAnimation runs before animatable is updated, so any stop inside it uses the previous
        // adapter's flag.
        mAdapter = adapter;
        initAnimation();

        // A single image is shown statically; two or more make the carousel animatable and mark it
        // INITED.
        if (mAdapter != null && mAdapter.getCount() > 1) {
            animatable = true;
            animationState = State.INITED;
        } else {
            animatable = false;
        }
    }

    public void startAnimation() {
        // Work runs directly on the main thread; from any other thread it is posted to this view's
        // message queue.
        if (Looper.myLooper() == getContext().getMainLooper()) {
            restartAnimationInternal();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    restartAnimationInternal();
                }
            });
        }
    }

    public void resumeAnimation() {
        // Same threading rule as startAnimation.
        if (Looper.myLooper() == getContext().getMainLooper()) {
            resumeAllAnimators();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    resumeAllAnimators();
                }
            });
        }
    }

    public void pauseAnimation() {
        // Same threading rule as startAnimation.
        if (Looper.myLooper() == getContext().getMainLooper()) {
            pauseAllAnimators();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    pauseAllAnimators();
                }
            });
        }
    }

    public void stopAnimation() {
        // Same threading rule as startAnimation.
        if (Looper.myLooper() == getContext().getMainLooper()) {
            stopAnimationInternal();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    stopAnimationInternal();
                }
            });
        }
    }

    public void setAdapter(final BitmapAdapter adapter) {
        // The adapter is captured as final so the posted Runnable can apply it later on the main
        // thread.
        if (Looper.myLooper() == getContext().getMainLooper()) {
            setAdapterInternal(adapter);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    setAdapterInternal(adapter);
                }
            });
        }
    }
}
