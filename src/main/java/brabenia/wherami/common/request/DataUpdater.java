/*
 * Brings a site's local data in line with its server in two flows, each on its own worker thread.
 * startDownloadPkg fetches and unpacks the site package, then makes sure every image and reference
 * archive listed in the database is on disk. startUpdateData compares local and server stats and
 * per-row versions, downloads changed rows in batches, fetches their files and writes the changes
 * to the database. Both flows report through one listener, posted to the looper captured at
 * construction, and share the dataClear instance, which collects superseded files and is started
 * once a flow succeeds. The static unzip helpers extract archives via a temporary directory and
 * unpack nested zips recursively.
 */
package brabenia.wherami.common.request;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import brabenia.wherami.common.init.DataClear;
import brabenia.wherami.common.utils.Global;
import brabenia.wherami.dataapi.db.DBFacade;
import brabenia.wherami.dataapi.db.table.server.Img;
import brabenia.wherami.dataapi.db.table.server.Ref;
import brabenia.wherami.dataapi.db.table.server.Stat;
import brabenia.wherami.dataapi.db.util.Model;
import brabenia.wherami.dataapi.db.util.ModelRUDDATA;
import brabenia.wherami.dataapi.db.util.ServerModel;
import brabenia.wherami.dataapi.db.util.Table;
import brabenia.wherami.dataapi.json.JsonParser;
import brabenia.wherami.dataapi.model.SiteConfig;

import org.json.JSONArray;

public class DataUpdater {
    /**
     * Download flow order: onDownloadPkgBegin, any number of onDownloadPkgProgress calls in 0..1,
     * then onDownloadPkgFinished or onDownloadPkgFailed. Update flow: onNoNeedToUpdate alone, or
     * onUpdateDataBegin, progress, then one of onUpdateDataFinished, onUpdateDataFailed or
     * onUpdateCancelListener.
     */
    public interface DataUpdateListener {
        void onNoNeedToUpdate(SiteConfig site);

        void onDownloadPkgBegin(SiteConfig site);

        void onDownloadPkgFailed(Exception e, SiteConfig site);

        void onDownloadPkgProgress(float progress, SiteConfig site);

        void onDownloadPkgFinished(SiteConfig site);

        void onUpdateDataBegin(SiteConfig site);

        void onUpdateProgress(float progress, SiteConfig site);

        void onUpdateDataFailed(Exception e, SiteConfig site);

        void onUpdateDataFinished(SiteConfig site);

        void onUpdateCancelListener(SiteConfig site);
    }

    private enum State {
        PENDING, DOWNLOADING, UPDATING
    }

    /**
     * Upper bound on ids sent in one getResources call; larger id lists are split into slices of
     * this size.
     */
    private static final int MAX_REQUEST_ID_NUM=400;
    private Context context;
    /**
     * Only the update flow's thread is kept here, so cancelUpdate and the interruption checks
     * affect updates, not package downloads.
     */
    private Thread updateTask;
    /**
     * Written by getUpdateModels and later handed to RequestFacade.updateDB, so getUpdateModels
     * must run first in each update.
     */
    private Stat newStatData;
    /**
     * Model classes whose tables changed, set by getUpdateModels and walked by getUpdateInfo; both
     * run on the update thread in that order.
     */
    private List<Class<? extends ServerModel>> updateModel = new ArrayList<>();
    /**
     * Shared by both flows: reset at the start of each, filled with files to clear or keep, and
     * started only after a flow succeeds.
     */
    private DataClear dataClear;
    private String privateDir = null;
    private DataUpdateListener mDataUpdateListener;
    private Looper looper;

    /**
     * Callbacks go to the looper of the constructing thread, or the main looper if that thread has
     * none, so looper ends up non-null here.
     */
    public DataUpdater(Context context, DataUpdateListener listener) {
        this.context = context.getApplicationContext();
        // Parent of the directory getDir returns, which is the app's private data directory; all
        // site files live under its wherami subfolder.
        this.privateDir = context.getApplicationContext().getDir("", context.MODE_PRIVATE).getParent();
        Log.d("bbbccc", "DataUpdater: "+privateDir);
        Log.d("bbbccc", "DataUpdater: "+privateDir);
        this.dataClear = new DataClear();
        looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        this.mDataUpdateListener = listener;
    }


