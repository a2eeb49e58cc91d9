/*
 * Loads bitmaps keyed by BitmapInfo through three tiers: an in-memory LruCache, then the local
 * file system on a new thread, then a remote fetch run on a thread pool. loadImage is the entry
 * point. On a cache miss it records the observer in two maps and starts a local load unless one
 * for the key is already running, which imageLoading tracks. Each load path ends in
 * notifyObservers, which hands the bitmap, or null on failure, to every observer still paired with
 * that key and then clears the key. The cache and pool can be replaced only before the first
 * loadImage call, which sets hasUsed.
 */
package com.gallatia.imageloader.loader;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.LruCache;

import com.gallatia.imageloader.http.HttpHelper;
import com.gallatia.imageloader.loader.data.BitmapInfo;
import com.gallatia.imageloader.loader.data.GetBitmapObserver;
import com.gallatia.imageloader.loader.data.GetURL;
import com.gallatia.imageloader.loader.data.PostURL;
import com.gallatia.imageloader.loader.data.URLPath;
import com.gallatia.imageloader.loader.deque.LIFOLinkedBlockingDeque;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Singleton reached through getInstance; the observer maps and imageLoading are read and changed
 * only inside this instance's monitor.
 */
public class ImageLoader {

    /**
     * Set by the first loadImage call; once true, the cache and thread-pool setters leave their
     * objects in place and return false.
     */
    private volatile boolean hasUsed;

    /**
     * loadCount is incremented once per remote task the rejection policy discards; the other three
     * counters are never changed here.
     */
    private int loadCount = 0;
    private int loadSuccessCount = 0;
    private int loadThrowCount = 0;
    private int loadFailedCount = 0;

    /**
     * Called by MyDiscardOldestPolicy when a full bounded queue forces a queued remote task out.
     * The discarded key is notified with null, so its observers get a failure result instead of
     * waiting, and the key leaves imageLoading so a later loadImage can retry it.
     */
    private MyDiscardOldestPolicy.DiscardCallback discardCallback = new MyDiscardOldestPolicy.DiscardCallback() {
        @Override
        public void processDiscard(Runnable discarded, Runnable accepted) {
            Log.v("brabenia_imageloader_state", String.format("Thread that processing image with location:%s is thrown", ((LoadFromRemote)discarded).getBitmapInfo()));
            Log.v("brabenia_imageloader_result", String.format("%s of thread is thrown.", ++loadCount));
            notifyObservers(((LoadFromRemote) discarded).getBitmapInfo(), null);
        }
    };

    private ReentrantLock lock = new ReentrantLock();

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile ImageLoader instance = null;

    /**
     * LruCache's default sizeOf counts each entry as 1, so this default cache holds up to 20
     * bitmaps regardless of their size.
     */
    private LruCache<BitmapInfo, Bitmap> cache = new LruCache<BitmapInfo, Bitmap>(20);
    /**
     * Default pool: 3 core threads, up to 8, and idle extra threads end after 15 s. Once the
     * 10-slot queue is full and all 8 threads are busy, a new task goes to the discard policy.
     */
    private ThreadPoolExecutor threadPool = new ThreadPoolExecutor(3, 8, 15, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(10), new MyDiscardOldestPolicy(discardCallback));

    /**
     * Keys with a load in flight: added when loadImage starts a local load, removed in
     * notifyObservers, so repeat requests join the pending load.
     */
    private HashSet<BitmapInfo> imageLoading = new HashSet<BitmapInfo>();

    /**
     * Each observer's most recently requested key; re-requesting with another key overwrites it,
     * so a late result for the old key is skipped by isValidMatching.
     */
    private Map<GetBitmapObserver,BitmapInfo> observerImagePairs = new HashMap<GetBitmapObserver, BitmapInfo>();
    /**
     * Observers waiting per key; the whole set is removed when its key is notified.
     */
    private Map<BitmapInfo, Set<GetBitmapObserver>> imageMapObservers = new HashMap<BitmapInfo, Set<GetBitmapObserver>>();

