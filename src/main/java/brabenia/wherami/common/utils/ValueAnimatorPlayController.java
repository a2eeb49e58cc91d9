/*
 * Emulates pause and resume for a ValueAnimator by cancelling it and later restarting it, because
 * native pausing is switched off. start() records the wall-clock start time and restores the
 * original delay. A listener moves the state to STARTING when the animator starts, and to PAUSED
 * or STOPPED when it ends, depending on mPausing. pause() saves either the elapsed play time or
 * the unexpired delay, and resume() restarts from that point.
 */
package brabenia.wherami.common.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.annotation.NonNull;
import android.util.Log;

public class ValueAnimatorPlayController {
    private ValueAnimator mAnimator;
    private boolean isSupportedByAndroid;
    private AnimationState mState;
    /**
     * pause() sets this before cancelling, so the end callback records PAUSED instead of STOPPED;
     * resume() clears it, and so does stop() unless the controller is already paused.
     */
    private boolean mPausing;
    private long mStartTime;
    private long originalStartDelay;
    private long resumeStartDelay;
    private long mPreviousPausedTime;

    public ValueAnimatorPlayController(@NonNull ValueAnimator animator) {
        if(animator == null) {
            throw new NullPointerException("Null animator");
        }
        mAnimator = animator;
        originalStartDelay = mAnimator.getStartDelay();

        // native pause/resume is not used; pausing is emulated with cancel and restart
        isSupportedByAndroid = false;
        if(!isSupportedByAndroid) {
            mState = AnimationState.STOPPED;
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if(mPausing) {
                        mState = AnimationState.PAUSED;
                    }
                    else {
                        mState = AnimationState.STOPPED;
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    mState = AnimationState.STARTING;
                }
            });
        }
    }

    public void pause() {
        if(isSupportedByAndroid) {
            Log.e("kc_test", "pause");
            mAnimator.pause();
        }
        else {
            if(mState != AnimationState.STARTING && mState != AnimationState.DELAYING_START)
                return;
            // A play time of zero is taken to mean the start delay had not run out. For example,
            // with a 500 ms delay paused 200 ms after start(), the restart waits the remaining 300
            // ms; otherwise resume() restarts with no delay and seeks to the saved time.
            mPreviousPausedTime = mAnimator.getCurrentPlayTime();
            if(mPreviousPausedTime == 0) {
                resumeStartDelay = originalStartDelay - (System.currentTimeMillis()-mStartTime);
            }
            else {
                resumeStartDelay = 0;
            }
            Log.e("kc_test", resumeStartDelay+"");
            mPausing = true;
            mAnimator.cancel();
        }
    }

    public void resume() {
        if(isSupportedByAndroid) {
            Log.e("kc_test", "resume");
            mAnimator.resume();
        }
        else {
            if(mState != AnimationState.PAUSED)
                return;
            mPausing = false;
            mStartTime = System.currentTimeMillis();
            mAnimator.setStartDelay(resumeStartDelay);
            mAnimator.start();
            // Seeking after start() makes the restarted animator continue from the saved play time
            // rather than from zero.
            if(mPreviousPausedTime != 0) {
                mAnimator.setCurrentPlayTime(mPreviousPausedTime);
            }
        }
    }

    public void start() {
        if(!isSupportedByAndroid) {
            mState = AnimationState.DELAYING_START;
            mStartTime = System.currentTimeMillis();
            mAnimator.setStartDelay(originalStartDelay);
        }
        mAnimator.start();
    }

    public void stop() {
        // When already paused, the animator was cancelled earlier, so the state is set here;
        // otherwise clearing mPausing makes the end callback that cancel() triggers record
        // STOPPED.
        if(mState == AnimationState.PAUSED) {
            mState = AnimationState.STOPPED;
        }
        else {
            mPausing = false;
        }
        mAnimator.cancel();
    }

    public ValueAnimator getAnimator() {
        return mAnimator;
    }

    private enum AnimationState {
        DELAYING_START,
        STARTING,
        STOPPED,
        PAUSED
    }
}
