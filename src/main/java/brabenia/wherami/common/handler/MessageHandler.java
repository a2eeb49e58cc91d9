/*
 * Wraps an Android Handler so callers post and obtain Messages through it, and each delivered
 * Message is passed on to an IHandleMessager callback. Delivery runs on the Looper of the thread
 * that constructs this object, because the inner Handler uses the no-argument constructor.
 */
package brabenia.wherami.common.handler;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 消息处理类，通过MessageHandler在UI线程中执行的消息
 * <p>
 * <p>
 * 消息转发给{@link IHandleMessager}处理
 *
 */
public class MessageHandler {

    /**
     * Created during field initialization, so it binds to the creating thread's Looper; that
     * thread must have one or Handler construction throws.
     */
    private Handler mHandler = new MyHandler(this);

    private IHandleMessager mHandleMessager;

    /**
     * Static nested class holding only a weak reference, so queued messages do not keep the
     * MessageHandler from being collected; once it is collected, arriving messages are dropped.
     */
    public static final class MyHandler extends Handler {

        private WeakReference<MessageHandler> mMessageHandler;

        public MyHandler(MessageHandler handler) {
            mMessageHandler = new WeakReference<MessageHandler>(handler);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mMessageHandler != null) {
                MessageHandler messageHandler = mMessageHandler.get();
                if (messageHandler != null) {
                    messageHandler.handleMessage(msg);
                }
            }
        }

    }

    public MessageHandler(IHandleMessager handleMessager) {
        mHandleMessager = handleMessager;
    }

    /**
     * Called on the Handler's thread; a null callback makes delivery a no-op.
     */
    public void handleMessage(Message msg) {

        if (mHandleMessager != null) {
            mHandleMessager.handlerMessage(msg);
        }
    }

    public boolean sendEmptyMessage(int what) {
        return mHandler.sendEmptyMessage(what);
    }

    public boolean sendEmptyMessageAtTime(int what, long uptimeMillis) {
        return mHandler.sendEmptyMessageAtTime(what, uptimeMillis);
    }

    public boolean sendEmptyMessageDelayed(int what, long delayMillis) {
        return mHandler.sendEmptyMessageDelayed(what, delayMillis);
    }

    public boolean sendMessage(Message msg) {
        return mHandler.sendMessage(msg);
    }

    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        return mHandler.sendMessageAtTime(msg, uptimeMillis);
    }

    public boolean sendMessageDelayed(Message msg, long delayMillis) {
        return mHandler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * Messages obtained here already target mHandler, so calling sendToTarget on them also ends in
     * handleMessage.
     */
    public Message obtainMessage() {
        return mHandler.obtainMessage();
    }

    public Message obtainMessage(int what) {
        return mHandler.obtainMessage(what);
    }

    public Message obtainMessage(int what, Object obj) {
        return mHandler.obtainMessage(what, obj);
    }

    public Message obtainMessage(int what, int arg1, int arg2) {
        return mHandler.obtainMessage(what, arg1, arg2);
    }

    public Message obtainMessage(int what, int arg1, int arg2, Object obj) {
        return mHandler.obtainMessage(what, arg1, arg2, obj);
    }

    public Handler getHandler() {
        return mHandler;
    }
}
