/*
 * Declares a Retrofit service whose single call posts four form fields and delivers the JSON reply
 * as an RxJava Observable.
 */
package com.downloader.videodownloader.playron.UtilityClasses;

import com.google.gson.JsonObject;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface APIServices {

    @FormUrlEncoded
    @POST
    Observable<JsonObject> callSnackVideo(@Url String append, @Field("shortKey") String shortKey,
                                          @Field("os") String os, @Field("sig") String sig,
                                          @Field("client_key") String clientKey);

}
