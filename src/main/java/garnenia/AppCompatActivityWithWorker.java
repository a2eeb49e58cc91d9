/*
 * Gives each subclass activity a background HandlerThread, named by the activity's toString(),
 * started in onCreate and stopped in onDestroy; subclasses post work through getWorkerHandler(),
 * which is null until onCreate runs.
 */
package garnenia;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.app.AppCompatActivity;

public abstract class AppCompatActivityWithWorker extends AppCompatActivity {
    private HandlerThread worker;
    private Handler workerHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        worker = new HandlerThread(toString());
        worker.start();
        workerHandler = new Handler(worker.getLooper());
    }

    protected Handler getWorkerHandler() {
        return workerHandler;
    }

    @Override
    protected void onDestroy() {
        // quitSafely lets messages already queued run first; below API 18, quit is posted as a
        // message so it runs after work queued ahead of it.
        if (Build.VERSION.SDK_INT >= 18) {
            worker.quitSafely();
        } else {
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    worker.quit();
                }
            });
        }
        super.onDestroy();
    }
}
