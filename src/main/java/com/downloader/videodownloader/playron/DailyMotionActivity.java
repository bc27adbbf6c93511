/*
 * Lets the user paste a video page link, asks a remote lookup API for that video's stream
 * variants, and downloads the chosen quality into a folder named after the app. The
 * startDailymotionVideoDownload handler checks the text and calls the API through a shared
 * Retrofit client. It filters the returned qualities into a bottom sheet. A chosen row opens a
 * name dialog, which leads through the storage permission to a queued download and a foreground
 * service. The fields fileName and videoUrl carry the chosen download across the asynchronous
 * permission request. Ads load at creation, and after enough taps an interstitial can interrupt a
 * start tap, which is replayed once the ad closes.
 */
package com.downloader.videodownloader.playron;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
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

import com.downloader.downloader.R;
import com.downloader.videodownloader.playron.ClassesDailymotionRelated.ApiUrl;
import com.downloader.videodownloader.playron.ClassesDailymotionRelated.BottomNavigationDialog;
import com.downloader.videodownloader.playron.ClassesDailymotionRelated.InfoClass;
import com.downloader.videodownloader.playron.ClassesDailymotionRelated.QualityExtractorModelClass;
import com.downloader.videodownloader.playron.UtilityClasses.Utilities;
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements the bottom sheet's click listener so the sheet reports the chosen row index back
 * through onItemClick.
 */
public class DailyMotionActivity extends AppCompatActivity implements BottomNavigationDialog.itemClickListener {
    LinearLayout loadingScreenLayout;
    BottomNavigationDialog bottomNavigationDialog;
    ApiUrl apiUrl;
    EditText etURL;
    String videoUrl, fileName;
    /**
     * Filtered qualities handed to the bottom sheet; onItemClick indexes into this same list, so
     * it must match what the sheet shows. It is rebuilt on each API response.
     */
    ArrayList<QualityExtractorModelClass> qualityExtractorModelClasses;

