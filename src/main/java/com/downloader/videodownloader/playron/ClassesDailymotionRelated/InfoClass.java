/*
 * Gson model of the /api/info reply; its info object is parsed into VideoFormater and returned by
 * getInfoObject.
 */
package com.downloader.videodownloader.playron.ClassesDailymotionRelated;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InfoClass
{

    @SerializedName("info")
    @Expose
    private VideoFormater videoFormater;

    public VideoFormater getInfoObject()
    {
        return videoFormater;
    }


}
