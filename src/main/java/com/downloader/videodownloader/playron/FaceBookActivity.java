/*
 * Takes a pasted page link, fetches that page on a background task and pulls a video link and a
 * title out of the text after its og:video:url marker, then asks the user to confirm a file name
 * and queues the download. Taps on the download control first pass an ad gate: a static
 * interaction counter in Utilities decides whether a loaded interstitial is shown first, and the
 * tap is replayed after the ad closes. A confirmed download goes through a storage permission
 * check and is appended to Utilities.downloadFilesList; only the entry that lands in an empty list
 * starts ForegroundService.
 */
package com.downloader.videodownloader.playron;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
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

import com.downloader.downloader.R;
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

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FaceBookActivity extends AppCompatActivity {

    EditText text;
    /**
     * Loading overlay whose visibility loadingScreenSwitcher flips; it is shown when a lookup
     * starts and flipped back in onPostExecute.
     */
    LinearLayout loadingScreenLayout;
    /**
     * Loaded interstitial, or null while none is ready; set by the load callback in Interstitial
     * and cleared after the ad closes or fails to show.
     */
    private InterstitialAd mInterstitialad;
    /**
     * View whose tap was held back for the interstitial; the full-screen callbacks call
     * performClick on it to replay that tap.
     */
    View click ;
    /**
     * vidTitle is filled by the background task and turned into a file name in onPostExecute;
     * fileName and videoUrl are kept by getPermission so downloadFile can still read them when the
     * permission answer arrives later.
     */
    String fileName, videoUrl, vidTitle;


    /**
     * init must run before the first tap, because startDownloadFacebookVideo reads the edit text
     * and overlay fields that init sets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook);
        smallNativeAdInitializer();
        Interstitial();
        init();
    }

    /**
     * Continues only when the storage request code matches and the first result is a grant; a
     * denial or an empty result leaves the queue untouched and shows nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Utilities.EXTERNAL_STORAGE_PERMISSION_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            downloadFile();
    }

    private void init() {
        loadingScreenLayout = findViewById(R.id.ly_loading_screen);
        text = findViewById(R.id.url_edit_text);
    }

    /**
     * Not cancelable, so only the two buttons close it; the name box starts with the vidTitle
     * built in onPostExecute, and the possibly edited, trimmed name is passed on with the link.
     */
    private void showDownloadBox(String videoUrl) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_box_download_video);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_blue_round);
        dialog.setCancelable(false);
        TextView cancel = dialog.findViewById(R.id.tv_cancel);
        TextView download = dialog.findViewById(R.id.download_text_view);
        EditText editText = dialog.findViewById(R.id.et_video_name);
        editText.setText(vidTitle);
        cancel.setOnClickListener(v -> dialog.cancel());
        download.setOnClickListener(v -> {
            dialog.cancel();
            getPermission(editText.getText().toString().trim(), videoUrl);
        });
        dialog.show();
    }

    /**
     * Stores the pair in fields before asking, since the answer arrives in
     * onRequestPermissionsResult, which calls downloadFile without arguments.
     */
    private void getPermission(String name, String videoUrl) {
        fileName = name;
        this.videoUrl = videoUrl;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    Utilities.EXTERNAL_STORAGE_PERMISSION_CODE);
        } else {
            downloadFile();

        }
    }

    /**
     * Appends the stored name and link to the shared download list; the foreground service is
     * started only when the list was empty, so a link queued while entries remain is just added.
     */
    private void downloadFile(){
        if (Utilities.downloadFilesList.isEmpty()){
            Utilities.downloadFilesList.add(new DownloadingVideoModelClass(fileName,videoUrl));
            ContextCompat.startForegroundService(this, new Intent(this, ForegroundService.class));
        }else{
            Utilities.downloadFilesList.add(new DownloadingVideoModelClass(fileName,videoUrl));
        }

    }

    /**
     * Once the shared counter reaches Utilities.USER_INTERACTION_COUNTER_LIMIT and an interstitial
     * is loaded, the tap is saved and the ad shown instead of looking anything up. Otherwise the
     * counter rises by one per tap, the overlay appears and the task fetches the typed link.
     */
    public void startDownloadFacebookVideo(View view) {
        if(Utilities.USER_INTERACTION_COUNTER>= Utilities.USER_INTERACTION_COUNTER_LIMIT && mInterstitialad!=null)
        {
          click = view;
          mInterstitialad.show(this);
          return;
        }
        Utilities.USER_INTERACTION_COUNTER++;
        String url = text.getText().toString();
        loadingScreenSwitcher();
        // Cleared so a title from an earlier lookup is not reused when the new page has no
        // og:title after its video marker.
        vidTitle = null;
        new facebookLinkGenerator().execute(url);
    }

    /**
     * Flips the overlay rather than setting it, so each show in startDownloadFacebookVideo must be
     * paired with exactly one call in onPostExecute.
     */
    private void loadingScreenSwitcher() {
        if (loadingScreenLayout.getVisibility() == View.VISIBLE)
            loadingScreenLayout.setVisibility(View.GONE);
        else
            loadingScreenLayout.setVisibility(View.VISIBLE);
    }

    // generates video link
    private class facebookLinkGenerator extends AsyncTask<String, String, String> {
        /**
         * Runs off the main thread, reading the page line by line and stopping at the first line
         * that contains og:video:url. It returns null when no such line exists or any exception is
         * thrown, and onPostExecute reports that as a wrong URL.
         */
        @Override
        protected String doInBackground(String... strings) {
            String finalUrl=null;
            try {
                HttpURLConnection facebookHttpURLConnection = (HttpURLConnection) new URL(strings[0]).openConnection();
                facebookHttpURLConnection.connect();
                InputStream inputStream = facebookHttpURLConnection.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String input;
                while ((input = reader.readLine()) != null) {

                    if (input.contains("og:video:url")) {
                        // Cut from the og:video:url marker onward, so a title is only found when
                        // og:title follows it on the same line.
                        String linkVideo = input.substring(input.indexOf("og:video:url"));

                        if (linkVideo.contains("og:title")){
                            vidTitle = linkVideo.substring(linkVideo.indexOf("og:title"));
                            // Keeps the text between the positions Utilities.splitter returns for
                            // counts 1 and 2 of the double-quote separator, leaving out the first
                            // position itself.
                            vidTitle = vidTitle.substring(Utilities.splitter(vidTitle,"\"",1)+1,Utilities.splitter(vidTitle,"\"",2));

                        }
                        // Same slice for the link itself, taken after the title search so that
                        // search still sees the whole tail of the line.
                        linkVideo = linkVideo.substring(Utilities.splitter(linkVideo,"\"",1)+1,Utilities.splitter(linkVideo,"\"",2));
                        // Drops every amp; so an escaped &amp; in the link becomes a plain &.
                        if (linkVideo.contains("amp;")){
                            linkVideo = linkVideo.replace("amp;","");
                        }
                        if (!linkVideo.contains("https")){
                            finalUrl = linkVideo.replace("http", "https");
                        }else{
                            finalUrl = linkVideo;
                        }

                        break;
                    }
                }
            } catch (Exception ignored) {
            }
            return finalUrl;
        }

        /**
         * Runs on the main thread: hides the overlay, then either names the file and opens the
         * dialog, or shows a toast when the link is null.
         */
        @Override
        protected void onPostExecute(String s) {
            if (loadingScreenLayout != null) {
                loadingScreenSwitcher();
                if (s != null) {
                    // A non-empty filtered title becomes title.mp4; a null or empty one falls back
                    // to the current time in yyyy_MM_dd HH:mm form followed by _Video.mp4.
                    vidTitle = Utilities.filterName(vidTitle);
                    if (vidTitle != null && !vidTitle.equals(""))
                        vidTitle = vidTitle + ".mp4";
                    else {
                        SimpleDateFormat dtf = new SimpleDateFormat("yyyy_MM_dd HH:mm");
                        Date date = new Date();
                        String currentDate = dtf.format(date);
                        vidTitle = currentDate + "_Video.mp4";
                    }
                    showDownloadBox(s);

                } else {
                    Toast.makeText(FaceBookActivity.this, "Wrong URL", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }


    /**
     * Shows the placeholder while the native ad loads; on success the inflated ad view replaces
     * the placeholder image, on failure the whole placeholder is hidden.
     */
    private void smallNativeAdInitializer() {
        findViewById(R.id.rl_add_placeHolder).setVisibility(View.VISIBLE);
        AdLoader adLoader = new AdLoader.Builder(this, getResources().getString(R.string.NativeAdId))
                .forNativeAd(nativeAd -> {
                    FrameLayout frameLayout = findViewById(R.id.frameLayout_native_ad);
                    frameLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.iv_place_holder_native_ad).setVisibility(View.GONE);

                    // Each asset view is registered with the ad view before its content is set,
                    // and an optional asset that comes back null has its view hidden rather than
                    // left empty.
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
                        ((ImageView) adView.getIconView()).setImageDrawable(
                                nativeAd.getIcon().getDrawable());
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

                    // Called only after every asset view is bound and filled, tying the ad view to
                    // this ad.
                    adView.setNativeAd(nativeAd);

                    // Clears the frame first so only the latest ad is shown if this callback fires
                    // more than once.
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);


                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        findViewById(R.id.rl_add_placeHolder).setVisibility(View.GONE);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        // Methods in the NativeAdOptions.Builder class can be
                        // used here to specify individual options settings.
                        .build())
                .withAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        findViewById(R.id.rl_add_placeHolder).setVisibility(View.GONE);
                        Log.d("mylog", "onAdFailedToLoad: Native");
                        super.onAdFailedToLoad(loadAdError);
                    }
                }).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Loads one interstitial into mInterstitialad and attaches callbacks that reset the shared
     * counter and replay the held tap.
     */
    private void Interstitial(){
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,getResources().getString(R.string.InterstitialAdId), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialad = interstitialAd;
                        mInterstitialad.setFullScreenContentCallback(new FullScreenContentCallback(){
                            // Replays the held tap, then drops the used ad and loads a fresh one;
                            // the counter was already reset to 0 when the ad showed, so the
                            // replayed tap takes the lookup path rather than the gate, given a
                            // limit above zero.
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                click.performClick();
                                Utilities.USER_INTERACTION_COUNTER =0;
                                mInterstitialad = null;
                                Interstitial();
                            }

                            // Clears the ad before the replay, so the replayed tap skips the gate;
                            // no new ad is loaded here.
                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                // Called when fullscreen content failed to show.
                                Log.d("mylog", "The ad failed to show.");
                                mInterstitialad = null;
                                click.performClick();

                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                Utilities.USER_INTERACTION_COUNTER =0;
                                Log.d("mylog", "The ad was shown.");
                            }
                        });
                        Log.i("mylog", "onAdLoaded");
                    }
                    // The field stays null, so the gate never triggers and taps go straight to the
                    // lookup.
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error
                        mInterstitialad=null;
                    }
                });
    }

}
