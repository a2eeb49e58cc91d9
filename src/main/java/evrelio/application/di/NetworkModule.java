/*
 * Stores app events as LogDataItem rows in a local Realm database and uploads them to a server in
 * encrypted batches. registerLocationEngine saves the name used in the upload path. It then
 * fetches an app id and secret and trades them for the access token and key that later uploads
 * use. syncDataToServer turns a position object into a row, drops location updates that come too
 * soon, and passes the row to saveToRealmDBAndSync. That method saves the row and, once enough
 * rows are stored or a push is forced, sends them all and clears the table on a success reply.
 * Network replies arrive on RxJava io threads and write to the shared fields accessToken and
 * myKey.
 */
package evrelio.application.di;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;

import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import evrelio.ConstantValue;
import evrelio.LocationEngine;
import evrelio.application.SyncDataEvent;
import evrelio.application.networking.SagaDigitsApi;
import evrelio.application.networking.models.GalvetroAuthResponse;
import evrelio.application.networking.models.SyncDataObj;
import evrelio.model.realm.LogDataItem;

import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.UserLocation;
import brabenia.wherami.lbs.datatype.Location;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class NetworkModule {

    private final String TAG = "NetworkModule";

    private  String secureAndroidId = "";
    private String name = "";
    private String APIUserID = "";
    /**
     * Filled by registerLocationEngine; until its token request answers, uploads send the empty
     * string as token.
     */
    private String accessToken = "";
    /**
     * Encryption key for uploads; set from the token response, or to the stored device id by
     * saveToRealmDBAndSync while still empty.
     */
    private  String myKey = "";

    private SagaDigitsApi sagaDigitsApi;
    private Context context;

    /**
     * Last location-update row that was saved; syncDataToServer compares each new location update
     * against its time and area.
     */
    private LogDataItem logDataItemLocationUpdatedRef = null;

    private int retryCounter = 0;

    /**
     * Builds the API client for ConstantValue.BASE_URL and sets up Realm, so it must run before
     * any method here that opens Realm.
     */
    public NetworkModule(Context context){
        sagaDigitsApi = new Retrofit.Builder()
                .baseUrl(ConstantValue.BASE_URL)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(SagaDigitsApi.class);

        secureAndroidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Realm.init must come before a configuration is built; the default configuration set here
        // is what every Realm.getDefaultInstance call below opens.
        Realm.init(context);
        // With deleteRealmIfMigrationNeeded, a schema change deletes the database, including rows
        // not yet uploaded, instead of failing to open.
        RealmConfiguration config = new RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .build();
        Realm.setDefaultConfiguration(config);

        this.context = context;
    }

    /**
     * Replaces the client with one for another server, built the same way as in the constructor;
     * Retrofit rejects a base URL that does not end in a slash.
     */
    public void setBaseURL(String baseURL){
        sagaDigitsApi = new Retrofit.Builder()
                .baseUrl(baseURL)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(SagaDigitsApi.class);
    }

    /**
     * Runs in two steps on an io thread: requestAppInfo returns an id and secret, flatMap passes
     * them to requestToken, and onNext keeps the token and key. The method returns at once, so
     * these fields are only set when the replies arrive; uploads made before then use an empty
     * token.
     */
    public void registerLocationEngine(@NonNull String name){
        this.name = name;
        sagaDigitsApi.requestAppInfo(name)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<GalvetroAuthResponse, ObservableSource<? extends GalvetroAuthResponse>>() {
                    @Override
                    public ObservableSource<? extends GalvetroAuthResponse> apply(GalvetroAuthResponse galvetroAuthResponse) throws Exception {
                        APIUserID = galvetroAuthResponse.getId();
                        APIUserID = galvetroAuthResponse.getId();
                        if(ConstantValue.debug)
                            Log.d(TAG,"requestAppInfo: " + galvetroAuthResponse.toString());
                        // The returned Observable replaces the first reply, so the observer below
                        // sees only the token response.
                        return sagaDigitsApi.requestToken(galvetroAuthResponse.getId(),galvetroAuthResponse.getSecret());
                    }
                })
                .subscribeWith(new DisposableObserver<GalvetroAuthResponse>() {
                    @Override
                    public void onNext(GalvetroAuthResponse value) {
                        if(ConstantValue.debug)
                            Log.d(TAG,"onrequestToken: " + value.toString());
                        accessToken = value.getAccessToken();
                        myKey = value.getMyKey();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * Builds one row from a position object and an event, stamped with the current time. event
     * must not be null, because its toString is called. A null data gives position 0,0 in area 0;
     * a type not listed below sets no position or area.
     */
    public void syncDataToServer(Object data, SyncDataEvent event, String options){
        LogDataItem item = new LogDataItem();
        item.setDate(getCurrentDateTimeLong());
        if(data==null){
            item.setX(0);
            item.setY(0);
            item.setArea(0);
        }
        else if(data instanceof LocationEngine.Location){
            LocationEngine.Location location = (LocationEngine.Location)data;
            item.setX(location.x);
            item.setY(location.y);
            item.setArea(location.areaId);
        }else if(data instanceof Facility){
            Facility facility = (Facility)data;
            item.setX(facility.getLogoLocX());
            item.setY(facility.getLogoLocY());
            item.setArea(facility.getAreaID());
        }
        else if(data instanceof UserLocation){
            UserLocation location = (UserLocation)data;
            item.setX(location.getPoint().x);
            item.setY(location.getPoint().y);
            item.setArea(location.getAreaId());
        }
        else if(data instanceof Location){
            // This type keeps its point as an array: index 0 is x and index 1 is y.
            brabenia.wherami.lbs.datatype.Location location = (brabenia.wherami.lbs.datatype.Location) data;
            item.setX(location.pts[0]);
            item.setY(location.pts[1]);
            item.setArea(location.areaId);
        }
        item.setLanguage(LanguageController.getLanguage());
        item.setEvent(event.toString());
        item.setOptions(options);
        // Only location updates are thinned; every other event is saved at once. Example: the last
        // saved update is at 10000 ms in area 3. A new one at 14000 ms in area 3 fails both tests
        // and is dropped. One at 15001 ms, or at 14000 ms in area 4, is saved and becomes the new
        // reference. An update exactly 5000 ms later is still dropped, since the test is strict.
        if(event==SyncDataEvent.ON_LOCATION_UPDATED_EVENT){
            Log.d(TAG,"saveToRealmDBListItem onlock0: "+new Gson().toJson(item).toString());
            if(logDataItemLocationUpdatedRef!=null)
                Log.d(TAG,"saveToRealmDBListItem onlock1: "+new Gson().toJson(logDataItemLocationUpdatedRef).toString());
            // Location updates are only stored when older than 5 seconds or in another area
            if(logDataItemLocationUpdatedRef==null
                    || (logDataItemLocationUpdatedRef!=null && logDataItemLocationUpdatedRef.getDate()<item.getDate()-5000)
                    || (logDataItemLocationUpdatedRef!=null && logDataItemLocationUpdatedRef.getArea()!=item.getArea()) ) {
                // Only saved rows become the reference, so dropped updates never move the 5-second
                // window forward.
                logDataItemLocationUpdatedRef = item;
                Log.d(TAG,"saveToRealmDBListItem onlock 2: "+new Gson().toJson(item).toString());
                Log.d(TAG,"saveToRealmDBListItem onlock 3: "+new Gson().toJson(logDataItemLocationUpdatedRef).toString());
                saveToRealmDBAndSync(item, false);
            }else{
                Log.d(TAG,"saveToRealmDBListItem onlock 4: "+new Gson().toJson(item).toString());
                if(logDataItemLocationUpdatedRef!=null)
                    Log.d(TAG,"saveToRealmDBListItem onlock 5: "+new Gson().toJson(logDataItemLocationUpdatedRef).toString());
                return;
            }
        }else {
            saveToRealmDBAndSync(item, false);
        }
    }

    /**
     * Saves the row if it is not null. Then, when the stored count reaches
     * ConstantValue.OVERHEAD_LIMIT or forcePush is true, it uploads every stored row. Passing null
     * with forcePush true sends what is stored without adding a row.
     */
    public void saveToRealmDBAndSync(final LogDataItem logDataItem, final boolean forcePush){
        Log.d(TAG,"saveToRealmDBListItem: "+new Gson().toJson(logDataItem).toString());
        Realm realm = Realm.getDefaultInstance();
        RealmResults<LogDataItem> results = realm.where(LogDataItem.class).findAll();
        try {
            if (logDataItem != null) {
                // Persist your data in a transaction
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realm.copyToRealmOrUpdate(logDataItem);
                    }
                });
            }
            final List<LogDataItem> logDataList;
            // copyFromRealm makes plain objects that stay usable after realm.close() in the
            // finally block; the upload callback needs this because it runs later on another
            // thread.
            logDataList = new ArrayList<>(realm.copyFromRealm(results));
            if (logDataList.size() >= ConstantValue.OVERHEAD_LIMIT || forcePush) {
                SharedPreferences sharedpreferences = context.getSharedPreferences("myPref",
                        Context.MODE_PRIVATE);
                // A random id is created on the first upload and saved with commit, so the same
                // device id is sent on every later upload.
                String uniqueID = sharedpreferences.getString("user_id", null);
                if (uniqueID == null) {
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    uniqueID = UUID.randomUUID().toString();
                    editor.putString("user_id", uniqueID).commit();
                }
                // The whole list is serialized to one JSON array and encrypted as a single string.
                String data = new Gson().toJson(logDataList).toString();
                String iv = "1234123412341234";
                String encryptedDataString = "";
                try{
                    // Without a key from the server, the device id is used as key
                    if(myKey==null || myKey.equals(""))
                        myKey = uniqueID;
                    CryptLib cryptLib = new CryptLib();
                    encryptedDataString = cryptLib.encrypt(data, myKey, iv);
                    System.out.println("encryptedString " + encryptedDataString);
                    String decryptedString = cryptLib.decrypt(encryptedDataString, myKey, iv);
                    System.out.println("decryptedString "+decryptedString);
                }catch (Exception e){
                    e.printStackTrace();
                }
                Log.d(TAG, "uniqueID: " + uniqueID);
                String appVersion = "";
                try {
                    // Only versionName is read; if the package lookup fails it stays empty and the
                    // upload still proceeds.
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                    appVersion = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Callbacks run on an io thread, since there is no observeOn. The path uses the
                // name from registerLocationEngine, and the token may still be empty.
                sagaDigitsApi.updateData(name,accessToken,new SyncDataObj(uniqueID,"YOUR_APP_ID",encryptedDataString,"Android", appVersion))
                        .subscribeOn(Schedulers.io())
                        .subscribeWith(new DisposableObserver<GalvetroAuthResponse>() {
                            @Override
                            public void onNext(GalvetroAuthResponse value) {
                                if(ConstantValue.debug) {
                                    for (LogDataItem logDataItem : logDataList)
                                        Log.d(TAG,"saveToRealmDBListItem "+logDataItem.getJSONString());
                                    Log.d(TAG,"syncDataToServerResponse: "+value.toString());
                                }
                                // Only this message, compared without regard to case, counts as
                                // success; any other reply keeps the rows for the next upload.
                                if(value.getMessage().equalsIgnoreCase("Synchronization success.")){
                                    // A new instance is opened here because a Realm instance is
                                    // bound to the thread that opened it, and the outer one is
                                    // already closed.
                                    Realm realmLocal = Realm.getDefaultInstance();
                                    try {
                                        realmLocal.executeTransaction(new Realm.Transaction() {
                                            @Override
                                            public void execute(Realm realm) {
                                                // Delete all the items in the realm.
                                                RealmResults<LogDataItem> results = realm.where(LogDataItem.class).findAll();
                                                results.deleteAllFromRealm();
                                            }
                                        });
                                    }finally {
                                        realmLocal.close();
                                    }
                                }else{
                                    if(!forcePush && retryCounter<10){
                                        // A failed normal upload doubles the shared threshold, for
                                        // example from 20 to 40 rows, so the next upload waits for
                                        // more stored rows.
                                        ConstantValue.OVERHEAD_LIMIT *= 2;
                                        retryCounter = 0;
                                    }else {
                                        retryCounter++;
                                    }
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Network failures are only logged; the rows stay stored and go
                                // out with the next upload.
                                Log.d(TAG,"syncDataToServerResponse: "+e.getLocalizedMessage());
                            }

                            @Override
                            public void onComplete() {
                                Log.d(TAG,"syncDataToServerResponse: "+"onCompleted");
                            }
                        });
            }
        }finally {
            // Closes the instance opened by this call; the upload callback does not use it.
            realm.close();
        }
    }

    /**
     * Returns milliseconds since the epoch, which do not depend on a time zone, so the 5000 ms
     * comparison in syncDataToServer works on these values.
     */
    private long getCurrentDateTimeLong(){
        Date date = new Date();
        SimpleDateFormat temp = new SimpleDateFormat("EEE, MMM d, yyyy hh:mm:ss a z");
        temp.setTimeZone(TimeZone.getTimeZone("GMT"));
        return  date.getTime();
    }
}
