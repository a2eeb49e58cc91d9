package brabenia.wherami.common.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import brabenia.wherami.common.application.BaseApplication;
import brabenia.wherami.common.exception.MyException;
import brabenia.wherami.common.handler.IHandleMessager;
import brabenia.wherami.common.handler.MessageHandler;
import brabenia.wherami.common.ui.widget.base.CustomProgressDialog;
import brabenia.wherami.common.ui.widget.base.TransparentToast;
import brabenia.wherami.dataapi.language.LanguageController;

/**
 * Base for activities built in a fixed order in onCreate: handleIntent, then the toast, progress
 * dialog and both message handlers, then initContentView, initData and performLogic.
 */
public abstract class BaseActivity extends Activity {

    /**
     * handler message
     */
    private static final int INNER_MSG_SHOW_TOAST = 0;
    private TransparentToast mToast;
    private MessageHandler mInnerJobHandler;
    private CustomProgressDialog mProgressDialog;
    /**
     * whether the activity is currently paused
     */
    protected boolean paused;

    private Context mContext;
    private MessageHandler mMessageHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paused = false;
        mContext = this;
        // handleIntent runs before the toast, progress dialog and handlers exist. Sending messages
        // or showing a toast or progress from it hits a null field.
        handleIntent(getIntent());
        mToast= new TransparentToast(mContext);
        mProgressDialog = new CustomProgressDialog(mContext);
        mMessageHandler = new MessageHandler(new IHandleMessager() {
            @Override
            public void handlerMessage(Message msg) {
                handleMessage(msg);
            }
        });
        // This is a separate handler from the subclass one. Internal toast messages never reach
        // handleMessage, so subclasses may use any what value, including 0.
        mInnerJobHandler = new MessageHandler(new IHandleMessager() {
            @Override
            public void handlerMessage(Message msg) {
                handleException(msg);
            }
        });
        // When initContentView returns null, no content view is set. initContentView may already
        // send messages, because both handlers exist by now.
        View contentView= initContentView();
        if(contentView!=null){
            setContentView(contentView);
        }
        // initData always runs before performLogic, and both run after the content view is set.
        initData();
        performLogic();
    }

    /**
     * Every INNER_MSG_SHOW_TOAST message dismisses the progress dialog. Only a String or
     * MyException obj also shows a toast; any other obj, including null, shows nothing.
     */
    protected void handleException(Message msg) {
        switch (msg.what) {
            case INNER_MSG_SHOW_TOAST: {
                dismissProgress();
                if(msg.obj instanceof String)
                    showToast((String) msg.obj);
                else if(msg.obj instanceof MyException)
                    showToast(((MyException) msg.obj).getMessage());
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * handle Message
     *
     * @param msg the Message that need to handle
     */
    protected abstract void handleMessage(Message msg);

    /**
     * get this Activity's context
     *
     * @return Context
     */
    public Context getContext(){
        return mContext;
    }

    /**
     * send a message directly to the message loop
     * @param msgWhat the msg.what
     */
    public void sendMessage(int msgWhat) {
        mMessageHandler.obtainMessage(msgWhat).sendToTarget();
    }

    /**
     * send a message delay to the message message loop
     * @param msgWhat the msg.what
     * @param delay the delay in milliseconds
     */
    public void sendMessageDelay(int msgWhat, long delay) {
        mMessageHandler.sendEmptyMessageDelayed(msgWhat,delay);
    }

    /**
     * send a message to message loop with a message.obj
     * @param msgWhat the msg.what
     * @param msgObj the msg.obj
     */
    public void sendMessage(int msgWhat, Object msgObj){
        mMessageHandler.obtainMessage(msgWhat,msgObj).sendToTarget();
    }

    /**
     * send a message to message loop with a message.arg1,message.arg2
     * @param msgWhat  the msg.what
     * @param arg1 the msg.arg1
     * @param arg2 the msg.arg2
     */
    public void sendMessage(int msgWhat, int arg1,int arg2){
        mMessageHandler.obtainMessage(msgWhat,arg1,arg2).sendToTarget();
    }

    /**
     * send a messge to message with message.obj, message.arg1, message.arg2
     * @param msgWhat  the msg.what
     * @param arg1 the msg.arg1
     * @param arg2 the msg.arg2
     * @param msgObj the msg.obj
     */
    public void sendMessage(int msgWhat, int arg1,int arg2,Object msgObj){
        mMessageHandler.obtainMessage(msgWhat,arg1,arg2,msgObj).sendToTarget();
    }


    /**
     * handle Intent
     *
     * @param intent the Intent must be handled by this activity
     */
    public abstract void handleIntent(Intent intent);

    /**
     * init View {@link View}
     *
     * @return View
     */
    protected abstract View initContentView();


    /**
     * init data before perform logic
     */
    public abstract void initData();


    /**
     * perform business before show view
     */
    public void performLogic() {

    }

    /**
     * get string by key
     * @param key the key you want to set
     * @return
     */
    public String getString(String key){
        // This overloads Activity.getString(int). A String key is looked up through
        // LanguageController rather than the app resources.
        return LanguageController.getString(key);
    }

    /**
     * you need this method when set text with language json
     * @param key
     * @return
     */
    public String parseLanJson(String key){
        return LanguageController.parseLanJson(key);
    }

    /**
     * get BaseApplication
     *
     * @return BaseApplication
     */
    public BaseApplication getBaseApplication() {
        return (BaseApplication) getApplication();
    }

    /**
     * inflate a View By View resource id
     *
     * @param resId the resource id of View you will be inflated
     * @return View
     */
    public View inflateView(int resId) {
        LayoutInflater layoutInflater = getLayoutInflater();
        // Without a root, the layout params declared on the inflated XML root are dropped.
        return layoutInflater.inflate(resId, null);
    }

    /**
     * inflate a View by View resource id, using root only to generate the LayoutParams of the view;
     * the view is not attached to root.
     *
     * @param resId the layout view resource id
     * @param root  the root view whose LayoutParams type is used
     * @return View
     */
    public View inflateView(int resId, ViewGroup root) {
        LayoutInflater layoutInflater = getLayoutInflater();
        return layoutInflater.inflate(resId, root, false);
    }

    /**
     * show a toast message
     * @param toastMessage the message you want to show for toast..
     */
    public void showToast(String toastMessage) {
        mToast.showText(toastMessage);
    }

    /**
     * show toast in uithread for this message will be sent to the inner message loop
     * @param errorMsg the String you want to show for toast
     */
    public void showToastInUIThread(String errorMsg) {
        // Goes through the inner handler rather than showing directly. The toast appears when that
        // handler processes the message, after the progress dialog is dismissed.
        mInnerJobHandler.obtainMessage(INNER_MSG_SHOW_TOAST,errorMsg).sendToTarget();
    }


    /**
     * Send an Exception Message to the message loop,and this class well deal with this Exception Message automatically
     * default It will dismiss a progress dialog and show a toast for this Exception's Message.
     * @param e
     */
    public void sendExceptionToHandle(MyException e) {
        // This takes the same path as showToastInUIThread. The toast text comes from the
        // exception's getMessage().
        Message message = mInnerJobHandler.obtainMessage(INNER_MSG_SHOW_TOAST);
        message.obj = e;
        mInnerJobHandler.sendMessage(message);
    }


    /**
     * show a transparent progressDialog
     * @param message the message you want to show
     */
    public void showProgress(String message) {
        Log.v("BaseActivity", "show progress:" + message);
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    /**
     * dismiss a ProgressDialog
     */
    public void dismissProgress() {
        Log.v("BaseActivity", "dismiss progress");
        mProgressDialog.dismiss();
    }

    /**
     * get the Handler behind the message loop
     * @return Handler
     */
    public Handler getHandler() {
        return mMessageHandler.getHandler();
    }
}
