/*
 * Installs a process-wide uncaught-exception handler that logs the exception and its direct cause,
 * shows a toast, waits, stores the crash time in a file under the app's data directory, and then
 * kills every process and service of the app's uid. Only init creates an instance and it keeps the
 * first one, so report calls do nothing until init has run. The constructor first reads the stored
 * crash time, and if the last crash was under six seconds ago it kills the app at once, before
 * BugReport or the handler are set up. The report methods hand a tag and message to BugReport,
 * which queues them with ReportServer. The static bugCounter lets only the first crashing thread
 * carry out the shutdown.
 */
package brabenia.rock.bug;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class BugFactory {
    /**
     * Set once by init and never cleared, so a null here means init has not been called and report
     * is a no-op.
     */
    private static BugFactory instance;

    private static final String EXIT_MSG_CN = "抱歉，意料之外的问题发生。我们会尽快处理。";
    private static final String EXIT_MSG_TW = "抱歉，意料之外的問題發生。我們會盡快處理。";
    private static final String EXIT_MSG_EN = "Sorry, error occurs unexpectedly. We will fix it as soon as possible.";

    public static final String TAG = "crashed_bug";

    private final Context mContext;
    /**
     * Sits beside the files directory (its parent is the app data directory) and holds the single
     * long that saveCrashTime writes.
     */
    private final File crashTimeFile;

    /**
     * A one-element array serves as both the lock and the count of threads that reached the
     * handler, so the shutdown sequence runs once per process.
     */
    private static final int[] bugCounter = new int[1];

    /**
     * Delegates with reserved 10 and initPrivate true; only initPrivate changes behaviour in the
     * shown constructor.
     */
    private BugFactory(Context context) {
        this(context, 10, true);
    }

    private BugFactory(Context context, int reserved) {
        this(context, reserved, true);
    }

    private BugFactory(Context context, boolean initPrivate) {
        this(context, 10, initPrivate);
    }

    private BugFactory(Context context, int reserved, boolean initPrivate) {
        // The handler lives as long as the process, so it keeps the application context rather
        // than whatever Activity or Service was passed in.
        mContext = context.getApplicationContext();
        Log.d("Err Context", mContext.toString());

        crashTimeFile = new File(mContext.getFilesDir().getParentFile(), "system/crash");
        // crashed again shortly after the last crash: stop everything right away
        if ((System.currentTimeMillis() - getCrashTime()) < MES.SCOUR_CYCLE_MS) {
            killEverythingRelated();
        }

        // This must run before any report is sent, so that the shared ReportServer already points
        // at the private folder.
        if (initPrivate) BugReport.initPrivate(mContext);
        // get UncaughtExceptionHandler ready for this whole App!
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                StackTraceElement[] stack = ex.getStackTrace();
                // The text holds the exception, the context, every frame, and then only one level
                // of cause with its frames. It goes only to logcat.
                String report = ex.toString() + "\n\n";

                report += mContext.toString() + "--------- Stack trace ---------\n\n";
                for (int i = 0; i < stack.length; i++) {
                    report += "    " + stack[i].toString() + "\n";
                }
                report += "-------------------------------\n\n";

                report += "--------- Cause ---------\n\n";
                Throwable cause = ex.getCause();
                if (cause != null) {
                    report += cause.toString() + "\n\n";
                    stack = cause.getStackTrace();
                    for (int i = 0; i < stack.length; i++) {
                        report += "    " + stack[i].toString() + "\n";
                    }
                }
                report += "-------------------------------\n\n";

                Log.d("ERR", report);

                synchronized (bugCounter) {
                    // Later threads wait on the lock, and since the first thread ends by killing
                    // the process they normally never get past this check; if they do, they only
                    // return.
                    if (++bugCounter[0] != 1) return;
                    // Do some self destroying...
                    popupCrashedMsg();
                    try {
                        // wait until the popup finished
                        Thread.sleep(MES.KROT_BY_SLEEP_MS);
                    } catch (InterruptedException ignored) {}
                    finally {
                        // Runs in finally so that an interrupted sleep still records the time and
                        // kills the app, which arms the six-second check on the next start.
                        saveCrashTime(System.currentTimeMillis());
                        killEverythingRelated();
                    }
                }
            }
        });
    }

    /**
     * Every failure is swallowed. A missing or unwritten file just means the next start sees no
     * recent crash.
     */
    private void saveCrashTime(long now) {
        crashTimeFile.getParentFile().mkdirs();
        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(new FileOutputStream(crashTimeFile));
            dos.writeLong(now);
        } catch (Exception ignore) {
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception ignore) {}
            }
        }
    }

    /**
     * Returns 0 when the file is missing, too short or unreadable, which the constructor treats as
     * no recent crash.
     */
    private long getCrashTime() {
        long crashTime = 0;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new FileInputStream(crashTimeFile));
            crashTime = dis.readLong();
        } catch (Exception ignore) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception ignore) {}
            }
        }

        return crashTime;
    }

    /**
     * Kills the other services and processes that share this uid first and sends the signal to its
     * own pid last, so both loops can finish.
     */
    private void killEverythingRelated() {
        int uid = android.os.Process.myUid();
        int selfPid = android.os.Process.myPid();
        // Do some self destroying...
        ActivityManager am = (ActivityManager)
                mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services =
                am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo s : services) {
            if (s.uid == uid && s.pid != selfPid) {
                android.os.Process.sendSignal(s.pid, android.os.Process.SIGNAL_KILL);
            }
        }
        List<ActivityManager.RunningAppProcessInfo> processes =
                am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo p : processes) {
            if (p.uid == uid && p.pid != selfPid) {
                android.os.Process.sendSignal(p.pid, android.os.Process.SIGNAL_KILL);
            }
        }
        // kill self
        android.os.Process.sendSignal(selfPid, android.os.Process.SIGNAL_KILL);
    }

    /**
     * Toast needs a Looper, so a fresh thread prepares one and blocks in loop(). The thread stays
     * alive until the process is killed.
     */
    private void popupCrashedMsg(final String exitMsg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(mContext, exitMsg,
                        Toast.LENGTH_LONG).show();
                Looper.loop();
                Looper.myLooper().quit();
            }
        }).start();
    }

    /**
     * Collects app and device info, the deduplicated trace and the time in seconds, logs the
     * trace, and hands the record to ReportServer.
     */
    private void sendCrashedBugReport(Throwable ex, long now) {
        BugReport bugReport = new BugReport();
        bugReport.readContextInfos(mContext);
        String eventMsg = getPrintStackTrace(ex);
        bugReport.setLog(TAG, eventMsg, (int) (now / 1000L));
        // write errors to local logcat
        Log.e(TAG, eventMsg);
        bugReport.reportServer();
    }

    /**
     * Collapses runs of identical lines into one marker. For example, lines A, A, A, B become A,
     * "...repeated log...", B. When there is a cause, it returns the cause's result, a newline,
     * and then this exception's full printStackTrace text as held in sw.
     */
    private String getPrintStackTrace(Throwable ex){
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        pw.close();

        StringBuilder sb = new StringBuilder();
        String[] logs = sw.toString().split("\n");
        String previousTrace = null;
        boolean previousRepeated = false;
        for (String curTrace : logs) {
            // Each line is compared only with the last line kept, so only consecutive repeats
            // collapse, and a run of any length gives a single marker.
            if (previousTrace != null && previousTrace.contentEquals(curTrace) ) {
                if (!previousRepeated) {
                    sb.append("\t\t...repeated log...").append("\n");
                    previousRepeated = true;
                }
            }
            else {
                sb.append(curTrace).append("\n");
                previousRepeated = false;
                previousTrace = curTrace;
            }
        }

        if (ex.getCause() == null) return sb.toString();
        else return getPrintStackTrace(ex.getCause()) + "\n" + sw.toString();
    }

    private void sendLogReport(String tag, String msg) {
        BugReport bugReport = new BugReport();
        bugReport.readContextInfos(mContext);
        // This overload lets setLog stamp the record with the current time.
        bugReport.setLog(tag, msg);
        // write errors to local logcat
        Log.e(tag, msg);
        bugReport.reportServer();
    }

    private void sendLogReport(String tag, String msg, long timeStampMillis) {
        BugReport bugReport = new BugReport();
        bugReport.readContextInfos(mContext);
        // Milliseconds are truncated to whole seconds, for example 5999 ms becomes 5.
        bugReport.setLog(tag, msg, (int) (timeStampMillis / 1000L));
        // write errors to local logcat
        Log.e(tag, msg);
        bugReport.reportServer();
    }

    /**
     * Turn on Bug catching or Report system.
     * Call it on your Applications' onCreate() .
     * @param context the Application, Service or Activity
     */
    public static void init(Context context) {
        // Later calls are ignored even with another context. The check is not synchronized, so the
        // first call should come from one thread, such as Application.onCreate.
        if (instance == null) {
            instance = new BugFactory(context);
        }
    }

    public static void init(Context context, int reserved) {
        if (instance == null) {
            instance = new BugFactory(context, reserved);
        }
    }

    public static void report(String tag, String msg) {
        if (instance != null) instance.sendLogReport(tag, msg);
    }

    public static void report(String tag, String msg, long timeStampMillis) {
        if (instance != null) instance.sendLogReport(tag, msg, timeStampMillis);
    }

    private void popupCrashedMsg() {
        popupCrashedMsg(EXIT_MSG_EN);
    }

    /**
     * Both values are milliseconds: the window for a repeated crash and the wait for the toast.
     */
    private static class MES {
        private static final long SCOUR_CYCLE_MS = 6000;
        private static final long KROT_BY_SLEEP_MS = 2000;
    }
}
