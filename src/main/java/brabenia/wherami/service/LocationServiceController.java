/*
 * Wraps a Messenger-based bound-service link to LocationService and turns its replies into
 * abstract callbacks that a subclass implements. Binding gives a Messenger to the service, and a
 * registration message hands the service a local Messenger to answer on. Replies are dispatched by
 * message code on the main looper, and location and path replies are first decoded from their
 * Bundle. The init, start and stop requests are sent only while remoteMessenger is non-null.
 * Requests made before the connection callback, or after a disconnect or unbind, are dropped
 * without notice.
 */
package brabenia.wherami.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.util.Pair;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import brabenia.wherami.dataapi.model.UserLocation;
import brabenia.wherami.lbs.datatype.Location;
import brabenia.wherami.lbs.datatype.Polygon;
import brabenia.wherami.utils.ConstantValue;

public abstract class LocationServiceController {

    /**
     * Null until onServiceConnected and cleared again on disconnect or unbind; every outgoing
     * request checks it before sending.
     */
    private Messenger remoteMessenger;
    /**
     * Given to the service as replyTo, so all replies from the service arrive at this Messenger's
     * Handler.
     */
    private Messenger localMessnenger;
    private ServiceConnection locationServiceConnection;

    /**
     * Both Messengers and the connection object are built here, so bindService can be called right
     * after construction.
     */
    public LocationServiceController(){
        initService();
    }