    /**
     * When set, replaces the built-in GET/POST download for every location type and must return
     * the downloaded file.
     */
    private volatile OnGetRemoteImageListener onGetRemoteImageListener;

    private ImageLoader() {

    }
    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                    Log.v("brabenia_imageloader", "re-constructor");
                }
            }
        }
        return instance;
    }

    public void setOnGetRemoteImageListener(OnGetRemoteImageListener listener) {
        this.onGetRemoteImageListener = listener;
    }

    /**
     * Byte-bounded cache: each entry weighs row bytes times height, e.g. a 100x100 ARGB_8888
     * bitmap has 400 bytes per row and counts 40,000. The new cache starts empty.
     */
    public boolean setCacheSizeByByte(int size) {
        if(hasUsed) {
            return false;
        }
        cache = new LruCache<BitmapInfo, Bitmap>(size) {
            @Override
            protected int sizeOf(BitmapInfo key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };
        return true;
    }
    /**
     * Entry-count bound like the default cache, under the same hasUsed rule.
     */
    public boolean setCacheSizeByPictureCount(int count) {
        if(hasUsed) {
            return false;
        }
        cache = new LruCache<BitmapInfo, Bitmap>(count);
        return true;
    }
    public static final int QUEUE_TYPE_FIFO_FINITE = 0;
    public static final int QUEUE_TYPE_FIFO_INFINITE = 1;
    public static final int QUEUE_TYPE_LIFO_FINITE = 2;
    public static final int QUEUE_TYPE_LIFO_INFINITE = 3;
    /**
     * keepAliveTime is in seconds. The two bounded types use the discard policy and maxlength. The
     * unbounded ones ignore maxlength and never fill, so the pool does not grow past corePoolSize
     * with them. An unrecognised queueType keeps the current pool and still returns true.
     */
    public boolean initThreadPool(int corePoolSize, int maximumPoolSize, int keepAliveTime, int queueType, int maxlength) {
        if(hasUsed) {
            return false;
        }
        if (queueType == QUEUE_TYPE_FIFO_FINITE) {
            threadPool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(maxlength), new MyDiscardOldestPolicy(discardCallback));
        } else if (queueType == QUEUE_TYPE_FIFO_INFINITE) {
            threadPool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>());
        } else if (queueType == QUEUE_TYPE_LIFO_FINITE) {
            threadPool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS,
                    new LIFOLinkedBlockingDeque<Runnable>(maxlength), new MyDiscardOldestPolicy(discardCallback));
        } else if (queueType == QUEUE_TYPE_LIFO_INFINITE) {
            threadPool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS,
                    new LIFOLinkedBlockingDeque<Runnable>());
        }
        return true;
    }

    /**
     * Loads a BKS key store with the password and passes it to HttpHelper for HTTPS. KeyStore, I/O
     * and algorithm errors are printed and not rethrown, and only CertificateException propagates.
     * The finally block closes the stream in every case.
     */
    public static void setLocalHttpsTrustKeyStore(InputStream bks, String pw) throws CertificateException {
        KeyStore ks;
        try {
            ks = KeyStore.getInstance("BKS");
            ks.load(bks, pw.toCharArray());
            HttpHelper.initSSLContext(ks);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } finally {
            try {
                bks.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * FileNotFoundException comes from opening the file, before any key store work begins.
     */
    public static void setLocalHttpsTrustKeyStore(String filepath, String pw) throws FileNotFoundException, CertificateException {
        File ksFile = new File(filepath);
        setLocalHttpsTrustKeyStore(new FileInputStream(ksFile), pw);
    }

    public static void disableHostnameVerification() {
        HttpHelper.disableHostNameVerification();
    }

    public static void enbleHostnameVerification() {
        HttpHelper.enableHostNameVerification();
    }

    /**
     * On a cache hit the observer is called synchronously on the caller's thread. Otherwise it is
     * registered and called later from a worker thread. A null observer still triggers a load,
     * which then only fills the cache.
     */
    public void loadImage(GetBitmapObserver observer, @NonNull BitmapInfo bitmapInfo) {
        hasUsed = true;
        // hasUsed is set before this check, so even a call rejected here locks configuration.
        if (bitmapInfo == null) {
            throw new NullPointerException("bitmapInfo should not be null");
        }
        Bitmap bmp;
        Log.v("brabenia_imageloader", String.format("jose8 loading image of %s from Cache", bitmapInfo));
        if ((bmp = cache.get(bitmapInfo)) != null) {
            Log.v("brabenia_imageloader_state", String.format("jose9 [Cache] Displaying image of %s", bitmapInfo));
            if (observer != null) {
                synchronized (this) {
                    // Dropping the pairing makes isValidMatching reject any older pending request
                    // by this observer, so that load cannot overwrite this result.
                    observerImagePairs.remove(observer);
                }
                observer.onGetBitmap(bmp);
            }
            loadedBitmap = bmp;
        } else {
            synchronized (this) {
                Set<GetBitmapObserver> set;
                // Reuse the waiting set when a load for this key is pending, so several observers
                // share one load.
                if ((set = imageMapObservers.get(bitmapInfo)) == null) {
                    set = new HashSet<GetBitmapObserver>();
                }
                if (observer != null) {
                    set.add(observer);
                    observerImagePairs.put(observer, bitmapInfo);
                }
                imageMapObservers.put(bitmapInfo, set);
                // add returns false when a load for the key is already in flight; this request
                // then just waits in the set.
                if (imageLoading.add(bitmapInfo)) {
                    // The local step runs on a new thread, not the pool; only the remote step uses
                    // the pool.
                    new Thread(new LoadFromLocal(bitmapInfo)).start();
                }
            }
        }
    }

    public void release() {
    }
    public interface OnGetRemoteImageListener {
        File onGetRemoteImage(BitmapInfo bitmapInfo) throws IOException;
    }

    /**
     * Last bitmap from a cache hit or an observer delivery, overwritten each time.
     */
    private Bitmap loadedBitmap;
    /**
     * Pool task for the remote step; getBitmapInfo lets the discard callback find whose observers
     * to notify.
     */
    class LoadFromRemote implements Runnable {
        private BitmapInfo bitmapInfo;
        public LoadFromRemote(BitmapInfo bitmapInfo) {
            this.bitmapInfo = bitmapInfo;
        }
        public BitmapInfo getBitmapInfo() {
            return bitmapInfo;
        }
        @Override
        public void run() {
            Log.v("brabenia_imageloader",String.format("jose3 Try loading image of %s from Server", bitmapInfo));
            Bitmap bmp = null;
            try {
                bmp = loadBitmapFromUrl(bitmapInfo);
            } catch (IOException e) {
                // An IOException is printed and then handled like any other null result.
                e.printStackTrace();
            }
            if (bmp != null) {
                Log.v("brabenia_imageloader_state", String.format("jose4 [Remote] displaying images from %s", bitmapInfo));
                // Cached before notifying, so a request made once the key leaves imageLoading
                // finds the bitmap instead of starting another load.
                cache.put(bitmapInfo, bmp);
                notifyObservers(bitmapInfo, bmp);
            } else {
                notifyObservers(bitmapInfo, null);
            }
        }
    }

    class LoadFromLocal implements Runnable {
        private BitmapInfo bitmapInfo;

        public LoadFromLocal(BitmapInfo bitmapInfo) {
            this.bitmapInfo = bitmapInfo;
        }

        @Override
        public void run() {
            Log.v("brabenia_imageloader", String.format("jose5 Try loading image of %s from File system", bitmapInfo));
            Bitmap bmp;
            if ((bmp = LocalImageHelper.getLocalImage(bitmapInfo))!= null) {
                Log.v("brabenia_imageloader_state", String.format("jose6 [File System] Displaying images from %s", bitmapInfo));
                cache.put(bitmapInfo, bmp);
                notifyObservers(bitmapInfo, bmp);
            } else {
                // Only a valid URLPath location can be fetched remotely; any other location fails
                // at once with null. The key stays in imageLoading while the remote task is queued
                // or running.
                if(bitmapInfo.location instanceof URLPath && ((URLPath) bitmapInfo.location).isValidURL()) {
                    threadPool.execute(new LoadFromRemote(bitmapInfo));
                    Log.d("ImageLoader", "jose99 run: " + ((URLPath) bitmapInfo.location).url);
                } else {
                    Log.v("brabenia_imageloader_result", "jose7 [Fail] load from " + bitmapInfo);
                    notifyObservers(bitmapInfo, null);
                }
            }
        }
    }
    /**
     * Downloads to a file and then reads the bitmap back through LocalImageHelper. The built-in
     * path picks GET or POST by location type and returns null for other types. For URLPath
     * locations, the file path is recorded with LocalImageHelper before getLocalImage is called.
     */
    private Bitmap loadBitmapFromUrl(BitmapInfo bitmapInfo) throws IOException {
        File file = null;
        if (onGetRemoteImageListener == null) {
            HttpHelper httpHelper = new HttpHelper();
            if (bitmapInfo.location instanceof GetURL) {
                GetURL getURL = (GetURL) bitmapInfo.location;
                file = httpHelper.getFileByGet(getURL.url, getURL.getParams, null);
            } else if (bitmapInfo.location instanceof PostURL) {
                PostURL postURL = (PostURL) bitmapInfo.location;
                file = httpHelper.getFileByPost(postURL.url, postURL.getParams, postURL.postBody, null);
            } else {
                return null;
            }
        } else {
            file = onGetRemoteImageListener.onGetRemoteImage(bitmapInfo);
        }

        if(bitmapInfo.location instanceof URLPath) {
            LocalImageHelper.recordStoredImage((URLPath)bitmapInfo.location, file.getAbsolutePath());
        }
        Bitmap bmp = LocalImageHelper.getLocalImage(bitmapInfo);

        if(bmp == null) {
            Log.v("brabenia_imageloader_result", "jose1 [Fail] load from " + bitmapInfo);
        } else {
            Log.v("brabenia_imageloader_result", "jose2 [Success] load from " + bitmapInfo);
        }
        return bmp;
    }

    /**
     * Copies the stream to filepath in 1 KB chunks, creating parent directories first; errors are
     * printed, the output stream is closed, and the input stream is left open.
     */
    private void storeImage(InputStream in, String filepath) {
        File output = new File(filepath);
        if(!output.getParentFile().exists()) {
            output.getParentFile().mkdirs();
        }
        FileOutputStream objFileOut = null;
        try {
            objFileOut = new FileOutputStream(output);
            byte[] buff = new byte[1024];
            int len;
            while ((len = in.read(buff)) != -1) {
                objFileOut.write(buff, 0, len);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (objFileOut != null) {
                try {
                    objFileOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * True only while the observer's latest request is this key. A pairing removed by a cache hit
     * or an earlier delivery, or replaced by a newer key, makes it false.
     */
    private boolean isValidMatching(GetBitmapObserver observer, BitmapInfo bitmapInfo) {
        BitmapInfo bi = observerImagePairs.get(observer);
        return bi != null && bi.equals(bitmapInfo);
    }

    /**
     * Called from worker threads and the discard callback, so observer callbacks run off the
     * caller's thread while this monitor is held. Example: A and B wait on K, then A asks for K2;
     * on K's result only B is called.
     */
    private void notifyObservers(BitmapInfo bitmapInfo, Bitmap bitmap) {
        synchronized (this) {
            Set<GetBitmapObserver> set = null;
            if((set = imageMapObservers.remove(bitmapInfo)) != null) {
                for (GetBitmapObserver observer : set) {
                    if (isValidMatching(observer, bitmapInfo)) {
                        observerImagePairs.remove(observer);
                        observer.onGetBitmap(bitmap);
                        this.loadedBitmap = bitmap;
                    }
                }
            }
            // Cleared even when no observer waited, so the next loadImage for this key may start a
            // new load.
            imageLoading.remove(bitmapInfo);
        }
    }
}
