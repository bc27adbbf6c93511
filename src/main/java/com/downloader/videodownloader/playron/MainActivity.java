/*
 * Home screen of the app: six image tiles each open another screen, and every tap goes through the
 * same gate. The gate either counts the tap and navigates or, once the static counter in Utilities
 * reaches its limit and an interstitial is loaded, shows that ad first. The tapped view is kept in
 * a field so the ad callbacks can replay the click after the ad closes or fails to show.
 * Interstitial() loads the ad into mInterstitialad and loads another after each dismissal.
 * smallNativeAdInitializer fills a placeholder frame with a native ad, and the saved-data tile
 * first asks for storage read permission.
 */
package com.downloader.videodownloader.playron;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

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

public class MainActivity extends AppCompatActivity {
    DrawerLayout drawerLayout;
    private boolean isNavMenuOpen;
    private InterstitialAd mInterstitialad;
    /**
     * Tile last tapped while the ad gate was open; the full-screen callbacks call performClick on
     * it to resume the navigation the ad interrupted. It is set just before show(), so it is
     * non-null once those callbacks run.
     */
    View click;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Both ad loads start here and finish asynchronously; until the interstitial callback
        // assigns mInterstitialad, every tap takes the direct branch of the gate below.
        smallNativeAdInitializer();
        Interstitial();
        findViewById(R.id.image_view_dailymotion).setOnClickListener(click -> {

            // Gate repeated in all six tiles: with a limit of 3, the first three taps raise the
            // counter 0→1→2→3 and navigate, and the fourth shows the ad instead if one has loaded.
            // The counter is a static field, so its value carries over between instances of this
            // activity.
            if (Utilities.USER_INTERACTION_COUNTER >= Utilities.USER_INTERACTION_COUNTER_LIMIT && mInterstitialad != null) {
                this.click = click;
                mInterstitialad.show(MainActivity.this);
            } else {
                Utilities.USER_INTERACTION_COUNTER++;
                startActivity(new Intent(this, DailyMotionActivity.class));
            }
        });
        findViewById(R.id.image_view_likee).setOnClickListener(click -> {
            if (Utilities.USER_INTERACTION_COUNTER >= Utilities.USER_INTERACTION_COUNTER_LIMIT && mInterstitialad != null) {
                this.click = click;
                mInterstitialad.show(MainActivity.this);
            } else {
                Utilities.USER_INTERACTION_COUNTER++;
                startActivity(new Intent(this, LikeeActivity.class));
            }
        });
        findViewById(R.id.image_view_snack_video).setOnClickListener(click -> {
            if (Utilities.USER_INTERACTION_COUNTER >= Utilities.USER_INTERACTION_COUNTER_LIMIT && mInterstitialad != null) {
                this.click = click;
                mInterstitialad.show(MainActivity.this);
            } else {
                Utilities.USER_INTERACTION_COUNTER++;
                startActivity(new Intent(this, SnackVideoActivity.class));
            }
        });
        findViewById(R.id.image_view_twitter).setOnClickListener(click -> {
            if (Utilities.USER_INTERACTION_COUNTER >= Utilities.USER_INTERACTION_COUNTER_LIMIT && mInterstitialad != null) {
                this.click = click;
                mInterstitialad.show(MainActivity.this);
            } else {
                Utilities.USER_INTERACTION_COUNTER++;
                startActivity(new Intent(this, TwitterActivity.class));
            }
        });
        // Unlike the other tiles, this one goes through getPermission instead of starting its
        // screen directly.
        findViewById(R.id.image_view_saved_data).setOnClickListener(click -> {
            if (Utilities.USER_INTERACTION_COUNTER >= Utilities.USER_INTERACTION_COUNTER_LIMIT && mInterstitialad != null) {
                this.click = click;
                mInterstitialad.show(MainActivity.this);
            } else {
                Utilities.USER_INTERACTION_COUNTER++;
                getPermission();
            }

        });
        findViewById(R.id.image_view_downlading).setOnClickListener(click -> {
            if (Utilities.USER_INTERACTION_COUNTER >= Utilities.USER_INTERACTION_COUNTER_LIMIT && mInterstitialad != null) {
                this.click = click;
                mInterstitialad.show(MainActivity.this);
            } else {
                Utilities.USER_INTERACTION_COUNTER++;
                startActivity(new Intent(this, DownloadinActivity.class));
            }
        });

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked because a single permission is requested. An
        // empty array, which Android passes when the request is cancelled, or a denial leaves the
        // user on this screen.
        if (requestCode == Utilities.EXTERNAL_STORAGE_PERMISSION_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startActivity(new Intent(this, DownloadedVideosActivity.class));
    }