    private void initService() {
        // Bound to the main looper, so every abstract callback runs on the UI thread whatever
        // thread built this controller; unlisted message codes are ignored.
        localMessnenger = new Messenger( new Handler( Looper.getMainLooper() ){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case ConstantValue.MSG_LOCATION_SERVICE_DESTROYED:
                        onServiceDestroied();
                        break;
                    case ConstantValue.MSG_GET_LOCATION_RESULT:
                        List<UserLocation> ls = parseLocation(msg);
                        // A missing "area" (parseLocation returns null) and a zero point count
                        // both become an empty list, so onGetLocation never receives null.
                        if(ls == null || ls.size() == 0){
                            onGetLocation(new ArrayList<>());
                            break;
                        }
                        onGetLocation(ls);
                        break;
                    case ConstantValue.MSG_LOCATION_SERVICE_REGISTERED:
                        onLocationServiceRegistered();
                        break;


                    case ConstantValue.MSG_INIT_LOCUTIL_FINISHED:

                        onInitFinished();
                        break;

                    case ConstantValue.MSG_INIT_LOCATION_UTIL_FINISHED:
                        onInitLocationUtilFinish();
                        break;

                    case ConstantValue.MSG_WIFI_NOT_ENABLED_WHEN_SCANNING:
                        onWifiNotEnable();
                        break;

                    case ConstantValue.MSG_ANDROID_LOCATION_SERVICE_NOT_ENABLED_WHEN_SCANNING:
                        onAndroidLocationServiceNotEnable();
                        break;


                    case ConstantValue.MSG_GET_SHORTEST_PATH_BY_POLYGON_SUCCESS:
                        Pair<Pair<List<Location>, Float>, Polygon> result = parsePath(msg);
                        // parsePath returns null only for an empty "path" string, and that case is
                        // passed on as two null arguments.
                        if(result==null){
                            onGetNavigationPath(null, null);
                        }else {
                            onGetNavigationPath(result.first, result.second);
                        }
                        break;

                    case ConstantValue.MSG_ALGORITHM_DATA_READ_BEGIN:
                        onDataReadBegin();
                        break;
                }
            }
        });

        locationServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.v("service", "onServiceDisconnected");
                // Only the reference is cleared; no subclass callback is invoked here.
                remoteMessenger = null;
            }

            @Override
            public void onServiceConnected(ComponentName componentName,
                                           IBinder iBinder) {
                Log.v("service", "onServiceConnected");
                remoteMessenger = new Messenger( iBinder );

                // register this client so the service can reply to it
                Message msg = Message.obtain( null, LocationService.REGISTER_SERVICE );
                msg.replyTo = localMessnenger;

                try {
                    remoteMessenger.send( msg );
                } catch ( RemoteException e ) {
                    // A failed registration send is only printed; remoteMessenger stays set and no
                    // retry follows.
                    e.printStackTrace();

                }
            }
        };
    }

    /**
     * Reports only that a binder is held, not that the registration message reached the service.
     */
    public boolean isServiceConnected(){
        return remoteMessenger != null;
    }

    public void bindService(Activity activity){
        // BIND_AUTO_CREATE starts the service if needed; the connection arrives later through
        // locationServiceConnection, so requests sent immediately after this call are dropped.
        activity.bindService( new Intent( activity, LocationService.class ), locationServiceConnection, Context.BIND_AUTO_CREATE );
    }

    public void unbindService(Activity activity){
        activity.unbindService(locationServiceConnection);
        // Android does not call onServiceDisconnected for a client-initiated unbind, so the
        // reference is cleared here to stop further sends.
        remoteMessenger = null;
    }



    public void initLocalization(String siteName){
        Message startMessage = new Message();
        startMessage.what = LocationService.INIT_LOCATION_UTIL;
        Bundle bundle = new Bundle();
        // The site name travels in the message Bundle under the key "siteName".
        bundle.putString("siteName", siteName);
        startMessage.setData(bundle);
        try{
            if(remoteMessenger != null){
                remoteMessenger.send( startMessage );
            }
        }catch ( RemoteException e ){
            e.printStackTrace();
        }
    }

    /**
     * Sends a bare START_LOCATION code with no data; silently skipped when not connected.
     */
    public void startLocalization(){
        Message startMessage = new Message();
        startMessage.what = LocationService.START_LOCATION;
        try{
            if(remoteMessenger != null){
                remoteMessenger.send( startMessage );
            }
        }catch ( RemoteException e ){
            e.printStackTrace();
        }
    }


    /**
     * Sends a bare STOP_LOCATION code; silently skipped when not connected.
     */
    public void stopLocalization(){
        Message stopMessage = new Message();
        stopMessage.what = LocationService.STOP_LOCATION;

        try{
            if(remoteMessenger != null){
                remoteMessenger.send( stopMessage );
            }
        }catch ( RemoteException e ){
            e.printStackTrace();
        }
    }



    /**
     * Each callback matches one message code in the Handler above and is invoked on the main
     * thread.
     */
    public abstract void onDataReadBegin();
    public abstract void onGetNavigationPath(Pair<List<Location>, Float> path, Polygon area);
    public abstract void onLocationServiceRegistered();
    public abstract void onWifiNotEnable();
    public abstract void onAndroidLocationServiceNotEnable();
    public abstract void onInitLocationUtilFinish();
    public abstract void onInitFinished();
    public abstract void onGetLocation(List<UserLocation> location);
    public abstract void onServiceDestroied();


    /**
     * Reads "area" as a String holding an integer and "pointCount", then for each i the Float keys
     * "x"+i, "y"+i and "radius"+i. For example, a pointCount of 2 reads x0, y0, radius0, x1, y1,
     * radius1 and builds two UserLocations that share the same area number and have an empty first
     * argument.
     */
    private List<UserLocation> parseLocation( Message msg ) {
        Bundle data = msg.getData();
        String area = (String) data.get("area");
        if(area == null){
            return null;
        }

        // Unboxing requires "pointCount" whenever "area" is present; a non-numeric area makes
        // Integer.valueOf throw NumberFormatException.
        int pointCount = (Integer) data.get("pointCount");
        List<UserLocation> ls = new ArrayList<>();
        for(int i = 0; i < pointCount; i++) {
            Log.v("service", "x:" + (Float) data.get("x" +i));
            ls.add(new UserLocation("", Integer.valueOf(area),
                            new PointF((Float) data.get("x" + i), (Float) data.get("y" + i)), (Float) data.get("radius" + i)));
        }
        return ls;
    }

    /**
     * The "path" value holds points separated by ";", and each point is an int followed by two
     * floats, separated by commas. For example, "1,2.0,3.0;1,4.0,5.0" yields [(1,[4,5]),
     * (1,[2,3])]. "distance" is read with Bundle.getFloat, so it is 0 when absent, and the polygon
     * stays null unless a "polygon" key exists.
     */
    private Pair<Pair<List<Location>, Float>, Polygon> parsePath( Message msg ) {
        Bundle data = msg.getData();
        List<Location> path = new ArrayList<>();
        String json = data.getString("path");

        // Only an empty string yields null; the "path" key itself must be present.
        if(json.equals("")) return null;

        // points arrive in reverse order
        String[] pointStrs = json.split(";");
        for(int i = pointStrs.length - 1; i >= 0; i--){
            String pointstr = pointStrs[i];
            String[] elemnets = pointstr.split(",");
            path.add(new Location(Integer.parseInt(elemnets[0]), new float[]{Float.parseFloat(elemnets[1]), Float.parseFloat(elemnets[2])}));
        }

        Polygon p = null;
        if(data.containsKey("polygon")) {
            json = data.getString("polygon");
            p = new Polygon(json);
        }
        return new Pair<>(new Pair<>(path, data.getFloat("distance")), p);
    }


}
