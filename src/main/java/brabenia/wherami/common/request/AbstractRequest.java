/*
 * Stores the server address and the application context in static fields that every request
 * subclass shares, and reports whether the device has a connected network. Call init before
 * isSuccess, because the connectivity check reads the context that init stores; changeIpPort later
 * replaces only the address. Any error during the check is logged and reported as no connection.
 */
package brabenia.wherami.common.request;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public abstract class AbstractRequest
{

    /**
     * Static, so the context given to init is seen by every instance.
     */
    protected static Context mContext;
    /**
     * The server's ip.
     */
    public static String ip;
    /**
     * The server's port number.
     */
    public static int port;
    public static final int STATUS_OK = 0;
    public static final int STATUS_NO_SERVER = 1;
    public static final int STATUS_WRONG_RESULT = 2;
    public static boolean isDebugServerConfiged;
    protected int mStatus;

    public AbstractRequest()
    {
    }

    /**
     * define the IP and PORT of the server
     *
     * @param iPAddress
     * @param port
     */
    public static void init(Application application, String iPAddress, int port)
    {
        ip = iPAddress;
        AbstractRequest.port = port;
        // isSuccess passes this stored context to the connectivity check.
        AbstractRequest.mContext = application;
    }

    /**
     * change the IP and PORT of the server
     *
     * @param iPAddress
     * @param port
     */
    public static void changeIpPort(String iPAddress, int port)
    {
        ip = iPAddress;
        AbstractRequest.port = port;
    }

    public boolean isSuccess()
    {
        // The result depends only on network connectivity, not on mStatus.
        if (!checkNetworkState(mContext))
        {
            return false;
        }
        return true;
    }

    // 检查网络状态
    private boolean checkNetworkState(Context context)
    {
        try
        {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null)
            {
                NetworkInfo networkinfo = manager.getActiveNetworkInfo();
                if (networkinfo != null && networkinfo.isConnected())
                {

                    // Reports connected only when isConnected() is true and the state is
                    // CONNECTED.
                    if (networkinfo.getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception ends up here and the method returns false, including the
            // NullPointerException from a null context before init.
            Log.e("check network state", "network checking state error");
        }

        return false;
    }

}
