package brabenia.wherami.common.init;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import brabenia.wherami.common.request.RequestFacade;
import brabenia.wherami.dataapi.utils.PreferenceUtils;

/**
 * This class is responsible for INITIALIZATION. Initialization includes clearing data
 *  for new version of app, downloading new sites.json file. Apps can implement the
 * default error handling by using OnGeneralHandleErrorInUIListener, and it is also
 * possible for customized error handling to deal with it by implementing the error
 * handling in the callback directly.
 */
public class InitHelper {
    
	// the job in which an error happens
    public enum ErrorJob {
        CLEAR_DATA,
        DOWNLOAD_NEW_SITE_CONFIG
    }
    
    // the state after error handling
    public enum ErrorHandleState {
        CONTINUE,
        PAUSED,
        STOP
    }
    
    // a step of the initialization routine
    public interface Job {
        // HINT: Do not deal with error in here, it should be done in handError
        boolean execute();

        /**
         * This is called on the init thread right after execute returns false. PAUSED blocks until
         * finishErrorHandling and then runs execute again. STOP ends the routine. CONTINUE moves
         * on to the next job, leaving this one unfinished.
         */
        ErrorHandleState handError();
    }
    
    /**
     * This interface should be used in the UI (main) Thread
     * 	 
     */
    public interface OnInitHelperListener {
        /**
         * it will be call when start initializing app. Mostly, it is useful to UI (Progress Bar)
         */
        public void onStart();
        
        /**
         * This method will be called when the initialization is finished
         */
        public void onFinish();
        
        /**
         * This method will be called when the initialization is paused
         */
        public void onPaused();
        
        /**
         * This method will be called when initialiation resumes from pause status
         */
        public void onResume();
        
        /**
         * This method will be called when the initialization stops with some errors
         */
        public void onStop();
    }

    // assigned in the constructor when onInitHelperListener is not null: the looper of
    // the constructing thread, or the main looper if that thread has none.
    private Looper looper;
    
    /**
     * The init thread writes this and isFinished reads it from any thread. It becomes true only
     * after every job passed or was continued past, never after STOP or an interrupt.
     */
    private volatile boolean finished;

    // set by finishErrorHandling and consumed by the PAUSED wait, guarded by InitHelper.this
    private boolean resumePending;

	// the routine, error handling is also included
	private List<Job> jobs ;
    
    // callback for handling error in UI Thread
    public static abstract class OnGeneralHandleErrorInUIListener{
        public abstract void execute(ErrorJob errorJob);
        /**
         * This always posts to the main looper, not the listener's looper, and returns at once.
         * handError therefore returns its state before the UI has handled the error.
         */
        public final void executeInUI(final ErrorJob errorJob){
            (new Handler(Looper.getMainLooper()))
                .post(new Runnable() {
                    @Override
                    public void run() {
                        execute(errorJob);
                    }
                });
        }
    }
    
    private OnInitHelperListener onInitHelperListener;
    private OnGeneralHandleErrorInUIListener onGeneralHandleErrorInUIListener;
    
    // initialization might takes sometimes (e.g. downloading sites config) so, that's
    // why we run whole initialization routine in this thread 
    private Thread initThread;
    // this handler is used to post messages to client which runs InitHelper
    private Handler handler;
    // sites.json file in local storage
    private File siteFile;
    // url for donwloading sites config. Only main link is required. the routine will add
    // site_id to it.
    private String targetLink;
    
	/**
	 * Default Contructor, it is expected that client has implemented OnGeneralHandleErrorInUIListener 
	 * in UI thread and generate a notification dialog for error handling. 
	 * 
	 * @param context
	 * @param targetLink
	 */
    public InitHelper(Context context, String targetLink){
        this(context, targetLink, null, null);
    }
    
    /**
     * Constructor, it is expected that client has implemented OnGeneralHandleErrorInUIListener 
	 * in UI thread and generate a notification dialog for error handling. 
     * 
     */
    public InitHelper(Context context, String targetLink, OnInitHelperListener onInitHelperListener){
        this(context, targetLink, onInitHelperListener, null);
    }
    
