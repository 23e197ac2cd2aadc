/*
 * Each call builds a fresh Retrofit instance and service proxy around the one static OkHttpClient.
 * getClient resolves the current station's base URL and hands it to getPostClient.
 */
package com.ixtatia.mobile.retrofit;

import android.content.Context;

import com.ixtatia.mobile.util.CurrentBasicStationInfo;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the station API service. All services share one OkHttp client, so they share its
 * connection pool and threads.
 */
public class AiirRetrofitClient {

    private static final OkHttpClient httpClient = new OkHttpClient();

    /**
     * The service for the current station's base URL (in memory, stored, or the resource default).
     */
    public static AiirService getClient(Context context) {
        return getPostClient(CurrentBasicStationInfo.Companion.getInstance().getBaseUrl(context));
    }

    /**
     * The service for the given base URL. Retrofit resolves relative paths against a base URL only
     * when it ends in "/", so one is added where missing: "http://host/api" becomes
     * "http://host/api/".
     */
    public static AiirService getPostClient(String baseUrl) {
        // A null baseUrl throws NullPointerException here, before Retrofit is reached.
        String base = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        // Gson decodes response bodies into the model classes by their SerializedName fields.
        return new Retrofit.Builder()
                .baseUrl(base)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(AiirService.class);
    }
}