    /**
     * Opens the saved-videos screen at once if read access is already granted. Otherwise it asks
     * for access with the same request code that onRequestPermissionsResult checks, and that
     * method opens the screen on approval.
     */
    private void getPermission() {
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Utilities.EXTERNAL_STORAGE_PERMISSION_CODE);
        } else {
            startActivity(new Intent(this, DownloadedVideosActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back does not finish this activity; Home is started on top of
        // it.
        startActivity(new Intent(MainActivity.this, Home.class));
    }

    /**
     * Loads one interstitial into mInterstitialad and attaches the callbacks that replay the
     * interrupted tap and manage the counter and the ad reference.
     */
    private void Interstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getResources().getString(R.string.InterstitialAdId), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitialad = interstitialAd;
                mInterstitialad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // The replay runs before the counter and ad are cleared, yet it still
                        // takes the direct branch. onAdShowedFullScreenContent already set the
                        // counter to 0, so with a limit above 0 the replay raises it to 1 and
                        // navigates, and the next line sets it back to 0.
                        click.performClick();
                        Utilities.USER_INTERACTION_COUNTER = 0;
                        mInterstitialad = null;
                        // Requests a fresh ad because a shown interstitial cannot be shown again;
                        // until it arrives mInterstitialad is null and taps navigate directly.
                        Interstitial();
                        // The ad was dismissed.
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // The ad failed to show.
                        Log.d("mylog", "The ad failed to show.");
                        // Nulled before the click is replayed so the replay fails the gate check
                        // and navigates instead of calling show() again. No new load is requested
                        // on this path, so the gate stays closed for the rest of this activity
                        // instance.
                        mInterstitialad = null;
                        click.performClick();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // The ad was shown.
                        Utilities.USER_INTERACTION_COUNTER = 0;
                        Log.d("mylog", "The ad was shown.");

                    }
                });
                Log.i("mylog", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // A failed load is not retried, so taps keep navigating directly.
                mInterstitialad = null;
            }
        });
    }

    /**
     * Shows the placeholder container first, then swaps in a filled native ad view when one loads,
     * or hides the container if loading fails.
     */
    private void smallNativeAdInitializer()
    {
        findViewById(R.id.rl_add_placeHolder).setVisibility(View.VISIBLE);
        AdLoader adLoader = new AdLoader.Builder(MainActivity.this, getResources().getString(R.string.NativeAdId))
                .forNativeAd(nativeAd -> {
                    // The frame is shown and the placeholder image hidden only once an ad has
                    // actually arrived.
                    FrameLayout frameLayoutNative = findViewById(R.id.frameLayout_native_ad);
                    frameLayoutNative.setVisibility(View.VISIBLE);
                    findViewById(R.id.iv_place_holder_native_ad).setVisibility(View.GONE);
                    // Inflated without a parent because it is attached by hand further down, after
                    // its asset views are registered and filled.
                    NativeAdView nativeAdView = (NativeAdView) getLayoutInflater().inflate(R.layout.native_big, null);
                    nativeAdView.setMediaView(nativeAdView.findViewById(R.id.smallNativeMedia));
                    nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.smallNativeHeadline));
                    nativeAdView.setAdvertiserView(nativeAdView.findViewById(R.id.smallNativeAdvertiser));
                    nativeAdView.setIconView(nativeAdView.findViewById(R.id.smallNativeIcon));
                    nativeAdView.setBodyView(nativeAdView.findViewById(R.id.nativeBody));
                    nativeAdView.setPriceView(nativeAdView.findViewById(R.id.nativePrice));
                    nativeAdView.setStoreView(nativeAdView.findViewById(R.id.nativeStore));
                    nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.nativeAction));

                    ((TextView) nativeAdView.getHeadlineView()).setText(nativeAd.getHeadline());

                    // Each optional asset the ad lacks has its view hidden, so the layout shows no
                    // empty text, icon or button.
                    if (nativeAd.getAdvertiser() == null) {
                        nativeAdView.getAdvertiserView().setVisibility(View.GONE);
                    } else {
                        ((TextView) nativeAdView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                    }
                    if (nativeAd.getIcon() == null) {
                        nativeAdView.getIconView().setVisibility(View.GONE);
                    } else {
                        ((ImageView) nativeAdView.getIconView()).setImageDrawable(
                                nativeAd.getIcon().getDrawable());
                    }
                    if (nativeAd.getBody() == null) {
                        nativeAdView.getBodyView().setVisibility(View.GONE);
                    } else {
                        ((TextView) nativeAdView.getBodyView()).setText(nativeAd.getBody());
                    }
                    if (nativeAd.getPrice() == null) {
                        nativeAdView.getPriceView().setVisibility(View.GONE);
                    } else {
                        ((TextView) nativeAdView.getPriceView()).setText(nativeAd.getPrice());
                    }
                    if (nativeAd.getStore() == null) {
                        nativeAdView.getStoreView().setVisibility(View.GONE);
                    } else {
                        ((TextView) nativeAdView.getStoreView()).setText(nativeAd.getStore());
                    }
                    if (nativeAd.getCallToAction() == null) {
                        nativeAdView.getCallToActionView().setVisibility(View.GONE);
                    } else {
                        ((Button) nativeAdView.getCallToActionView()).setText(nativeAd.getCallToAction());
                    }

                    // This method tells the Google Mobile Ads SDK that you have finished populating your
                    // native ad view with this native ad.
                    nativeAdView.setNativeAd(nativeAd);
                    // Clearing first keeps a single ad view in the frame if this callback runs
                    // again.
                    frameLayoutNative.removeAllViews();
                    frameLayoutNative.addView(nativeAdView);

                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        // Hide the ad placeholder when the native ad fails to load.
                        findViewById(R.id.rl_add_placeHolder).setVisibility(View.GONE);

                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Hides the whole placeholder container when no native ad can be loaded,
                        // and logs the failure.
                        findViewById(R.id.rl_add_placeHolder).setVisibility(View.GONE);
                        Log.d("mylog", "onAdFailedToLoad: Native");
                        super.onAdFailedToLoad(loadAdError);
                    }
                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }
}
