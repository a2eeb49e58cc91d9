/*
 * Declares the server's HTTP endpoints for Retrofit, which generates the implementation. Every
 * call is a POST whose arguments become query parameters, a path segment or a JSON body. Gson
 * parses each reply into GalvetroAuthResponse, and an RxJava Observable emits it. Nothing is sent
 * until the Observable is subscribed.
 */
package evrelio.application.networking;

import io.reactivex.Observable;

import evrelio.application.networking.models.GalvetroAuthResponse;
import evrelio.application.networking.models.SyncDataObj;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SagaDigitsApi {
    @POST("requestAppInfo")
    Observable<GalvetroAuthResponse> requestAppInfo(@Query("name") String name);

    @POST("requestToken")
    Observable<GalvetroAuthResponse> requestToken(@Query("id") String id, @Query("secret") String secret);

    @POST("loc")
    Observable<GalvetroAuthResponse> verifyToken(@Query("token") String token);

    /**
     * The name argument fills the {name} path segment, and the SyncDataObj is serialized into the
     * JSON body.
     */
    @POST("{name}/synchronization")
    @Headers("Content-Type: application/json; charset=utf-8")
    Observable<GalvetroAuthResponse> updateData(@Path("name") String name,
                                                   @Query("token") String token,
                                                   @Body SyncDataObj syncDataObj);
}
