/*
 * Retrofit call sending a video address as the url query of /api/info, parsed into InfoClass.
 */
package com.downloader.videodownloader.playron.ClassesDailymotionRelated;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiUrl
{

    @GET("/api/info?")
    Call<InfoClass> getUrl(@Query("url") String videoUrl);
}
