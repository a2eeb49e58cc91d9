package evrelio.application.networking.models;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import evrelio.application.networking.BaseResponse;

/**
 * Reply of the analytics server: requestAppInfo gives id and secret, requestToken gives
 * access_token and my_key (the key the log data is encrypted with), synchronization gives message.
 */
public class GalvetroAuthResponse extends BaseResponse {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("secret")
    @Expose
    private String secret;

    @SerializedName("access_token")
    @Expose
    private String accessToken;

    @SerializedName("my_key")
    @Expose
    private String myKey;

    @SerializedName("message")
    @Expose
    private String message;

    public String getId() {
        return id;
    }

    public String getSecret() {
        return secret;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getMyKey() {
        return myKey;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