    /**
     * Loaded interstitial, or null while none is ready or after it was dismissed or failed to
     * show; startDailymotionVideoDownload only shows an ad when this is non-null.
     */
    private InterstitialAd mInterstitialad;
    /**
     * The view whose tap was interrupted by the interstitial; the full-screen callbacks call
     * performClick on it to resume the request.
     */
    View click;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_motion);

        Interstitial();
        smallNativeAdInitializer();

        init();
    }

    @Override
    public void onItemClick(int pos) {
        // pos is the row chosen in the sheet, which was built from qualityExtractorModelClasses,
        // so the same index gives that row's stream url.
        showDownloadBox(qualityExtractorModelClasses.get(pos).getUrl());
        bottomNavigationDialog.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked since a single permission is requested. A denial does
        // nothing, and a grant resumes the download from the fileName and videoUrl stored by
        // getPermission.
        if (requestCode == Utilities.EXTERNAL_STORAGE_PERMISSION_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            downloadFile();
    }


    public void showBottomSheetVideoQuality(ArrayList<QualityExtractorModelClass> qualityArrayList) {
        bottomNavigationDialog = BottomNavigationDialog.newInstance(qualityArrayList);
        bottomNavigationDialog.show(getSupportFragmentManager(), BottomNavigationDialog.BottomNavigationDialog_TAG);
    }

    void init() {
        //find ids

        loadingScreenLayout = findViewById(R.id.ly_loading_screen);
        etURL = findViewById(R.id.url_edit_text);

//        initializingRetrofitClient
        apiUrl = RetrofitClientInstance.getRetrofitInstance().create(ApiUrl.class);


//      getting download-url from intent
        String downloadUrl = getIntent().getStringExtra("download-url");
        // Prefills the field when another screen passed a link under the download-url extra; the
        // user still has to start the lookup.
        if (downloadUrl != null) {
            etURL.setText(downloadUrl);
        }

    }

    /**
     * Flips visibility rather than setting it, so calls must stay paired: one before the API call
     * and exactly one in whichever callback runs.
     */
    private void toggleLoadingScreen() {
        int visibilityStatus = loadingScreenLayout.getVisibility();
        if (visibilityStatus == View.VISIBLE) {
            loadingScreenLayout.setVisibility(View.GONE);
        } else {
            loadingScreenLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showDownloadBox(String downloadUrl) {
        Dialog mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the dialog closes only through the cancel or download text views.
        mDialog.setCancelable(false);
        mDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_blue_round);
        mDialog.setContentView(R.layout.dialog_box_download_video);

//        init
        TextView cancelView = mDialog.findViewById(R.id.tv_cancel);
        TextView downloadView = mDialog.findViewById(R.id.download_text_view);
        EditText nameEditText = mDialog.findViewById(R.id.et_video_name);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
        Date now = new Date();
        String dateToStr = formatter.format(now);
        // The default name is the current time as yyyy_MM_dd_HH_mm followed by _DailyMotion.mp4,
        // so two dialogs opened in the same minute offer the same name.
        nameEditText.setText(dateToStr + "_DailyMotion" + ".mp4");

//        click listener for views
        cancelView.setOnClickListener(view -> mDialog.cancel());

        downloadView.setOnClickListener(view -> {
            String name = nameEditText.getText().toString().trim();
            // Empty input after trimming is rejected inline and the dialog stays open; any other
            // text is used as typed, with no extension added.
            if (name.equals("")) {
                nameEditText.setError("Please Enter Video Name");
            } else {
                mDialog.cancel();
                getPermission(name, downloadUrl);
            }
        });
        mDialog.show();
    }

    public String builderVideoUrlForDownload(String videoUrl) {
//        checking  http(s)? regex pattern
        String regexUrl = getRegexBack(videoUrl, "(http(s)?:\\/\\/[^\\s\"']+)");
        if (!regexUrl.isEmpty()) {
            return regexUrl;
        } else {
//        checking a url valid or not by domain and path regex pattern
            regexUrl = getRegexBack(videoUrl, "([^\\s]+\\.[a-zA-Z]{2,9}/[^\\s]+)");

            if (regexUrl.isEmpty()) {
                return "";
            }
            return "http://" + regexUrl;
        }
    }

    /**
     * Returns capture group 1 of the first match anywhere in response, or an empty string when
     * there is none; both callers' patterns wrap the whole match in group 1. The pattern is
     * compiled on every call.
     */
    public static String getRegexBack(String response, String pattern) {
        Pattern patternCompiler = Pattern.compile(pattern);
        Matcher matcher = patternCompiler.matcher(response);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    private void getPermission(String name, String downloadUrl) {
        // Stored in fields because, when permission must be asked, the download resumes later in
        // onRequestPermissionsResult, which only reaches these values through the fields.
        fileName = name;
        videoUrl = downloadUrl;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                    , Utilities.EXTERNAL_STORAGE_PERMISSION_CODE);
        } else {
            downloadFile();
        }
    }

    private void downloadFile() {
        // When nothing is queued, the download starts now along with the foreground service;
        // otherwise it is only appended to the shared list and this method starts nothing for it.
        if (Utilities.downloadFilesList.isEmpty()) {
            // The target folder is the external storage root followed by the app name as returned
            // by Utilities.getAppName.
            String directoryPath = Environment.getExternalStorageDirectory() + "/";
            String folderName = Utilities.getAppName(this);
            String downloadPath = directoryPath + folderName;

            DownloadingVideoModelClass obj = new DownloadingVideoModelClass(fileName, videoUrl);
            // Added to the shared list before the downloader starts, so a request made while it
            // runs sees a non-empty list and is only queued.
            Utilities.downloadFilesList.add(obj);
            VideoDownloaderClassRelatedDailyMotion downloader = new VideoDownloaderClassRelatedDailyMotion(this, obj, new File(downloadPath));
            downloader.execute();

            // starting foreground service
            Intent serviceIntent = new Intent(this, ForegroundService.class);
            serviceIntent.putExtra("downloading", "Dailymotion");
            ContextCompat.startForegroundService(this, serviceIntent);
        } else {
            Utilities.downloadFilesList.add(new DownloadingVideoModelClass(fileName, videoUrl));
        }
    }

    private void manageResponse(InfoClass infoClass) {
        if (infoClass != null) {
            List<QualityExtractorModelClass> qualityExtractorModelClassList = infoClass.getInfoObject().getQualityExtractorModelClasses();
            // A fresh list per response keeps entries from an earlier lookup out of the new sheet.
            qualityExtractorModelClasses = new ArrayList<>();

            if (qualityExtractorModelClassList != null) {

//                extracting 720, 480, 380, 240, 144 quality urls from whole list
                for (QualityExtractorModelClass qualityModel : qualityExtractorModelClassList) {
                    String id = qualityModel.getVideoQualityId();

                    // Matches by substring and relabels the id in place to the bare height, e.g.
                    // an id containing hls-480-0 becomes 480. Ids matching none of the five
                    // heights are dropped, and kept entries stay in response order.
                    if (id.contains("hls-144-0")) {
                        qualityModel.setVideoQualityId("144");
                        qualityExtractorModelClasses.add(qualityModel);
                    } else if (id.contains("hls-240-0")) {
                        qualityModel.setVideoQualityId("240");
                        qualityExtractorModelClasses.add(qualityModel);
                    } else if (id.contains("hls-380-0")) {
                        qualityModel.setVideoQualityId("380");
                        qualityExtractorModelClasses.add(qualityModel);
                    } else if (id.contains("hls-480-0")) {
                        qualityModel.setVideoQualityId("480");
                        qualityExtractorModelClasses.add(qualityModel);
                    } else if (id.contains("hls-720-0")) {
                        qualityModel.setVideoQualityId("720");
                        qualityExtractorModelClasses.add(qualityModel);
                    }
                }

                // Shown even when no id matched, in which case the sheet gets an empty list.
                showBottomSheetVideoQuality(qualityExtractorModelClasses);

            } else {
                Toast.makeText(this, "Url Not Found", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void startDailymotionVideoDownload(View view) {
        // Once the counter reaches the limit and an interstitial is ready, the tap is parked in
        // click and the ad is shown instead. The ad callbacks reset the counter and replay the
        // tap, which then passes this check. With no ad ready the tap proceeds and still counts.
        if (Utilities.USER_INTERACTION_COUNTER >= Utilities.USER_INTERACTION_COUNTER_LIMIT) {
            if (mInterstitialad != null) {
                click = view;
                mInterstitialad.show(DailyMotionActivity.this);

                return;
            }
        }
        Utilities.USER_INTERACTION_COUNTER++;

        String url = etURL.getText().toString().trim();

        //                    checking url is valid by contains dailymotion keyword
        if (url.contains("dailymotion")) {

//                             if url contains "playlist", keep only the part before ?
            if (url.contains("playlist")) {
                int questionMarkIndex = url.indexOf("?");
                if (questionMarkIndex >= 0) {
                    url = url.substring(0, questionMarkIndex);
                }
            }

            if (Utilities.isValidURL(builderVideoUrlForDownload(url))) {
//                        calling an api for video url
                toggleLoadingScreen();
                // Sends the trimmed, possibly query-stripped text, not the normalized URL from
                // builderVideoUrlForDownload.
                Call<InfoClass> call = apiUrl.getUrl(url);

                // On Android, Retrofit delivers these callbacks on the main thread, so they touch
                // views directly; each first hides the loading screen to pair with the toggle
                // above.
                call.enqueue(new Callback<InfoClass>() {
                    @Override
                    public void onResponse(@NonNull Call<InfoClass> call, @NonNull Response<InfoClass> response) {
                        toggleLoadingScreen();
                        InfoClass infoClass = response.body();
                        // An error status gives a null body, which lands in the else branch with a
                        // generic toast.
                        if (infoClass != null) {
                            manageResponse(infoClass);

                        } else {
                            Toast.makeText(DailyMotionActivity.this, "Opps something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<InfoClass> call, Throwable t) {
                        toggleLoadingScreen();
                        Toast.makeText(DailyMotionActivity.this, "Opps something went wrong", Toast.LENGTH_SHORT).show();

                    }
                });

            } else {
                Toast.makeText(this, "Invalid Url", Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(this, "Invalid URL", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds one Retrofit client, created on the first call and reused afterwards; Gson converts
     * responses into the types declared by ApiUrl.
     */
    public static class RetrofitClientInstance {
        private static Retrofit retrofit;

        @NonNull
        public static Retrofit getRetrofitInstance() {
            if (retrofit == null) {
                retrofit = new Retrofit.Builder()
                        .baseUrl("https://media-lookup.example")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
            }
            return retrofit;
        }
    }

    private void smallNativeAdInitializer() {
        // The placeholder area is shown while loading and hidden again if the ad fails.
        findViewById(R.id.rl_add_placeHolder).setVisibility(View.VISIBLE);
        AdLoader adLoader = new AdLoader.Builder(this, getResources().getString(R.string.NativeAdId))
                .forNativeAd(nativeAd -> {
                    FrameLayout frameLayout = findViewById(R.id.frameLayout_native_ad);
                    frameLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.iv_place_holder_native_ad).setVisibility(View.GONE);
                    // Inflated without a parent because it is attached to frameLayout only after
                    // its assets are filled.
                    @SuppressLint("InflateParams") NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.native_big, null);

                    // Registers each asset view with the ad view so the SDK knows which view shows
                    // which asset.
                    adView.setMediaView(adView.findViewById(R.id.smallNativeMedia));
                    adView.setHeadlineView(adView.findViewById(R.id.smallNativeHeadline));
                    adView.setAdvertiserView(adView.findViewById(R.id.smallNativeAdvertiser));
                    adView.setIconView(adView.findViewById(R.id.smallNativeIcon));
                    adView.setBodyView(adView.findViewById(R.id.nativeBody));
                    adView.setPriceView(adView.findViewById(R.id.nativePrice));
                    adView.setStoreView(adView.findViewById(R.id.nativeStore));
                    adView.setCallToActionView(adView.findViewById(R.id.nativeAction));
                    ((TextView) adView.getHeadlineView())
                            .setText(nativeAd.getHeadline());

                    // Optional assets that are null are hidden rather than left showing layout
                    // text.
                    if (nativeAd.getAdvertiser() == null) {
                        adView.getAdvertiserView()
                                .setVisibility(View.GONE);
                    } else {
                        ((TextView) adView.getAdvertiserView())
                                .setText(nativeAd.getAdvertiser());
                    }

                    if (nativeAd.getIcon() == null) {
                        adView.getIconView().setVisibility(View.GONE);
                    } else {
                        ((ImageView) adView.getIconView())
                                .setImageDrawable(nativeAd.getIcon().getDrawable());
                    }

                    if (nativeAd.getBody() == null) {
                        adView.getBodyView()
                                .setVisibility(View.GONE);
                    } else {
                        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
                    }

                    if (nativeAd.getPrice() == null) {
                        adView.getPriceView()
                                .setVisibility(View.GONE);
                    } else {
                        ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
                    }

                    if (nativeAd.getStore() == null) {
                        adView.getStoreView()
                                .setVisibility(View.GONE);
                    } else {
                        ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
                    }

                    if (nativeAd.getCallToAction() == null) {
                        adView.getCallToActionView()
                                .setVisibility(View.GONE);
                    } else {
                        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
                    }

                    // Called after all assets are bound, so the ad is attached to a fully
                    // populated view.
                    adView.setNativeAd(nativeAd);
                    // Clears any earlier ad so the frame holds a single ad view.
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                })
                .withAdListener(
                        new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {

                                findViewById(R.id.rl_add_placeHolder).setVisibility(View.GONE);

                            }
                        })
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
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
     * Loads one interstitial into mInterstitialad; after each dismissal it is called again to
     * preload the next.
     */
    private void Interstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(DailyMotionActivity.this, getResources().getString(R.string.InterstitialAdId), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                mInterstitialad = interstitialAd;
                mInterstitialad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        click.performClick();
                        // With the counter at zero, the replayed tap skips the ad check and runs
                        // the lookup.
                        Utilities.USER_INTERACTION_COUNTER = 0;
                        mInterstitialad = null;
                        Interstitial();

                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        Log.d("mylog", "The ad failed to show.");
                        // No new interstitial is loaded after a failed show, so later taps in this
                        // activity proceed without ads and keep incrementing the counter.
                        mInterstitialad = null;
                        click.performClick();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Also reset on show, so the count restarts even before the user closes
                        // the ad.
                        Utilities.USER_INTERACTION_COUNTER = 0;
                        // Called when fullscreen content is shown.
                        Log.d("mylog", "The ad was shown.");
                    }
                });
                Log.i("mylog", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // No retry here; start taps simply proceed without an ad.
                mInterstitialad = null;


            }
        });

    }
}
