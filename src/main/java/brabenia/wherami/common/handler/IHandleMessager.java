/*
 * Callback that MessageHandler hands each delivered Message to.
 */
package brabenia.wherami.common.handler;

import android.os.Message;

/**
 * 消息处理接口，通过Handler在UI线程中执行的消息
 *
 */
public interface IHandleMessager {
    void handlerMessage(Message msg);
}
