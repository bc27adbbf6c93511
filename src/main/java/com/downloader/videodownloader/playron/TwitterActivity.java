/*
 * Lets the user paste a post link, turns it into a direct video URL through a remote JSON
 * endpoint, and queues that video for download. A press on the download button goes to
 * startTwitterVideoDownload, which either shows a loaded interstitial ad first or calls
 * linkExtractor. linkExtractor posts the id that idExtractor cuts out of the link, reads the "url"
 * value from the reply, builds a file name and opens showDownloadBox. The dialog's download button
 * passes the name and URL to getPermission, which stores them in fields. downloadFile then appends
 * them to the shared downloadFilesList and starts ForegroundService only when that list was empty.
 */
package com.downloader.videodownloader.playron;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.downloader.downloader.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import static com.downloader.videodownloader.playron.UtilityClasses.Utilities.EXTERNAL_STORAGE_PERMISSION_CODE;
import static com.downloader.videodownloader.playron.UtilityClasses.Utilities.USER_INTERACTION_COUNTER;
import static com.downloader.videodownloader.playron.UtilityClasses.Utilities.USER_INTERACTION_COUNTER_LIMIT;
import static com.downloader.videodownloader.playron.UtilityClasses.Utilities.downloadFilesList;
import static com.downloader.videodownloader.playron.UtilityClasses.Utilities.filterName;
import static com.downloader.videodownloader.playron.UtilityClasses.Utilities.splitter;

public class TwitterActivity extends AppCompatActivity {