    /**
     * Constructor
     * 
     * @param context
     * @param targetLink
     * @param onInitHelperListener, tracking event
     * @param onGeneralHandleErrorInUIListener, Implementation for error handling
     */
	public InitHelper(Context context, String targetLink,
			OnInitHelperListener onInitHelperListener,
			OnGeneralHandleErrorInUIListener onGeneralHandleErrorInUIListener) {
		final Context mContext = context.getApplicationContext();

		this.onGeneralHandleErrorInUIListener = onGeneralHandleErrorInUIListener;

		// listener callbacks are posted to the looper of the constructing thread,
		// or the main looper if that thread has none
		if (onInitHelperListener != null) {
			this.looper = Looper.myLooper();
			if (this.looper == null) {
				this.looper = Looper.getMainLooper();
			}
			this.onInitHelperListener = onInitHelperListener;
		}

		siteFile = new File(mContext.getFilesDir().getAbsolutePath()
				+ "/sites.json");
		this.targetLink = targetLink;

		// ===========================================================
		// Jobs
		// ===========================================================
		String clearTime = "1970-01-01 12:00:00";
		try {
			ApplicationInfo applicationInfo = mContext.getPackageManager()
					.getApplicationInfo(mContext.getPackageName(),
							PackageManager.GET_META_DATA);
			String siteIdString = (String) applicationInfo.metaData
					.get("site_id");

			try {
				Integer.parseInt(siteIdString);
				// Only a site_id that parses as an int is appended. For example, "12" makes the
				// link targetLink + "/12", while any other value leaves it unchanged.
				this.targetLink += "/" + siteIdString;
			} catch (NumberFormatException ex) {
				// a non-numeric site_id leaves the link unchanged
			}

			// The clear_time meta-data, when present, replaces the default time string.
			String metaClearTime = (String) applicationInfo.metaData.get("clear_time");
			if (metaClearTime != null) {
				clearTime = metaClearTime;
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		final String clearIndicator;
		
		try {
			SimpleDateFormat simpleDateFormat = 
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			// The indicator name is the epoch milliseconds of clear_time, parsed in the device's
			// default time zone. Changing clear_time gives a new name and so exactly one new
			// clear. Malformed text makes construction fail.
			clearIndicator = 
					String.valueOf(simpleDateFormat.parse(clearTime.trim()).getTime());
		} catch (ParseException e) {
			e.printStackTrace();
			throw new IllegalArgumentException("The format of clear_time" +
					" should be yyyy-MM-dd HH:mm:ss");
		}

		jobs = new ArrayList<Job>();
		// ===========================================================
		// Clear old version Data
		// if there is no indicator file for the current clear_time, it will
		// delete all data under the app folder except lib and shared_prefs,
		// and remove the downloaded states. The indicator file is then
		// created so that it won't clear more than one time
		// ===========================================================
		jobs.add(new Job() {
			public boolean execute() {

				DataClear dataClear = new DataClear();

				// This is the app's data directory, the parent of the files directory.
				File parentFile = mContext.getFilesDir().getParentFile();
				File indicator = new File(parentFile, clearIndicator);

				if (!indicator.exists()) {
					// Every entry of the data directory is queued, including older indicator
					// files, so after a clear only the indicator for the current clear_time
					// remains.
					for (File file : parentFile.listFiles()) {
						dataClear.addFile(file);
					}
					dataClear.addIgnoreFile(new File(parentFile, "lib"));
					dataClear.addIgnoreFile(new File(parentFile,
							"shared_prefs"));

					if (!dataClear.start()) {
						return false;
					} else {
						// shared_prefs survives the clear, so the downloaded states have to be
						// removed explicitly.
						if (!PreferenceUtils
								.removeAllSiteDownloadedStates(mContext)) {
							Log.e("brabenia_init",
									String.format("The %s field in SharedPrefernce %s is not able to be removed with an unknow reason",
											"package_dowloaded",
											"setting"));
							return false;
						} else {
							try {
								// The indicator is created last, so any earlier failure leaves it
								// absent and the clear runs again on the next start.
								if (indicator.createNewFile()) {
									return true;
								}
							} catch (IOException e) {
								Log.e("brabenia_init", "", e);
							}
							Log.e("brabenia_init",
									"Create indicator failed");
						}
					}
				} else {
					return true;
				}
				// This is reached only when the indicator file could not be created.
				return false;
			}

			@Override
			public ErrorHandleState handError() {
				// It will stop in this error handling.
				if (InitHelper.this.onGeneralHandleErrorInUIListener != null) {
					InitHelper.this.onGeneralHandleErrorInUIListener
							.executeInUI(ErrorJob.CLEAR_DATA);
				}
				// After STOP the init thread ends and onStop is reported. The clear is retried
				// only by a later execute on a new InitHelper.
				return ErrorHandleState.STOP;
			}

		});

		// ===========================================================
		// Download new sites config
		// app will load the sites.json file from server to data folder;
		// if downloading fails, an existing local file is accepted
		// ===========================================================
		jobs.add(new Job() {

			@Override
			public boolean execute() {

				try {
					RequestFacade.updateSiteConfigFile(
							InitHelper.this.targetLink, siteFile);
					return true;
				} catch (IOException e) {
					e.printStackTrace();
					// A failed download still passes when an earlier sites.json exists as a
					// regular file, so the app can start from the cached config.
					return siteFile.exists() && !siteFile.isDirectory();
				}
			}

			@Override
			public ErrorHandleState handError() {
				if (InitHelper.this.onGeneralHandleErrorInUIListener != null) {
					InitHelper.this.onGeneralHandleErrorInUIListener
							.executeInUI(ErrorJob.DOWNLOAD_NEW_SITE_CONFIG);
				}
				// After PAUSED the thread waits for finishErrorHandling and then tries the
				// download again.
				return ErrorHandleState.PAUSED;
			}
		});
	}
    
    public void execute(){
        // initThread is never reset, so any later call does nothing, even after the routine has
        // ended.
        if (initThread != null) {
            return;
        }
        
        if (onInitHelperListener != null) {
            // When already on the listener's looper thread, onStart is called directly, so it runs
            // before the init thread starts.
            if (looper == Looper.myLooper() || looper == null) {
                onInitHelperListener.onStart();
            } else {
                new Handler(looper).post(new Runnable() {
                    
                    @Override
                    public void run() {
                        onInitHelperListener.onStart();
                    }
                });
            }
        }
        
        initThread = new Thread(new Runnable() {
            
            @Override
            public void run() {
                
                // make new handler when Job Thread starts running
                if (looper != null) {
                    // A handler exists only when a listener was given, because looper is assigned
                    // only then. All listener callbacks are then posted through it.
                    handler = new Handler(looper);
                }
                
                for (int i = 0; i < jobs.size(); i++) {
                    Job job = jobs.get(i);
                    
                    boolean bContinue = false;
                    // bContinue leaves the retry loop without a successful execute. Otherwise the
                    // job runs again after every handled error.
                    while (!bContinue && !job.execute()) {
                        Log.e("brabenia_init", "Job " + i + " has an error");

                        switch (job.handError()) {
                            case PAUSED:
                                Log.e("brabenia_init", "Init process is paused");
                                if (onInitHelperListener != null) {
                                    if (handler == null){
                                        onInitHelperListener.onPaused();
                                    }else{
                                        handler.post(new Runnable() {
    
                                            @Override
                                            public void run() {
                                                onInitHelperListener.onPaused();
                                            }
    
                                        });
                                    }
                                }
                                // This shares the InitHelper.this monitor with the synchronized
                                // finishErrorHandling. Once finishErrorHandling has been called,
                                // the job is executed again.
                                synchronized (InitHelper.this) {
                                    try {
                                        while (!resumePending) {
                                            InitHelper.this.wait();
                                        }
                                        resumePending = false;
                                    } catch (InterruptedException e) {
                                        // An interrupt from close ends the thread here without
                                        // onStop or onFinish.
                                        return;
                                    }
                                }
                                break;
                            case STOP:
                                Log.e("brabenia_init", "Init process is stopped");
                                if (onInitHelperListener != null) {
                                    if (handler == null){
                                        onInitHelperListener.onStop();
                                    }else{
                                        handler.post(new Runnable() {
    
                                            @Override
                                            public void run() {
                                                onInitHelperListener.onStop();
                                            }
    
                                        });
                                    }
                                }
                                return;
                            case CONTINUE:
                                Log.e("brabenia_init", "Init process keeps going");
                                bContinue = true;
                                break;
                        }
                    }
                    Log.e("brabenia_init", "Job " + i + " is successfully executed");
                }
                
                // This is set before onFinish is posted, so the listener already sees isFinished
                // as true.
                finished = true;
                
                if (onInitHelperListener != null) {
                    if (handler == null){
                        onInitHelperListener.onFinish();
                    }else{
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                onInitHelperListener.onFinish();
                            }

                        });
                    }
                }
            }
        });
        
        initThread.start();
    }
    
    /**
     * This method will help to kick init thread job to continue while 
     * onInitHelperListener.onPaused() is being called.
     */
    public synchronized void finishErrorHandling(){
        
        if (onInitHelperListener != null) {
            if (looper == null) {
                onInitHelperListener.onResume();
            } else {
                // onResume is posted before notify, so it is queued before the retried job can
                // report anything.
                handler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        onInitHelperListener.onResume();
                    }
                });
            }
        }

        // This wakes the init thread waiting in the PAUSED branch, which then executes the failed
        // job again.
        resumePending = true;
        notify();
    }
    /**
     * It will return whether initialization is successfully finished or not
     * 
     * @return true means it is finished
     */
    public boolean isFinished() {
        return finished;
    }
    
    /**
     * This method interrupts the init thread
     */
    public void close(){
        if (initThread != null){
            // The routine acts on interruption only at its PAUSED wait, at once if the flag is
            // already set. A job that is already running is not stopped by the routine itself.
            initThread.interrupt();
        }
    }
}
