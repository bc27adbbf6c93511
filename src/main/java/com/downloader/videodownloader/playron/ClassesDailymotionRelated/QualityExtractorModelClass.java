/*
 * Gson model for one downloadable format. format_id fills videoQualityId, which the quality sheet
 * displays, and url holds that format's address. The id can also be replaced through its setter.
 */
package com.downloader.videodownloader.playron.ClassesDailymotionRelated;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class QualityExtractorModelClass
{
    @SerializedName("format_id")
    @Expose
    private String videoQualityId;

    @SerializedName("url")
    @Expose
    private String url;

    public String getVideoQualityId()
    {
        return videoQualityId;
    }

    public void setVideoQualityId(String videoQualityId)
    {
        this.videoQualityId = videoQualityId;
    }

    public String getUrl()
    {
        return url;
    }
}