    /**
     * Progress overlay. linkExtractor shows it before each lookup request, and the response
     * handlers hide it.
     */
    private LinearLayout loadingScreenLayout;
    private EditText text;
    /**
     * idExtractor sets this on every call. It only chooses which failure toast linkExtractor
     * shows.
     */
    private boolean isBroadcast = false;
    /**
     * fileName and videoUrl carry the user's chosen name and the resolved URL from getPermission
     * to downloadFile. They are needed because the permission result arrives later in
     * onRequestPermissionsResult, which has no way to pass them.
     */
    private String fileName;
    private String videoUrl;
    /**
     * Null until a load succeeds, and null again after a failed show. startTwitterVideoDownload
     * shows the ad only when this is non-null.
     */
    private InterstitialAd mInterstitialad;
    /**
     * The view whose press was used up by the interstitial. The full-screen callbacks call
     * performClick on it to resume the press. It is assigned only on the ad branch.
     */
    View click;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter);
        smallNativeAdInitializer();
        Interstitial();
        // Must run before any download press, because startTwitterVideoDownload reads
        // loadingScreenLayout and text.
        init();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for the storage request resumes the download, using the name and URL that
        // getPermission stored before asking. A denial or an empty result does nothing.
        if (requestCode == EXTERNAL_STORAGE_PERMISSION_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            downloadFile();
    }

    /**
     * Returns the text after the first '/' that follows "status" or "broadcasts", stopping before
     * '?' when the link has one. Example: ".../user/status/12345?s=20" gives "status/12345?s=20"
     * from the keyword on, and then "12345". A link with neither keyword is returned unchanged.
     */
    public String idExtractor(String link) {
        // Reset first, so an earlier broadcast link does not change the toast shown for this one.
        isBroadcast = false;
        if (link.contains("status")) {
            if (link.contains("?")) {
                String value = link.substring(link.indexOf("status"));
                link = value.substring(value.indexOf("/") + 1, value.indexOf("?"));
            } else {
                String value = link.substring(link.indexOf("status"));
                link = value.substring(value.indexOf("/") + 1);
            }
        } else if (link.contains("broadcasts")) {
            if (link.contains("?")) {
                String value = link.substring(link.indexOf("broadcasts"));
                link = value.substring(value.indexOf("/") + 1, value.indexOf("?"));
            } else {
                String value = link.substring(link.indexOf("broadcasts"));
                link = value.substring(value.indexOf("/") + 1);
            }
            isBroadcast = true;
        }
        return link;
    }

    /**
     * Click handler for the download button. Once USER_INTERACTION_COUNTER reaches
     * USER_INTERACTION_COUNTER_LIMIT and an ad is ready, the press goes to the ad and the lookup
     * waits for the ad callbacks. Otherwise each press adds one to the counter and starts a
     * lookup.
     */
    public void startTwitterVideoDownload(View view) {
        if(USER_INTERACTION_COUNTER >= USER_INTERACTION_COUNTER_LIMIT && mInterstitialad!=null) {
            click = view;
            mInterstitialad.show(this);
        }else {
            USER_INTERACTION_COUNTER++;
            // Toggles the overlay, but linkExtractor sets it to VISIBLE right after, so it is
            // shown during the request either way.
            if (loadingScreenLayout.getVisibility() == View.VISIBLE) {
                loadingScreenLayout.setVisibility(View.GONE);
            } else {
                loadingScreenLayout.setVisibility(View.VISIBLE);
            }
            // Cleared so each lookup starts without a name left over from an earlier one.
            fileName = null;
            linkExtractor(text.getText().toString().trim());
        }
    }

    /**
     * Appends the stored name and URL as one queue entry. The service is started only for the
     * first entry. Later entries are reached when VideoDownloaderClass.proceedToNextUrl moves on
     * by index.
     */
    private void downloadFile() {
        if (downloadFilesList.isEmpty()) {
            downloadFilesList.add(new DownloadingVideoModelClass(fileName, videoUrl));
            ContextCompat.startForegroundService(TwitterActivity.this, new Intent(TwitterActivity.this, ForegroundService.class));
        } else {
            downloadFilesList.add(new DownloadingVideoModelClass(fileName, videoUrl));
        }
    }

    /**
     * Non-cancelable dialog with the file name prefilled from fileName. Cancel only closes it.
     * Download closes it and passes the trimmed, possibly edited name and the resolved URL to
     * getPermission.
     */
    private void showDownloadBox(String videoUrl) {
        Dialog dialogBox = new Dialog(this);
        dialogBox.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogBox.setContentView(R.layout.dialog_box_download_video);
        dialogBox.getWindow().setBackgroundDrawableResource(R.drawable.bg_blue_round);
        dialogBox.setCancelable(false);
        TextView cancel = dialogBox.findViewById(R.id.tv_cancel);
        TextView download = dialogBox.findViewById(R.id.download_text_view);
        EditText editText = dialogBox.findViewById(R.id.et_video_name);
        editText.setText(fileName);
        cancel.setOnClickListener(v -> dialogBox.cancel());
        download.setOnClickListener(v -> {
            dialogBox.cancel();
            getPermission(editText.getText().toString().trim(), videoUrl);
        });
        dialogBox.show();
    }

    /**
     * Both values are stored before the check, so downloadFile has them whether it runs now or
     * later from onRequestPermissionsResult.
     */
    private void getPermission(String fileName, String videoUrl) {
        this.fileName = fileName;
        this.videoUrl = videoUrl;
        if (ContextCompat.checkSelfPermission(TwitterActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSION_CODE);
        } else {
            downloadFile();
        }
    }

    /**
     * Posts the extracted id as the form field "id" and searches the JSON reply as plain text
     * rather than reading it by key.
     */
    private void linkExtractor(String link) {
        loadingScreenLayout.setVisibility(View.VISIBLE);
        AndroidNetworking.post("https://twittervideodownloaderpro.com/twittervideodownloadv2/index.php")
                .setPriority(Priority.HIGH).addBodyParameter("id", idExtractor(link)).build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                loadingScreenLayout.setVisibility(View.GONE);
                String json = response.toString();
                // Only the first occurrence of "url" counts. The value is cut between the quote
                // positions that splitter returns for indexes 1 and 2 of the text that starts
                // there.
                if (json.contains("url")) {
                    String str = json.substring(json.indexOf("url"));
                    int start = splitter(str, "\"", 1);
                    int end = splitter(str, "\"", 2);
                    String url = str.substring(start + 1, end);
                    if (url.contains("\\"))
                        url = url.replace("\\", "");
                    // Only a well-formed URL leads to the naming step and the dialog. Anything
                    // else falls through to the failure toast.
                    if (URLUtil.isValidUrl(url)) {
                        fileName = filterName(fileName);
                        if (fileName != null && !fileName.equals("")) {
                            // A non-empty filtered name gets ".mp4" added. A null or empty one is
                            // replaced by the current time in yyyy_MM_dd HH:mm form followed by
                            // "_twit.mp4".
                            fileName += ".mp4";
                        } else {
                            SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd HH:mm");
                            fileName = format.format(new Date()) + "_twit" + ".mp4";
                        }
                        Log.d("mylog", "onResponse: " + url);
                        showDownloadBox(url);
                    } else {
                        // No usable URL was found. The wording depends on whether idExtractor saw
                        // a broadcast link.
                        if (!isBroadcast) {
                            Toast.makeText(TwitterActivity.this, "Invalid URL", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(TwitterActivity.this, "Broadcast cant not be downloaded", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (!isBroadcast) {
                        Toast.makeText(TwitterActivity.this, "Invalid URL", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(TwitterActivity.this, "Broadcast cant not be downloaded", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(ANError anError) {
                // Flips the overlay instead of hiding it. Because linkExtractor showed the overlay
                // before the request, this normally hides it.
                if (loadingScreenLayout.getVisibility() == View.VISIBLE) {
                    loadingScreenLayout.setVisibility(View.GONE);
                } else {
                    loadingScreenLayout.setVisibility(View.VISIBLE);
                }
                if (!isBroadcast) {
                    Toast.makeText(TwitterActivity.this, "Invalid URL", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TwitterActivity.this, "Broadcast cant not be downloaded", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shows the ad container, then requests one native ad. On success the filled-in ad view
     * replaces the placeholder image inside frameLayout_native_ad. When loading fails, the whole
     * container is hidden.
     */
    private void smallNativeAdInitializer()
    {
        findViewById(R.id.rl_add_placeHolder).setVisibility(View.VISIBLE);
        AdLoader adLoader = new AdLoader.Builder(this, getResources().getString(R.string.NativeAdId))
                .forNativeAd(nativeAd -> {
                    FrameLayout frameLayout = findViewById(R.id.frameLayout_native_ad);
                    frameLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.iv_place_holder_native_ad).setVisibility(View.GONE);
                    NativeAdView adView = (NativeAdView) getLayoutInflater()
                            .inflate(R.layout.native_big, null);
                    adView.setMediaView(adView.findViewById(R.id.smallNativeMedia));
                    adView.setHeadlineView(adView.findViewById(R.id.smallNativeHeadline));
                    adView.setAdvertiserView(adView.findViewById(R.id.smallNativeAdvertiser));
                    adView.setIconView(adView.findViewById(R.id.smallNativeIcon));
                    adView.setBodyView(adView.findViewById(R.id.nativeBody));
                    adView.setPriceView(adView.findViewById(R.id.nativePrice));
                    adView.setStoreView(adView.findViewById(R.id.nativeStore));
                    adView.setCallToActionView(adView.findViewById(R.id.nativeAction));
                    ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
                    if (nativeAd.getAdvertiser() == null) {
                        adView.getAdvertiserView().setVisibility(View.GONE);
                    } else {
                        ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                    }
                    if (nativeAd.getIcon() == null) {
                        adView.getIconView().setVisibility(View.GONE);
                    } else {
                        ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                    }
                    if (nativeAd.getBody() == null) {
                        adView.getBodyView().setVisibility(View.GONE);
                    } else {
                        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
                    }
                    if (nativeAd.getPrice() == null) {
                        adView.getPriceView().setVisibility(View.GONE);
                    } else {
                        ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
                    }
                    if (nativeAd.getStore() == null) {
                        adView.getStoreView().setVisibility(View.GONE);
                    } else {
                        ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
                    }
                    if (nativeAd.getCallToAction() == null) {
                        adView.getCallToActionView().setVisibility(View.GONE);
                    } else {
                        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
                    }
                    adView.setNativeAd(nativeAd);
                    // Clearing the frame first keeps only one ad view in it.
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        findViewById(R.id.rl_add_placeHolder).setVisibility(View.GONE);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        findViewById(R.id.rl_add_placeHolder).setVisibility(View.GONE);
                        Log.d("mylog", "onAdFailedToLoad: Native");
                        super.onAdFailedToLoad(loadAdError);
                    }
                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * A link passed in the "download-url" extra fills the input box. The lookup still waits for a
     * press.
     */
    private void init() {
        loadingScreenLayout = findViewById(R.id.ly_loading_screen);
        text = findViewById(R.id.url_edit_text);
        String getDownloadUrl = getIntent().getStringExtra("download-url");
        if (getDownloadUrl != null)
            text.setText(getDownloadUrl);
    }

    /**
     * Loads one interstitial into mInterstitialad, asynchronously. After it closes, the saved
     * press is replayed and a new ad is loaded. No retry is made after a failed load.
     */
    private void Interstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getResources().getString(R.string.InterstitialAdId), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                mInterstitialad = interstitialAd;
                mInterstitialad.setFullScreenContentCallback(new FullScreenContentCallback(){
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // By the time this press reaches startTwitterVideoDownload,
                        // onAdShowedFullScreenContent has already set the counter to zero. So the
                        // press takes the lookup branch even though mInterstitialad is still set
                        // at this point.
                        click.performClick();
                        USER_INTERACTION_COUNTER = 0;
                        // Cleared before the new load, so the ad branch stays off until that load
                        // succeeds.
                        mInterstitialad = null;
                        Interstitial();
                    }
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.d("mylog", "The ad failed to show.");
                        // Clearing the field before replaying the press makes
                        // startTwitterVideoDownload skip the ad branch. No new ad is requested on
                        // this path.
                        mInterstitialad = null;
                        click.performClick();
                    }
                    @Override
                    public void onAdShowedFullScreenContent() {
                        USER_INTERACTION_COUNTER = 0;
                        Log.d("mylog", "The ad was shown.");
                    }
                });
                Log.i("mylog", "onAdLoaded");
            }
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Keeps the ad branch of startTwitterVideoDownload disabled.
                mInterstitialad = null;
            }
        });
    }
}
