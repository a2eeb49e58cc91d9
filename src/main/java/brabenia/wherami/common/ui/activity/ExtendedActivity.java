/*
 * Minimal Activity base that gives subclasses a message loop: onCreate wires a MessageHandler to
 * the abstract handleMessage, and the sendMessage variants fill what, arg1, arg2 and obj before
 * queuing a message for it.
 */
package brabenia.wherami.common.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;

import brabenia.wherami.common.handler.IHandleMessager;
import brabenia.wherami.common.handler.MessageHandler;

public abstract class ExtendedActivity extends Activity {

    private MessageHandler mMessageHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, so every send helper throws a NullPointerException if called before
        // super.onCreate has run.
        mMessageHandler = new MessageHandler(new IHandleMessager() {
            @Override
            public void handlerMessage(Message msg) {
                handleMessage(msg);
            }
        });
    }

    protected abstract void handleMessage(Message msg);

    public void sendMessage(int msgWhat) {
        Message msg = mMessageHandler.obtainMessage(msgWhat);
        msg.sendToTarget();
    }
    /**
     * Delay is in milliseconds; the queued message carries only its what code.
     */
    public void sendMessageDelay(int msgWhat,long delay) {
        mMessageHandler.sendEmptyMessageDelayed(msgWhat, delay);
    }
    public void sendMessage(int msgWhat, Object msgObj) {
        Message msg = mMessageHandler.obtainMessage(msgWhat, msgObj);
        msg.sendToTarget();
    }
    public void sendMessage(int msgWhat, int arg1, int arg2) {
        Message msg = mMessageHandler.obtainMessage(msgWhat, arg1, arg2);
        msg.sendToTarget();
    }
    public void sendMessage(int msgWhat, int arg1, int arg2, Object msgObj) {
        Message msg = mMessageHandler.obtainMessage(msgWhat, arg1, arg2, msgObj);
        msg.sendToTarget();
    }
}
