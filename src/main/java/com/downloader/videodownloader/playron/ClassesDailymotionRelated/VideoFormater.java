/*
 * Gson model of the info object: a text description plus the formats list, with each entry parsed
 * into QualityExtractorModelClass. Gson leaves either field null when the reply omits it.
 */
package com.downloader.videodownloader.playron.ClassesDailymotionRelated;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VideoFormater
{
    @SerializedName("description")
    @Expose
    private String description;

    @SerializedName("formats")
    @Expose
    private List<QualityExtractorModelClass> qualityExtractorModelClasses;

    public String getDescription()
    {
        return description;
    }

    public List<QualityExtractorModelClass> getQualityExtractorModelClasses()
    {
        return qualityExtractorModelClasses;
    }

}
