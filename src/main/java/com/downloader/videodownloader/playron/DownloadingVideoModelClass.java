/*
 * Holds one queue entry's file name, source url, status text, byte counts and percentage, and
 * formats the byte counts for the download list rows. Status starts as "Not Downloading" and
 * progress at 0, so a new entry shows an indeterminate bar until its status changes.
 */
package com.downloader.videodownloader.playron;

import java.util.Formatter;

public class DownloadingVideoModelClass {
    String downloadingStatus = "Not Downloading";
    double totalBytes, downloadedBytes;
    int progress = 0;
    String fileName;
    boolean isDownloadingAllowed=true;
    String url;

    public DownloadingVideoModelClass(String fileName, String url) {
        this.fileName = fileName;
        this.url = url;
    }

    public int getProgress() {
        return progress;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Splits on a literal dot and uses the second part only when there are exactly two parts:
     * "clip.webm" gives "webm", while "clip" or "my.clip.mp4" fall back to "mp4".
     */
    public String getExtention() {
        return (fileName.split("[.]").length == 2) ? fileName.split("[.]")[1] : "mp4";
    }

    public void setDownloadingStatus(String status) {
        this.downloadingStatus = status;
    }

    public String getDownloadingStatus() {
        return downloadingStatus;
    }

    public String getUrl() {
        return url;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Converts bytes to megabytes by dividing by 1024 twice and prints two decimals in the default
     * locale: 5242880 of 10485760 bytes gives "5.00Mb /10.00Mb".
     */
    public String getDownloadDataInfo() {
        double downloadedMbs = downloadedBytes / 1024 / 1024;
        double totalMbs = totalBytes / 1024 / 1024;
        Formatter downloadedformatter = new Formatter();
        downloadedformatter.format("%.2f", downloadedMbs);

        Formatter totalformatter = new Formatter();
        totalformatter.format("%.2f", totalMbs);
        return downloadedformatter+"Mb"+" /"+totalformatter+"Mb";
    }

    public double getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setTotalBytes(double totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setDownloadedBytes(double downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public void setDownloadingAllowed(boolean downloadingAllowed) {
        isDownloadingAllowed = downloadingAllowed;
    }

    public boolean isDownloadingAllowed() {
        return isDownloadingAllowed;
    }
}