    /**
     * Downloads the site zip when absent, then finishes on a new thread; begin is posted only if
     * the caller is on a different looper than the stored one.
     */
    public void startDownloadPkg(final SiteConfig site) {
        final Handler handler;
        if (Looper.myLooper() != looper && looper != null) {
            handler = new Handler(looper);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mDataUpdateListener.onDownloadPkgBegin(site);
                }
            });
        } else {
            handler = null;
            mDataUpdateListener.onDownloadPkgBegin(site);
        }

        // Layout used throughout: <privateDir>/wherami/<key>.zip for the package and
        // <privateDir>/wherami/<key>/ for its unpacked contents.
        final File siteZipFile = new File(privateDir + "/" + "wherami/" + site.key + ".zip");

        final File siteDir = new File(privateDir + "/" + "wherami/" + site.key + "/");
        final File my2018iconsFile = new File(privateDir + "/" + "wherami/" + site.key + "/my2018icons/");
        // Both checks happen before any download, so sitDirExist still reflects the state before a
        // fresh zip arrives and decides whether it gets unpacked.
        final boolean exists = siteZipFile.exists();
        final boolean sitDirExist = siteDir.exists();
        // Runs once the zip is ready; a false result reports failure, a true one starts the
        // unpack-and-verify thread.
        RequestListener<Boolean> finishStartListener = new RequestListener<Boolean>() {
            @Override
            public void onResult(Boolean result, final Exception e) {
                Log.e("checkcheck",result+"");
                if (!result) {
                    if (handler == null) {
                        mDataUpdateListener.onDownloadPkgFailed(e, site);
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDataUpdateListener.onDownloadPkgFailed(e, site);

                            }
                        });
                    }
                } else {
                    Thread headlessTask = new Thread(new Runnable() {
                        private int modelSize;
                        private int counter;


                        @Override
                        public void run() {
                            Log.e("checkcheck","yyy");
                            // Clears entries from any earlier run before this flow adds its own
                            // files.
                            dataClear.reset();
                            Handler inside;
                            if (looper == null) {
                                inside = null;
                            } else {
                                inside = new Handler(looper);
                            }
                            try {
                                // Unpacks only when the site folder is missing; the bundled
                                // icons2018.zip asset is copied to a file and extracted straight
                                // into privateDir, and the package zip is then queued for
                                // clearing.
                                if (!sitDirExist) {
                                    Log.e("brabenia_dataupdater_download", "Unzipping due to previouly existence of zip / previously non-existence of zip and dir(i.e. just downloaded)");

                                    unZip(siteZipFile, siteDir);

                                    unZipInternally(createFileFromInputStream(context.getAssets().open("icons2018.zip")), new File(privateDir));
                                    dataClear.addFile(siteZipFile);

                                }
                                if (looper == null) {
                                    mDataUpdateListener.onDownloadPkgProgress(0.85f, site);
                                } else {
                                    inside.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mDataUpdateListener.onDownloadPkgProgress(0.85f, site);
                                        }
                                    });
                                }
                                // preProcessDB runs before the image and ref lists are read, so
                                // those lists come from the processed database.
                                RequestFacade.preProcessDB(site);

                                counter = 0;
                                List<Img> imgs = RequestFacade.getAllImgs(site);
                                List<Ref> refs = RequestFacade.getAllRefs(site);
                                // Total used for the 0.85..0.97 progress band; with 4 images and 6
                                // refs, after the fifth item progress is 0.85 + 0.12 * 5 / 10 =
                                // 0.91. If both lists are empty neither loop runs, so no division
                                // by zero occurs.
                                modelSize = imgs.size() + refs.size();

                                // An image already at its path is kept; otherwise a staged copy
                                // under pkg/imgs/<id>/<version> is moved in, and only if that is
                                // absent is the file downloaded.
                                for (final Img img : imgs) {
                                    File file = new File(siteDir, img.getImPath());
                                    if (!file.exists()) {
                                        file.getParentFile().mkdirs();
                                        final File tmpFile = new File(siteDir, "pkg/imgs/" + img.getId() + "/" + img.getVersion());
                                        if (tmpFile.exists()) {
                                            tmpFile.renameTo(file);
                                            Log.e("brabenia_dataupdater_download", "Moved " + img.getId() + " into " + img.getImPath());
                                        } else {
                                            RequestFacade.updateDataFile(site, img.getImDlPath(), file);
                                            Log.e("brabenia_dataupdater_download", "Downloaded " + img.getId() + " into " + img.getImPath());
                                        }
                                    } else {
                                        Log.e("brabenia_dataupdater_download", img.getId() + " has already existed in " + img.getImPath());
                                    }
                                    counter++;
                                    if (inside == null) {
                                        mDataUpdateListener.onDownloadPkgProgress(0.85f + 0.12f * counter / modelSize, site);
                                    } else {
                                        inside.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mDataUpdateListener.onDownloadPkgProgress(0.85f + 0.12f * counter / modelSize, site);
                                            }
                                        });
                                    }
                                }

                                for (Ref ref : refs) {
                                    // Each ref is a zip whose unpacked folder is the zip path
                                    // minus its four-character extension, e.g. refs/r7.zip unpacks
                                    // to refs/r7/.
                                    File file = new File(privateDir + "/" + "wherami" + "/" + site.key + "/" + ref.getZipPath());
                                    String unZipDirPath = file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - 4) + "/";
                                    File unZipFile = new File(unZipDirPath);
                                    boolean existUnZipFile = unZipFile.exists();
                                    // Downloads only when neither the folder nor the zip exists;
                                    // an existing zip without a folder is just unpacked.
                                    if (!existUnZipFile && !file.exists()) {
                                        RequestFacade.updateDataFile(site, ref.getZipDlPath(), file);
                                        Log.e("brabenia_dataupdater_download", "Downloaded zip of " + ref.getId() + " into " + file.getAbsolutePath());
                                    }
                                    if (!existUnZipFile) {
                                        unZip(file, unZipFile);
                                        Log.e("brabenia_dataupdater_download", "Unzipped " + ref.getId());
                                    }
                                    // The ref zip is queued for clearing whether or not it was
                                    // just unpacked.
                                    dataClear.addFile(file);
                                    counter++;
                                    if (inside == null) {
                                        mDataUpdateListener.onDownloadPkgProgress(0.85f + 0.12f * counter / modelSize, site);
                                    } else {
                                        inside.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mDataUpdateListener.onDownloadPkgProgress(0.85f + 0.12f * counter / modelSize, site);
                                            }
                                        });
                                    }
                                }
                                // The site's tmp folder is queued too before dataClear starts,
                                // after all images and refs are in place.
                                dataClear.addFile(new File(privateDir + "/" + "wherami" + "/" + site.key + "/tmp"));
                                dataClear.start();

                                if (inside == null) {
                                    mDataUpdateListener.onDownloadPkgProgress(1, site);
                                    checkForMissingIcons(context);
                                    mDataUpdateListener.onDownloadPkgFinished(site);
                                } else {
                                    // Posted as two runnables on one handler, which runs them in
                                    // posting order, so progress 1 always arrives before
                                    // onDownloadPkgFinished.
                                    inside.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mDataUpdateListener.onDownloadPkgProgress(1, site);
                                        }
                                    });

                                    inside.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            checkForMissingIcons(context);
                                            mDataUpdateListener.onDownloadPkgFinished(site);
                                        }
                                    });
                                }
                            } catch (final Exception e) {
                                Log.e("download_error", Log.getStackTraceString(e));
                                if (inside == null) {
                                    mDataUpdateListener.onDownloadPkgFailed(e, site);
                                } else {
                                    inside.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mDataUpdateListener.onDownloadPkgFailed(e, site);
                                        }
                                    });
                                }
                            }
                        }
                    });
                    headlessTask.start();
                }
            }
        };
        // Without a local zip the download progress is scaled to 0..0.8, e.g. half downloaded
        // reports 0.4; with one, onResult runs synchronously on the calling thread.
        if (!exists) {
            Log.e("brabenia_dataupdater_download", "Downloading zip form server due to absence of the zip and dir");
            RequestFacade.downloadZipFile(site, siteZipFile, new ProgressListener() {
                @Override
                public void onProgress(final float progress) {
                    if (handler == null) {
                        mDataUpdateListener.onDownloadPkgProgress(0.8f * progress, site);
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDataUpdateListener.onDownloadPkgProgress(0.8f * progress, site);
                            }
                        });
                    }
                }
            }, finishStartListener);
        } else {
            Log.e("brabenia_dataupdater_download", "The zip exists or the dir exists");
            finishStartListener.onResult(true, null);
        }
    }

    /**
     * Runs the update on updateTask; each early return sends exactly one terminal callback, and an
     * exception anywhere ends with onUpdateDataFailed.
     */
    public void startUpdateData(final SiteConfig site) {
        this.dataClear.reset();
        updateTask = new Thread(new Runnable() {
            @Override
            public void run() {
                Handler handler;
                if (looper == null) {
                    handler = null;
                } else {
                    handler = new Handler(looper);
                }

                try {
                    // Also stores newStatData, which updateDB needs at the end of this run.
                    updateModel = getUpdateModels(site);
                    Log.e("brabenia_dataupdater_update_check", "Table needed to be changed: " + Arrays.toString(updateModel.toArray()));
                    if (updateModel.size() == 0) {
                        if (handler == null) {
                            mDataUpdateListener.onNoNeedToUpdate(site);
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mDataUpdateListener.onNoNeedToUpdate(site);
                                }
                            });
                        }
                        return;
                    }
                    if (handler == null) {
                        mDataUpdateListener.onUpdateDataBegin(site);
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDataUpdateListener.onUpdateDataBegin(site);
                            }
                        });
                    }

                    // A null map means the thread was interrupted while versions were being
                    // checked, so the run is reported as cancelled.
                    Map<Class<? extends ServerModel>, ModelRUDDATA> changeData = getUpdateInfo(site);
                    if (changeData == null) {
                        if (handler == null) {
                            mDataUpdateListener.onUpdateCancelListener(site);
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mDataUpdateListener.onUpdateCancelListener(site);
                                }
                            });
                        }
                        return;
                    }


                    if (handler == null) {
                        mDataUpdateListener.onUpdateProgress(0.3f, site);
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDataUpdateListener.onUpdateProgress(0.3f, site);
                            }
                        });
                    }
                    // Img or Ref is absent from the map when that table had no changes;
                    // handleImgsAndRef takes null for either.
                    if (!handleImgsAndRef(site, changeData.get(Img.class), changeData.get(Ref.class))) {
                        if (handler == null) {
                            mDataUpdateListener.onUpdateCancelListener(site);
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mDataUpdateListener.onUpdateCancelListener(site);
                                }
                            });
                        }
                        return;
                    }

                    // The database changes are written only after every needed file is present,
                    // and dataClear starts after that.
                    RequestFacade.updateDB(site, changeData, newStatData);
                    site.setHasUpdated(true);

                    dataClear.start();

                    if (handler == null) {
                        mDataUpdateListener.onUpdateProgress(1, site);
                        mDataUpdateListener.onUpdateDataFinished(site);
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDataUpdateListener.onUpdateProgress(1, site);
                            }
                        });
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDataUpdateListener.onUpdateDataFinished(site);
                            }
                        });
                    }

                } catch (final Exception e) {
                    Log.e("brabenia_dataupdater_update_detail", Log.getStackTraceString(e));
                    if (handler == null) {
                        mDataUpdateListener.onUpdateDataFailed(e, site);
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDataUpdateListener.onUpdateDataFailed(e, site);
                            }
                        });

                    }

                }
            }
        });

        updateTask.start();
    }

    /**
     * For each changed model, in updateModel order, gets id lists from checkVersionsForModel,
     * fetches the added and updated rows, and maps the class to its ModelRUDDATA only when
     * something changed. Progress covers 0..0.3, e.g. with 3 models it reports 0.1, 0.2, 0.3.
     */
    private Map<Class<? extends ServerModel>, ModelRUDDATA> getUpdateInfo(SiteConfig site) throws Exception {
        Map<Class<? extends ServerModel>, ModelRUDDATA> changeData = new HashMap<>();
        for (int i = 0; i < updateModel.size(); i++) {
            // Interruption is polled once per model, so a cancel takes effect only between models.
            if (updateTask != null && updateTask.isInterrupted()) {
                return null;
            }
            Class<? extends ServerModel> tClass = updateModel.get(i);
            ModelRUDID modelRUDID = checkVersionsForModel(site, tClass);

            Log.e("brabenia_dataupdater_update_detail", "Model: " + tClass);
            Log.e("brabenia_dataupdater_update_detail", "Update: " + Arrays.toString(modelRUDID.update.toArray(new String[modelRUDID.update.size()])));
            Log.e("brabenia_dataupdater_update_detail", "Add: " + Arrays.toString(modelRUDID.add.toArray(new String[modelRUDID.add.size()])));
            Log.e("brabenia_dataupdater_update_detail", "Remove: " + Arrays.toString(modelRUDID.remove.toArray(new String[modelRUDID.remove.size()])));

            List<String> requests = new ArrayList<>();
            requests.addAll(modelRUDID.update);
            requests.addAll(modelRUDID.add);

            ModelRUDDATA modelRUDDATA = new ModelRUDDATA();
            if (requests.size()>0) {
                Table table = tClass.getAnnotation(Table.class);
                List<JSONArray> jsonArrays = new ArrayList<>();
                // The id "-1" is requested alone, then its first occurrence is removed so it is
                // not sent again with the other ids.
                if (requests.contains("-1")){
                    String jsonString = HttpRequest.getInstance().getResources(site, table.name(),Arrays.asList(new String[]{"-1"}));
                    jsonArrays.add(new JSONArray(jsonString));
                    requests.remove("-1");
                }
                if(requests.size()>0) {
                    // Sends the rest in slices of MAX_REQUEST_ID_NUM: 950 ids give slices [0,400),
                    // [400,800) and [800,950), three requests.
                    int pos = 0;
                    while (pos < requests.size()) {
                        int endPos = pos + MAX_REQUEST_ID_NUM;
                        if (endPos > requests.size()) {
                            endPos = requests.size();
                        }
                        String jsonString = HttpRequest.getInstance().getResources(site, table.name(), requests.subList(pos, endPos));
                        jsonArrays.add(new JSONArray(jsonString));
                        pos = endPos;
                    }
                }
                for (JSONArray jsonArray :jsonArrays) {
                    for (int j = 0; j < jsonArray.length(); j++) {
                        ServerModel newServerModel = JsonParser.fromJsonObject(jsonArray.getJSONObject(j), tClass);
                        // Rows are sorted by id: one listed in add goes to addData, anything else
                        // returned goes to updateData.
                        if (modelRUDID.add.contains(newServerModel.getId().toString())) {
                            modelRUDDATA.addData.add(newServerModel);
                        } else {
                            modelRUDDATA.updateData.add(newServerModel);
                        }
                    }
                }


                Log.e("brabenia_dataupdater_update_check", "compare addData after tables are obtained: " + (modelRUDID.add.size() == modelRUDDATA.addData.size() ? "True. Total: " :("False. Before: " + modelRUDID.add.size() + "; After: ")) + modelRUDDATA.addData.size());
                Log.e("brabenia_dataupdater_update_check", "compare updateData after tables are obtained: " + (modelRUDID.update.size() == modelRUDDATA.updateData.size() ? "True. Total: " :("False. Before: " + modelRUDID.update.size() + "; After: ")) + modelRUDDATA.updateData.size());
            }
            if (modelRUDID.remove.size() > 0) {
                modelRUDDATA.remove.addAll(modelRUDID.remove);
            }
            if (modelRUDID.add.size() > 0 || modelRUDID.update.size() > 0 || modelRUDID.remove.size() > 0) {
                changeData.put(updateModel.get(i), modelRUDDATA);
            }

            final float progress = 0.3f * (i + 1) / updateModel.size();
            if (looper == null) {
                mDataUpdateListener.onUpdateProgress(progress, site);
            } else {
                new Handler(looper).post(new Runnable() {
                    @Override
                    public void run() {
                        mDataUpdateListener.onUpdateProgress(progress, site);
                    }
                });
            }
        }
        return changeData;
    }

    /**
     * Ensures every added or updated image and ref file is on disk, queues superseded files and
     * removed folders with dataClear, and returns false only when interrupted. Progress runs from
     * 0.3 toward 0.95 and is reported directly from the update thread, not through the looper.
     */
    private boolean handleImgsAndRef(SiteConfig site, ModelRUDDATA mrImgs, ModelRUDDATA mrRef) throws IOException {
        int totalFileCnt = 0;
        boolean deleteDir = false;
        if (mrImgs != null) {
            totalFileCnt += mrImgs.updateData.size();
            totalFileCnt += mrImgs.addData.size();
            deleteDir = mrImgs.remove.size() > 0;
        }
        if (mrRef != null) {
            totalFileCnt += mrRef.updateData.size();
            totalFileCnt += mrRef.addData.size();
            deleteDir |= mrRef.remove.size() > 0;
        }
        // No files to fetch and nothing removed means there is no file work, so it succeeds at
        // once.
        if (totalFileCnt == 0 && !deleteDir) {
            return true;
        }
        int cnt = 0;
        if (mrImgs != null) {
            List imgs = new ArrayList<>();
            imgs.addAll(mrImgs.updateData);
            imgs.addAll(mrImgs.addData);
            for (int i = 0; i < imgs.size(); i++) {
                if (updateTask != null && updateTask.isInterrupted()) {
                    return false;
                }
                Img img = (Img) imgs.get(i);
                String checkFilePath = privateDir + "/" + "wherami" + "/" + site.key + "/" + img.getImPath();
                Log.e("brabenia_dataupdater_update_detail", "CheckFile:" + checkFilePath);
                File checkFile = new File(checkFilePath);
                if (!checkFile.exists()) {
                    Log.e("brabenia_dataupdater_update_detail", "No image");
                    // Only missing images are downloaded; existing ones are left as they are.
                    RequestFacade.updateDataFile(site, img.getImDlPath(), checkFile);
                }
                Log.e("brabenia_dataupdater_update_detail", "Finish.");
                // The current image is registered as ignored while every entry in its folder,
                // itself included, is added, so dataClear receives all its neighbours in that
                // folder.
                dataClear.addIgnoreFile(checkFile);
                File[] files = checkFile.getParentFile().listFiles();
                for (File file : files) {
                    dataClear.addFile(file);
                }
                // cnt counts images and refs together, e.g. with 13 files the first reports 0.3 +
                // 0.65 * 1 / 13 = 0.35.
                mDataUpdateListener.onUpdateProgress(0.3f + 0.65f * (++cnt) / totalFileCnt, site);
            }

            Log.e("brabenia_dataupdater_update_check", "Image - Update: " + mrImgs.updateData.size() + "; Add: " + mrImgs.addData.size());

            for (String id : mrImgs.remove) {
                // Ids are parsed as integers, so a non-numeric id throws NumberFormatException,
                // which reaches startUpdateData and ends in onUpdateDataFailed.
                String imDirPath = Img.getImDirPath(Integer.parseInt(id));
                File file = new File(privateDir + "/" + "wherami" + "/" + site.key + "/" + imDirPath);
                dataClear.addFile(file);
            }
        }

        if (mrRef != null) {
            List refs = new ArrayList<>();
            refs.addAll(mrRef.updateData);
            refs.addAll(mrRef.addData);
            for (int i = 0; i < refs.size(); i++) {
                if (updateTask != null && updateTask.isInterrupted()) {
                    return false;
                }
                Ref ref = (Ref) refs.get(i);
                String checkZipPath = privateDir + "/" + "wherami" + "/" + site.key + "/" + ref.getZipPath();
                String checkDirPath = zipPathToDirPath(checkZipPath) + "/";
                Log.e("brabenia_dataupdater_update_detail", "CheckFile:" + checkDirPath);
                File checkFile = new File(checkZipPath);
                File checkDir = new File(checkDirPath);

                boolean zipFileOk = checkFile.exists();

                // Only refs without an unpacked folder need work: the zip is downloaded if also
                // missing, then unpacked.
                if (!checkDir.exists()) {
                    if (!zipFileOk) {
                        Log.e("brabenia_dataupdater_update_detail", "No zip");
                        RequestFacade.updateDataFile(site, ref.getZipDlPath(), checkFile);
                    }
                    Log.e("brabenia_dataupdater_update_detail", "Has zip");
                    //Unzip
                    unZip(checkFile, checkDir);
                }

                Log.e("brabenia_dataupdater_update_detail", "Finish.");
                // The zip is always queued; the unpacked folder is ignored while all its siblings
                // in the parent folder are added.
                dataClear.addFile(checkFile);
                dataClear.addIgnoreFile(checkDir);
                File[] files = checkDir.getParentFile().listFiles();
                for (File file : files) {
                    dataClear.addFile(file);
                }
                mDataUpdateListener.onUpdateProgress(0.3f + (++cnt) * 0.65f / totalFileCnt, site);
            }

            Log.e("brabenia_dataupdater_update_check", "Ref - Update: " + mrRef.updateData.size() + "; Add: " + mrRef.addData.size());
            for (String id : mrRef.remove) {
                String zipdirPath = Ref.getZipDirPath(Integer.parseInt(id));
                File file = new File(privateDir + "/" + "wherami" + "/" + site.key + "/" + zipdirPath);
                dataClear.addFile(file);
            }

        }
        return true;

    }

    /**
     * Drops the last four characters, e.g. /x/r3.zip becomes /x/r3; a shorter string throws
     * StringIndexOutOfBoundsException.
     */
    private String zipPathToDirPath(String zipPath) {
        return zipPath.substring(0, zipPath.length() - 4);
    }

    /**
     * Per-model id lists from a version check: add holds ids only on the server, update ids on
     * both sides with different versions, remove ids only on the device.
     */
    class ModelRUDID {
        public final List<String> add = new ArrayList<>(); //id-primary key
        public final List<String> update = new ArrayList<>();//id-primary key
        public final List<String> remove = new ArrayList<>();//id-primary key
    }

    /**
     * Matches local rows against the server's id-to-version map. Example: local {1: v2, 2: v1} and
     * server {1: v3, 3: v1} give update [1], remove [2], add [3].
     */
    private ModelRUDID checkVersionsForModel(SiteConfig site, Class<? extends Model> model) throws Exception {
        Log.v("dataUpdater", "check version: " + model.toString());
        DBFacade dbFacade = DBFacade.get(site.key);
        Cursor clientDataCursor = dbFacade.getCursorForAll(model, new String[]{"id", "ver"}, "id");
        ModelRUDID modelRUDID = new ModelRUDID();
        try {
            Map<String, Integer> serverData = HttpRequest.getInstance().checkVersion(site, model.getAnnotation(Table.class).name());

            while (clientDataCursor.moveToNext()) {
                String cId = clientDataCursor.getString(clientDataCursor.getColumnIndex("_id"));
                int cVer = clientDataCursor.getInt(clientDataCursor.getColumnIndex("ver"));
                if (serverData.containsKey(cId)) {
                    if (!serverData.get(cId).equals(cVer)) {
                        modelRUDID.update.add(cId);//id同时存在
                    }
                    // Each matched id is removed from the server map, so whatever remains after
                    // the loop exists only on the server.
                    serverData.remove(cId);

                } else {
                    modelRUDID.remove.add(cId);//只存在在旧版
                }
            }
            for (String sId : serverData.keySet()) {
                modelRUDID.add.add(sId);
            }
        } finally {
            clientDataCursor.close();
        }

        return modelRUDID;
    }

    /**
     * Same as the three-argument form with overwrite set, so an existing destination is replaced.
     */
    public static void unZip(File inputFile, File outputFile)
            throws IOException {
        unZip(inputFile, outputFile, true);

    }

    /**
     * Extracts into a fresh temp directory first and then renames it onto outputFile, so a failed
     * extraction leaves the destination untouched. With overwrite false an existing destination
     * raises IOException.
     */
    public static void unZip(File inputFile, File outputFile, boolean overwrite)
            throws IOException {
        File temp = null;
        try {
            temp = Global.createTempDirectory("zip", ".wherami");

            unZipInternally(inputFile, temp);

            if (outputFile.exists()) {
                if (!overwrite) {
                    throw new IOException("A file with same name is already existed");
                } else if (!Global.deleteFiles(outputFile)) {
                    throw new IOException("Destination File can not be deleted");
                }
            } else {
                outputFile.mkdirs();
            }
            if (!temp.renameTo(outputFile)) {
                throw new IOException("The temp file cannot be moved to destination " +
                        "maybe because a file with the same name is already existed");
            }
        } finally {
            // Runs on success and failure; when Global.deleteFiles reports failure, deletion is
            // left to deleteOnExit.
            if (temp != null) {
                if (!Global.deleteFiles(temp)) {
                    temp.deleteOnExit();
                }
            }
        }
    }

    /**
     * Streams each entry to disk with a 1024-byte buffer, creating parent folders as needed; any
     * file whose name ends in .zip is then unpacked in turn into a sibling folder named without
     * that suffix, e.g. a/b.zip into a/b/.
     */
    public static void unZipInternally(File inputFile, File outputFile) throws IOException {
        Log.d("DataUpdater", "unZipInternally: "+ inputFile.getAbsolutePath());
        {

            outputFile.mkdirs();

            FileOutputStream tempOutFile = null;
            ZipEntry zipEntry;
            ZipInputStream zipinputstream = null;

            try {
                zipinputstream = new ZipInputStream(new FileInputStream(
                        inputFile));
                File parentOutputFile;
                byte[] buf = new byte[1024];
                int n;

                /**
                 * ZipEntry is a zip file and need to process again
                 */
                while ((zipEntry = zipinputstream.getNextEntry()) != null) {
                    if (zipEntry.isDirectory()) {
                        // Every entry name goes through entryFile, so one that resolves outside
                        // outputFile stops the whole extraction with IOException.
                        parentOutputFile = entryFile(outputFile, zipEntry.getName());
                        parentOutputFile.mkdirs();
                    } else {
                        parentOutputFile = entryFile(outputFile, zipEntry.getName());
                        parentOutputFile.getParentFile().mkdirs();
                        try {
                            tempOutFile = new FileOutputStream(parentOutputFile);
                            while ((n = zipinputstream.read(buf)) != -1)
                                tempOutFile.write(buf, 0, n);
                        } finally {
                            if (tempOutFile != null) {
                                tempOutFile.close();
                            }
                        }

                        String tempFileName = parentOutputFile.getName();
                        String[] filesNames = tempFileName.split("\\.");
                        String ext = filesNames[filesNames.length - 1];

                        if (filesNames != null && ext.equals("zip")) {
                            File nextParentOutputFile = new File(parentOutputFile.getParentFile(), tempFileName.substring(0, tempFileName.length() - 4));
                            unZipInternally(parentOutputFile, nextParentOutputFile);
                        }
                    }
                    // Closes the entry before the next one is read; after a nested zip, the outer
                    // stream resumes with its next entry.
                    zipinputstream.closeEntry();
                }
                Log.v("unzip", "unzip finished");
            } finally {
                if (zipinputstream != null) {
                    zipinputstream.close();
                }
            }
        }
    }

    /**
     * Compares canonical paths: the result must be the base itself or lie under it. With base
     * /d/x, entry ../y resolves to /d/y and is rejected.
     */
    private static File entryFile(File baseDir, String name) throws IOException {
        File file = new File(baseDir, name);
        String basePath = baseDir.getCanonicalPath();
        String path = file.getCanonicalPath();
        if (!path.equals(basePath) && !path.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry is outside of the target directory: " + name);
        }
        return file;
    }

    /**
     * Fetches the server stats, parses the first object into newStatData and compares it with the
     * first locally stored Stat, or null when none exists. An empty server array makes
     * getJSONObject(0) throw, failing the update.
     */
    public List<Class<? extends ServerModel>> getUpdateModels(SiteConfig site) throws Exception {
        String jsonString = RequestFacade.getStats(site);
        JSONArray jsonArray = new JSONArray(jsonString);

        newStatData = JsonParser.fromJsonObject(jsonArray.getJSONObject(0), Stat.class);
        List<Stat> stats = DBFacade.get(site.key).findAllByTable(Stat.class);
        Stat originstat = stats.size() == 0 ? null : stats.get(0);
        return newStatData.getChangedDBModels(originstat);
    }


    /**
     * Only sets the interrupt flag; the update loops poll it between items and then report
     * onUpdateCancelListener.
     */
    public void cancelUpdate() {
        if (updateTask != null) {
            updateTask.interrupt();
        }
    }

    /**
     * Copies the stream to icons2018File.zip in the private data directory, replacing any earlier
     * copy, and closes both streams. An IOException becomes a RuntimeException, which the download
     * thread's catch reports as onDownloadPkgFailed.
     */
    private File createFileFromInputStream(InputStream inputStream) {

        String parentDir = context.getApplicationContext().getDir("", context.MODE_PRIVATE).getParent();

        try {
            File f = new File(parentDir + "/" + "icons2018File.zip");
            try {
                OutputStream outputStream = new FileOutputStream(f);
                try {
                    byte buffer[] = new byte[1024];
                    int length = 0;

                    while ((length = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }
                } finally {
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }

            return f;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Called on the looper thread, when one is set, just before onDownloadPkgFinished.
     */
    private void checkForMissingIcons(Context context) {
    }
}
