/*
 * Lets the user paste a post link, fetches that page with Volley, takes the og:video link from the
 * HTML, asks for a file name, and appends the result to the shared downloadFilesList, starting
 * ForegroundService for the first entry. Control runs startDownloadInstagramVideo, downloadVideo,
 * showDownloadBox, getPermission, then downloadFile, either directly or through
 * onRequestPermissionsResult when storage permission must be asked. Once USER_INTERACTION_COUNTER
 * reaches USER_INTERACTION_COUNTER_LIMIT and an interstitial is loaded, the click shows the ad
 * instead, and the ad's dismiss or fail callback re-clicks the saved view to resume. The loading
 * overlay is a toggle that downloadVideo turns on and exactly one later step turns off, so those
 * calls must stay paired.
 */
package com.downloader.videodownloader.playron;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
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

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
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

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;

import static com.downloader.videodownloader.playron.UtilityClasses.Utilities.EXTERNAL_STORAGE_PERMISSION_CODE;
import static com.downloader.videodownloader.playron.UtilityClasses.Utilities.USER_INTERACTION_COUNTER;
import static com.downloader.videodownloader.playron.UtilityClasses.Utilities.USER_INTERACTION_COUNTER_LIMIT;
import static com.downloader.videodownloader.playron.UtilityClasses.Utilities.downloadFilesList;

