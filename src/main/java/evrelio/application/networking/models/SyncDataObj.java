/*
 * Sync payload for Gson, whose five string fields map to JSON keys through their SerializedName
 * annotations.
 */
package evrelio.application.networking.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SyncDataObj {

    @SerializedName("appid")
    @Expose
    public String appid;

    @SerializedName("uid")
    @Expose
    public String uid;

    @SerializedName("log_data")
    @Expose
    public String log_data;

    @SerializedName("source")
    @Expose
    public String source;

    @SerializedName("version")
    @Expose
    public String version;

    /**
     * The constructor takes uid before appid, which is the reverse of the field order, so callers
     * must pass the arguments in this order.
     */
    public SyncDataObj(String uid, String appid, String log_data, String source, String version) {
        this.appid = appid;
        this.uid = uid;
        this.log_data = log_data;
        this.source = source;
        this.version = version;
    }

}
