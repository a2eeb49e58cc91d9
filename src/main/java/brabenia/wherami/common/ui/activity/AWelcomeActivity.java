/*
 * Splash-style base screen: when onCreate reaches performLogic, it queues a delayed jump message.
 * When that message arrives, it opens the subclass's target activity and closes itself.
 */
package brabenia.wherami.common.ui.activity;

import android.content.Intent;
import android.os.Message;

import brabenia.wherami.common.R;

public abstract class AWelcomeActivity extends LinearBaseActivity {

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what){
            case MSG_JUMP_ACTIVITY:{
                // A screen left before the delay, by back for example, jumps nowhere.
                if (!isFinishing())
                    jumpActivity();
                break;
            }
        }
    }

    public static final int MSG_JUMP_ACTIVITY= -1;

    /**
     * Runs at the end of BaseActivity.onCreate, so setDelayTime or cancelJump only take effect if
     * called earlier, for example in handleIntent, initViews or initData.
     */
    @Override
    public void performLogic() {
        super.performLogic();
        if (!mIsCancelJump){
            sendMessageDelay(MSG_JUMP_ACTIVITY, mDelayTime);
        }
    }

    private int mDelayTime = 2000;

    protected void setDelayTime(int delayTime) {
        this.mDelayTime = delayTime;
    }

    private boolean mIsCancelJump = false;
    public void cancelJump(){
        mIsCancelJump = true;
    }

    public abstract Class<?> getActivityJumpTo();

    public void jumpActivity() {
        startActivity(new Intent(AWelcomeActivity.this, getActivityJumpTo()));
        // Finishing removes the welcome screen from the back stack, so back from the target does
        // not return here.
        finish();
        overridePendingTransition(R.anim.normal, R.anim.normal);
    }
}