public class InstagramActivity extends AppCompatActivity {
    /**
     * Null until a load succeeds and again after the ad is dismissed or fails to show;
     * startDownloadInstagramVideo only shows an ad while this is non-null.
     */
    private InterstitialAd mInterstitialad;
    LinearLayout loadingScreenLayout;
    EditText text;
    /**
     * Carry the chosen name and link across the asynchronous permission request, because
     * onRequestPermissionsResult gets only grant results; downloadFile reads both.
     */
    String fileName, videoUrl;
    /**
     * Created on the first download and reused for every later request.
     */
    RequestQueue requestQueue;
    /**
     * The button that triggered the interstitial, re-clicked from the ad callbacks so the deferred
     * download runs after the ad.
     */
    View click;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instagram);
        text = findViewById(R.id.url_edit_text);
        loadingScreenLayout = findViewById(R.id.ly_loading_screen);
        // Starts loading an interstitial now so one may be ready by the time the interaction
        // counter reaches its limit.
        Interstitial();
        smallNativeAdInitializer();
    }


    private void downloadVideo(String url) {
        // Shows the overlay; each failure branch below or showDownloadBox on success flips it back
        // off.
        loadingScreenSwitcher();
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        String pattern = "(http(s)?:\\/\\/(.+?\\.)?[^\\s\\.]+\\.[^\\s\\/]{1,9}(\\/[^\\s]+)?)";
        String finalUrl = DailyMotionActivity.getRegexBack(url, pattern);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, finalUrl, s -> {
            if (s != null) {
                String videoPattern = "property=\"og:video\" content=\"([^\"]+)\"";
                String videoLink = DailyMotionActivity.getRegexBack(s, videoPattern);
                // Only a link containing ".mp4" is offered for download; any other page content
                // counts as a failure.
                if (videoLink.contains(".mp4")) {
                    //download video
                    showDownloadBox(videoLink);
                } else {
                    loadingScreenSwitcher();
                    Toast.makeText(this, "Failed", Toast.LENGTH_SHORT).show();
                }
            } else {
                loadingScreenSwitcher();
                Toast.makeText(this, "Failed", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            // Volley error path for network or HTTP failures; the overlay is hidden here too.
            loadingScreenSwitcher();
            Toast.makeText(this, "Please Check Url", Toast.LENGTH_SHORT).show();
        });
        requestQueue.add(stringRequest);
    }

    private void showDownloadBox(String url) {
        // Hides the overlay that downloadVideo showed; this method is reached only from the
        // successful ".mp4" branch.
        loadingScreenSwitcher();
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so only the cancel and download buttons close the dialog.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_box_download_video);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(R.drawable.bg_blue_round);
        TextView cancel = dialog.findViewById(R.id.tv_cancel);
        TextView download = dialog.findViewById(R.id.download_text_view);
        EditText videoName = dialog.findViewById(R.id.et_video_name);

        try {
            videoName.setText(FilenameUtils.getName(new URL(url).getPath()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        cancel.setOnClickListener(view -> dialog.cancel());
        download.setOnClickListener(view -> {
            dialog.cancel();
            // The trimmed text is passed as typed, so an empty name reaches the download list
            // unchanged.
            getPermission(videoName.getText().toString().trim(), url);
        });
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Proceeds only for this request code with the first permission granted; on denial nothing
        // is queued and no message is shown.
        if (requestCode == EXTERNAL_STORAGE_PERMISSION_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            downloadFile();
    }


    private void getPermission(String fileName, String url) {
        // Both fields are set before the permission check, because the granted-later path calls
        // downloadFile with no arguments.
        this.fileName = fileName;
        videoUrl = url;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSION_CODE);
        } else {
            downloadFile();
        }
    }

    /**
     * Flips visibility instead of setting it, so every show must be matched by one hide or the
     * overlay ends up inverted.
     */
    private void loadingScreenSwitcher() {
        if (loadingScreenLayout.getVisibility() == View.VISIBLE)
            loadingScreenLayout.setVisibility(View.GONE);
        else
            loadingScreenLayout.setVisibility(View.VISIBLE);
    }

    private void downloadFile() {
        // The service is started only when this entry is the first in an empty shared list; with
        // entries already queued, the new one is only appended.
        if (downloadFilesList.isEmpty()) {
            downloadFilesList.add(new DownloadingVideoModelClass(fileName, videoUrl));
            ContextCompat.startForegroundService(this, new Intent(this, ForegroundService.class));
        } else {
            downloadFilesList.add(new DownloadingVideoModelClass(fileName, videoUrl));
        }
    }

    public void startDownloadInstagramVideo(View view) {
        // At the limit with an ad ready, the ad replaces this click; the ad callbacks reset the
        // counter to 0 and re-click the view, so the repeated call takes the else branch and
        // downloads.
        if (USER_INTERACTION_COUNTER >= USER_INTERACTION_COUNTER_LIMIT && mInterstitialad != null) {
            click = view;
            mInterstitialad.show(this);
        } else {
            USER_INTERACTION_COUNTER++;
            // Case-sensitive substring test on the trimmed input; it is re-read and trimmed again
            // for the call.
            if (text.getText().toString().trim().contains("instagram"))
                downloadVideo(text.getText().toString().trim());
            else
                Toast.makeText(this, "Enter instagram link", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The placeholder is shown up front, replaced by the rendered ad on success, and hidden
     * entirely on load failure.
     */
    private void smallNativeAdInitializer() {
        findViewById(R.id.rl_add_placeHolder).setVisibility(View.VISIBLE);
        AdLoader adLoader = new AdLoader.Builder(this, getResources().getString(R.string.NativeAdId))
                .forNativeAd(unifiedNativeAd -> {
                    FrameLayout frameLayout = findViewById(R.id.frameLayout_native_ad);
                    frameLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.iv_place_holder_native_ad).setVisibility(View.GONE);
                    // Inflated without a parent because it is attached to frameLayout at the end
                    // of this callback.
                    @SuppressLint("InflateParams") NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.native_big, null);
                    // Set the media view.
                    adView.setMediaView(adView.findViewById(R.id.smallNativeMedia));
                    // Set other ad assets.
                    adView.setHeadlineView(adView.findViewById(R.id.smallNativeHeadline));
                    adView.setAdvertiserView(adView.findViewById(R.id.smallNativeAdvertiser));
                    adView.setIconView(adView.findViewById(R.id.smallNativeIcon));
                    adView.setBodyView(adView.findViewById(R.id.nativeBody));
                    adView.setPriceView(adView.findViewById(R.id.nativePrice));
                    adView.setStoreView(adView.findViewById(R.id.nativeStore));
                    adView.setCallToActionView(adView.findViewById(R.id.nativeAction));

                    // The headline is guaranteed to be in every UnifiedNativeAd.
                    ((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());
                    // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
                    // check before trying to display them.
                    if (unifiedNativeAd.getAdvertiser() == null) {
                        // Each optional asset that is null has its view hidden rather than left
                        // blank.
                        adView.getAdvertiserView().setVisibility(View.GONE);
                    } else {
                        ((TextView) adView.getAdvertiserView()).setText(unifiedNativeAd.getAdvertiser());
                    }

                    if (unifiedNativeAd.getIcon() == null) {
                        adView.getIconView().setVisibility(View.GONE);
                    } else {
                        ((ImageView) adView.getIconView()).setImageDrawable(
                                unifiedNativeAd.getIcon().getDrawable());
                    }

                    if (unifiedNativeAd.getBody() == null) {
                        adView.getBodyView().setVisibility(View.GONE);
                    } else {
                        ((TextView) adView.getBodyView()).setText(unifiedNativeAd.getBody());
                    }

                    if (unifiedNativeAd.getPrice() == null) {
                        adView.getPriceView().setVisibility(View.GONE);
                    } else {
                        ((TextView) adView.getPriceView()).setText(unifiedNativeAd.getPrice());
                    }

                    if (unifiedNativeAd.getStore() == null) {
                        adView.getStoreView().setVisibility(View.GONE);
                    } else {
                        ((TextView) adView.getStoreView()).setText(unifiedNativeAd.getStore());
                    }

                    if (unifiedNativeAd.getCallToAction() == null) {
                        adView.getCallToActionView().setVisibility(View.GONE);
                    } else {
                        ((Button) adView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());
                    }

                    // This method tells the Google Mobile Ads SDK that you have finished populating your
                    // native ad view with this native ad.
                    adView.setNativeAd(unifiedNativeAd);

                    // Ensure that the parent view doesn't already contain an ad view.
                    frameLayout.removeAllViews();

                    // Place the AdView into the parent.
                    frameLayout.addView(adView);
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        // Hides the whole ad slot so no empty placeholder stays on screen.
                        findViewById(R.id.rl_add_placeHolder).setVisibility(View.GONE);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build()).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        findViewById(R.id.rl_add_placeHolder).setVisibility(View.GONE);
                        Log.d("mylog", "onAdFailedToLoad: Native");
                        super.onAdFailedToLoad(loadAdError);
                    }
                }).build();
        // Starts the request; the ad or failure arrives later in the callbacks above.
        adLoader.loadAd(new AdRequest.Builder().build());
    }


    /**
     * On load failure mInterstitialad stays null, so clicks skip the ad and go straight to the
     * download flow.
     */
    private void Interstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getResources().getString(R.string.InterstitialAdId), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The callbacks are attached right after loading, before any show, so
                        // dismissal and failure can resume the saved click.
                        mInterstitialad = interstitialAd;
                        mInterstitialad.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                click.performClick();
                                // After the re-click the ad is cleared, a new one is requested,
                                // and the counter is reset for the next cycle.
                                mInterstitialad = null;
                                Interstitial();
                                USER_INTERACTION_COUNTER = 0;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                // Called when fullscreen content failed to show.
                                Log.d("mylog", "The ad failed to show.");
                                // A failed show clears the ad without loading another; only
                                // dismissal or a new onCreate requests the next one.
                                mInterstitialad = null;
                                click.performClick();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                USER_INTERACTION_COUNTER = 0;
                                Log.d("mylog", "The ad was shown.");
                            }
                        });
                        Log.i("mylog", "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Keeps the field null so startDownloadInstagramVideo does not try to show
                        // an ad.
                        mInterstitialad = null;
                    }
                });
    }

}
