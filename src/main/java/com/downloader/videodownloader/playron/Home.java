/*
 * Start screen with three image buttons that open the Instagram, Facebook and more-options
 * screens, each behind the same interstitial ad gate. The gate reads and bumps the static
 * interaction counter in Utilities, which FaceBookActivity also uses, so taps on both screens
 * count toward one limit. When the limit is reached and an ad is loaded, the tap is held in click,
 * the ad is shown, and the full-screen callbacks replay the tap once the ad closes or fails. A
 * native ad fills a placeholder, and Back asks for confirmation before closing the app.
 */
package com.downloader.videodownloader.playron;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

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

public class Home extends AppCompatActivity {

    /**
     * Loaded interstitial, or null while none is ready; the gate is skipped whenever this is null.
     */
    private InterstitialAd mInterstitialad;
    /**
     * Tapped view held while the ad shows, replayed by the full-screen callbacks.
     */
    View click;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        smallNativeAdInitializer();
        Interstitial();
        // With the counter at or above the limit and an ad loaded, the view is stored and the ad
        // shown instead of opening the screen; the lambda parameter hides the field, hence
        // this.click. Otherwise the counter goes up by one and InstagramActivity starts. Example:
        // with a limit of 3 and the counter starting at 0, taps one to three open screens and
        // raise it to 3, so the fourth tap shows the ad.
        findViewById(R.id.image_view_instagram).setOnClickListener(click -> {
            if(Utilities.USER_INTERACTION_COUNTER>= Utilities.USER_INTERACTION_COUNTER_LIMIT && mInterstitialad!=null)
            {
                this.click = click;
                mInterstitialad.show(this);
                return;
            }
            Utilities.USER_INTERACTION_COUNTER++;
            startActivity(new Intent(this, InstagramActivity.class));
        });
        // Same gate as above, opening FaceBookActivity.
        findViewById(R.id.image_view_facebook).setOnClickListener(click -> {
            if(Utilities.USER_INTERACTION_COUNTER>= Utilities.USER_INTERACTION_COUNTER_LIMIT && mInterstitialad!=null)
            {
                this.click = click;
                mInterstitialad.show(this);
                return;
            }
            Utilities.USER_INTERACTION_COUNTER++;
            startActivity(new Intent(this, FaceBookActivity.class));
        });
        // Same gate, opening MainActivity.
        findViewById(R.id.more_options).setOnClickListener(click -> {
            if(Utilities.USER_INTERACTION_COUNTER>= Utilities.USER_INTERACTION_COUNTER_LIMIT && mInterstitialad!=null)
            {
                this.click = click;
                mInterstitialad.show(this);
                return;
            }
            Utilities.USER_INTERACTION_COUNTER++;
            startActivity(new Intent(this, MainActivity.class));
            });

    }

    /**
     * Replaces the default Back behaviour with a non-cancelable Yes/No dialog; Yes calls
     * finishAffinity, closing this activity and those below it in the same task, and No only
     * dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to exit?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finishAffinity();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Loads one interstitial; the callbacks below reset the counter when it shows and replay the
     * held tap when it closes or fails.
     */
    private void Interstitial(){
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,getResources().getString(R.string.InterstitialAdId), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialad = interstitialAd;
                        mInterstitialad.setFullScreenContentCallback(new FullScreenContentCallback(){
                            // Replays the held tap first, then drops the used ad and loads the
                            // next one. Because onAdShowedFullScreenContent already set the
                            // counter to 0, the replayed tap opens its screen rather than hitting
                            // the gate again, given a limit above zero.
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                click.performClick();
                                Utilities.USER_INTERACTION_COUNTER =0;
                                mInterstitialad = null;
                                Interstitial();
                            }

                            // Clears the ad before the replay so the tap passes the gate; no
                            // reload follows, so the gate stays open until an ad is loaded again.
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
                    // With the field left null the gate never triggers and every tap opens its
                    // screen.
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error
                        mInterstitialad=null;
                    }
                });
    }

    /**
     * Shows the placeholder, then on load swaps the placeholder image for an inflated native ad
     * view, hiding each optional asset view whose value is null; on failure the whole placeholder
     * is hidden.
     */
    private void smallNativeAdInitializer() {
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

                ((TextView)adView.getHeadlineView()).setText(nativeAd.getHeadline());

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

                // Binds the ad only after every asset view is set and filled.
                adView.setNativeAd(nativeAd);

                // Removing old children keeps a single ad in the frame if the load callback runs
                // again.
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

}
