/*
 * Retrofit turns each annotated method into an HTTP request; calling a method only builds a Call,
 * and nothing is sent until execute or enqueue. Reads are GETs whose JSON Gson decodes into the
 * model classes. Votes and the notification token are form-encoded POSTs, and the three message
 * calls post either a form or a multipart upload.
 */
package com.ixtatia.mobile.retrofit;

import com.ixtatia.mobile.retrofit.model.OnAirItem;
import com.ixtatia.mobile.retrofit.model.OnDemandItem;
import com.ixtatia.mobile.retrofit.model.RadioInfo;
import com.ixtatia.mobile.retrofit.model.RecentlyPlayedItem;

import org.json.JSONObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The station API. Paths are relative to the client's base URL; messages go to the absolute URL
 * an interaction names. Schedule ids travel as query parameters, so a null id leaves the
 * parameter out instead of failing when the call is built.
 */
public interface AiirService {

    /**
     * A null guid makes Retrofit throw IllegalArgumentException when the call is built, because
     * path values may not be null.
     */
    @GET("radio/{guid}")
    Call<RadioInfo> getRadioInfo(@Path("guid") String guid);

    /**
     * The body is a JSON array, so an empty list decodes to a zero-length array rather than null.
     */
    @GET("on-air")
    Call<OnAirItem[]> getOnAir(@Query("schedule_id") String scheduleId);

    @GET("recently-played")
    Call<RecentlyPlayedItem[]> getRecentlyPlayed(@Query("schedule_id") String scheduleId);

    @GET("on-demand/{id}")
    Call<OnDemandItem> getOnDemandItem(@Path("id") String id);

    /**
     * The three vote calls send the same fields and differ only in path; a field passed as null is
     * left out of the form.
     */
    @FormUrlEncoded
    @POST("votes/up")
    Call<JSONObject> postVoteUp(@Field("played_id") String playedId, @Field("track_id") String trackId,
                                @Field("identifier") String identifier);

    @FormUrlEncoded
    @POST("votes/down")
    Call<JSONObject> postVoteDown(@Field("played_id") String playedId, @Field("track_id") String trackId,
                                  @Field("identifier") String identifier);

    @FormUrlEncoded
    @POST("votes/cancel")
    Call<JSONObject> postVoteCancel(@Field("played_id") String playedId, @Field("track_id") String trackId,
                                    @Field("identifier") String identifier);

    @FormUrlEncoded
    @POST
    Call<ResultBoolean> postDirectMessage(@Url String url, @Field("api_key") String apiKey,
                                          @Field("station_guid") String stationGuid,
                                          @Field("name") String name, @Field("message") String message);

    @Multipart
    @POST
    Call<ResultBoolean> postAudioMessage(@Url String url, @Part MultipartBody.Part file,
                                         @Part("submitting_client_guid") RequestBody submittingClientGuid,
                                         @Part("station_guid") RequestBody stationGuid,
                                         @Part("name") RequestBody name);

    @Multipart
    @POST
    Call<ResultBoolean> postPhotoMessage(@Url String url, @Part MultipartBody.Part file,
                                         @Part("submitting_client_guid") RequestBody submittingClientGuid,
                                         @Part("station_guid") RequestBody stationGuid,
                                         @Part("name") RequestBody name,
                                         @Part("message") RequestBody message);

    @FormUrlEncoded
    @POST("notifications/register")
    Call<Boolean> postNotificationToken(@Field("token") String token, @Field("station_guid") String stationGuid,
                                        @Field("platform") String platform);
}
