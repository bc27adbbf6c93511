/*
 * Shows the shared download queue in Utilities.downloadFilesList as a list, with a thumbnail,
 * name, byte counts and progress on each row, and lets the user remove entries through a confirm
 * dialog. The adapter is stored in Utilities.ADAPTER_DOWNLOADING_VIDEOS. That lets a broadcast
 * receiver, registered only while the screen is resumed, redraw the row at
 * VideoDownloaderClass.downloadFileIndex whenever an "update" broadcast arrives. Taps on the
 * delete button and on both dialog buttons count toward Utilities.USER_INTERACTION_COUNTER. Once
 * the counter reaches its limit and an interstitial is loaded, the tapped view is saved and the ad
 * is shown; the tap is then replayed through performClick after the ad closes or fails to show. A
 * small native ad is loaded only when the queue is non-empty at creation.
 */
package com.downloader.videodownloader.playron;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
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

public class DownloadinActivity extends AppCompatActivity {
    /**
     * The view whose tap was held back to show an interstitial; the ad callbacks replay it with
     * performClick.
     */
    View click;
    /**
     * Null until a load succeeds, and set back to null after a dismissal or a failed show, which
     * makes every tap handler skip the ad branch.
     */
    private InterstitialAd mInterstitialad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloadin);
        // Starts loading the interstitial at once, so it may be ready by the time the counter
        // reaches its limit.
        Interstitial();

        // Only this check chooses between the empty-state layout and the native ad; the confirm
        // handler below shows the empty layout again when it removes the last entry.
        if (Utilities.downloadFilesList.isEmpty()) {
            findViewById(R.id.emtpy_layout).setVisibility(View.VISIBLE);
        }else{
            smallNativeAdInitializer();
        }

        // Created here, before onResume registers it.
        receiver=new UpdateNotificationReciever();

        RecyclerView rv = findViewById(R.id.recycler_view_downloaded_files);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is kept in a static field so the receiver can notify it; it reads the shared
        // list directly, so any change to that list must be followed by a notify call.
        Utilities.ADAPTER_DOWNLOADING_VIDEOS = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int ViewType) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloading_file_blueprint, parent, false);
                return new ViewHolderDownloadingVideos(v);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int index) {

                if (Utilities.downloadFilesList.size() > 0) {
                    Glide.with(DownloadinActivity.this)
                            .load(Utilities.downloadFilesList.get(index).getUrl())
                            .error(getDrawable(R.drawable.bg_secondary_top_round_filled)).into(((ViewHolderDownloadingVideos) holder).thumbnail);

                    ((ViewHolderDownloadingVideos) holder).name.setText(Utilities.downloadFilesList.get(index).getFileName());
                    // Exactly -100.0 downloaded bytes is treated as a marker and shows the word
                    // "Downloading" instead of sizes; positive values show the "downloaded /total"
                    // text, and zero or other negative values leave the field as it is.
                    if (Utilities.downloadFilesList.get(index).getDownloadedBytes() == -100.0) {
                        ((ViewHolderDownloadingVideos) holder).bytesDownloaded.setText("Downloading");
                    } else if (Utilities.downloadFilesList.get(index).getDownloadedBytes() > 0.0) {
                        ((ViewHolderDownloadingVideos) holder).bytesDownloaded.setText(Utilities.downloadFilesList.get(index).getDownloadDataInfo());
                    }
                    // Any status containing "Not Downloading" makes the bar indeterminate; other
                    // statuses show determinate progress from getProgress. The isIndeterminate
                    // checks avoid switching a mode that is already set on every rebind.
                    if (Utilities.downloadFilesList.get(index).getDownloadingStatus().contains("Not Downloading")) {
                        if (!((ViewHolderDownloadingVideos) holder).progressBar.isIndeterminate()) {
                            ((ViewHolderDownloadingVideos) holder).progressBar.setIndeterminate(true);
                        }
                    } else {
                        if (((ViewHolderDownloadingVideos) holder).progressBar.isIndeterminate())
                            ((ViewHolderDownloadingVideos) holder).progressBar.setIndeterminate(false);
                        ((ViewHolderDownloadingVideos) holder).progressBar.setProgress(Utilities.downloadFilesList.get(index).getProgress());


                    }
                    ((ViewHolderDownloadingVideos) holder).percentageData.setText( Utilities.downloadFilesList.get(index).getProgress()+"%");
                    ((ViewHolderDownloadingVideos) holder).deleteButton.setOnClickListener(click -> {
                        // Ad gate shared by all three buttons. When the counter has reached the
                        // limit and an ad is loaded, the tap is stored and the ad is shown instead
                        // of acting, and the action runs when the ad callbacks replay the click.
                        // Otherwise the counter is incremented and the tap acts at once.
                        if(Utilities.USER_INTERACTION_COUNTER >= Utilities.USER_INTERACTION_COUNTER_LIMIT && mInterstitialad!=null){
                            DownloadinActivity.this.click = click;
                            mInterstitialad.show(DownloadinActivity.this);
                        }
                        else
                        {
                            Utilities.USER_INTERACTION_COUNTER++;
                            final Dialog dialog = new Dialog(DownloadinActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            // Not cancelable, so the dialog closes only through its cancel or
                            // confirm buttons.
                            dialog.setCancelable(false);
                            dialog.getWindow()
                                    .setBackgroundDrawableResource(R.drawable.bg_white_round_stroked);
                            dialog.setContentView(R.layout.delete_dialog_box);

                            TextView heading = dialog.findViewById(R.id.tv_heading);
                            TextView description = dialog.findViewById(R.id.tv_description);
                            heading.setText(R.string.Remove);
                            description.setText(R.string.cancel_download);
                            TextView cancel = dialog.findViewById(R.id.tv_cancel);
                            TextView confirm = dialog.findViewById(R.id.tv_confirm);
                            confirm.setText(R.string.confirm);

                            // Same ad gate; a gated cancel is replayed on this button once the ad
                            // is gone.
                            cancel.setOnClickListener(click1 -> {
                                if(Utilities.USER_INTERACTION_COUNTER >= Utilities.USER_INTERACTION_COUNTER_LIMIT && mInterstitialad!=null){
                                    DownloadinActivity.this.click = click1;
                                    mInterstitialad.show(DownloadinActivity.this);
                                }
                                else
                                {
                                    Utilities.USER_INTERACTION_COUNTER++;
                                    dialog.cancel();
                                }

                            });


                            confirm.setOnClickListener(click2 -> {

                                // index is the adapter position captured at bind time, so it names
                                // the row that opened this dialog.
                                if(Utilities.USER_INTERACTION_COUNTER >= Utilities.USER_INTERACTION_COUNTER_LIMIT && mInterstitialad!=null){
                                    DownloadinActivity.this.click = click2;
                                    mInterstitialad.show(DownloadinActivity.this);
                                }
                                else
                                {
                                    Utilities.USER_INTERACTION_COUNTER++;
                                    // the queue may have run out while the dialog was open
                                    if (index < Utilities.downloadFilesList.size())
                                        Utilities.downloadFilesList.remove(index);
                                    // Deleting the row that is being downloaded clears
                                    // DOWNLOADING_FILE.
                                    if (VideoDownloaderClass.downloadFileIndex == index) {
                                        VideoDownloaderClass.DOWNLOADING_FILE = null;
                                    }
                                    // Keeps downloadFileIndex pointing at the same entry after the
                                    // list shifts: with [A, B, C] and downloadFileIndex 2,
                                    // deleting index 0 leaves [B, C] and index 1, still C. When
                                    // the deleted row is the current one, the index also drops by
                                    // one. This step is skipped when the list has become empty.
                                    if (!Utilities.downloadFilesList.isEmpty() && VideoDownloaderClass.downloadFileIndex >= index) {
                                        VideoDownloaderClass.downloadFileIndex--;
                                    }
                                    // Removing the last entry shows the empty layout, clears the
                                    // current file and stops ForegroundService.
                                    if (Utilities.downloadFilesList.isEmpty()) {
                                        findViewById(R.id.emtpy_layout).setVisibility(View.VISIBLE);
                                        VideoDownloaderClass.DOWNLOADING_FILE = null;
                                        stopService(new Intent(DownloadinActivity.this, ForegroundService.class));
                                    }
                                    // A full refresh is needed because every row after the removed
                                    // one changes position; rebinding gives each of those rows a
                                    // listener with its new index.
                                    Utilities.ADAPTER_DOWNLOADING_VIDEOS.notifyDataSetChanged();
                                    dialog.cancel();
                                }

                            });
                            dialog.show();

                        }
                    });
                }
            }

            @Override
            public int getItemCount() {
                // Read live from the shared list, so the count always matches what
                // onBindViewHolder indexes.
                return Utilities.downloadFilesList.size();
            }
        };

        rv.setAdapter(Utilities.ADAPTER_DOWNLOADING_VIDEOS);
    }

    @Override
    public void onResume() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update");
        // Registered in onResume and unregistered in onPause, so updates arrive only while the
        // screen is visible; the two calls must stay paired.
        registerReceiver(receiver, intentFilter);
        super.onResume();
    }

    @Override
    public void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }
    /**
     * Holds one row's views; the delete listener is attached to the view with id more_options.
     */
    public  class ViewHolderDownloadingVideos extends RecyclerView.ViewHolder {
        public TextView name,bytesDownloaded,percentageData;
        public ProgressBar progressBar;
        public ImageView thumbnail;
        public LinearLayout deleteButton;
        public ViewHolderDownloadingVideos(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            bytesDownloaded = itemView.findViewById(R.id.downloaded);
            percentageData = itemView.findViewById(R.id.percentage);
            progressBar = itemView.findViewById(R.id.progress_bar);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            deleteButton = itemView.findViewById(R.id.more_options);

        }

    }
    UpdateNotificationReciever receiver;
    /**
     * Static, so it keeps no reference to the activity and reaches the list only through the
     * static adapter.
     */
    public static class UpdateNotificationReciever extends BroadcastReceiver
    {



        @Override
        public void onReceive(Context context, Intent intent) {

            // The null check covers broadcasts that arrive before any adapter exists.
            if (Utilities.ADAPTER_DOWNLOADING_VIDEOS != null) {
                // This check guards only the notify call after it, which redraws just the row at
                // downloadFileIndex.
                if (!Utilities.downloadFilesList.isEmpty())

                Utilities.ADAPTER_DOWNLOADING_VIDEOS.notifyItemChanged(VideoDownloaderClass.downloadFileIndex);
            }

        }

    }

    /**
     * Shows the placeholder while the ad loads, fills the small native layout on success and hides
     * the placeholder on failure.
     */
    private void smallNativeAdInitializer() {
        findViewById(R.id.rl_add_placeHolder).setVisibility(View.VISIBLE);
        new AdLoader.Builder(DownloadinActivity.this, getResources().getString(R.string.NativeAdId )).forNativeAd(nativeAd -> {
            FrameLayout nativeAdFrame = findViewById(R.id.frameLayout_native_ad);
            nativeAdFrame.setVisibility(View.VISIBLE);
            findViewById(R.id.iv_place_holder_native_ad).setVisibility(View.GONE);
            NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.native_ad_layout_small, null);

            // Each asset view is registered with the NativeAdView before its content is set from
            // the ad.
            adView.setMediaView(adView.findViewById(R.id.smallNativeMedia));
            adView.setHeadlineView(adView.findViewById(R.id.smallNativeHeadline));
            adView.setAdvertiserView(adView.findViewById(R.id.smallNativeAdvertiser));
            adView.setIconView(adView.findViewById(R.id.smallNativeIcon));

            adView.setBodyView(adView.findViewById(R.id.nativeBody));
            adView.setPriceView(adView.findViewById(R.id.nativePrice));
            adView.setStoreView(adView.findViewById(R.id.nativeStore));
            adView.setCallToActionView(adView.findViewById(R.id.nativeAction));


            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

            // Optional assets that come back null are hidden with GONE rather than left blank; the
            // headline is set without a check.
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

            // Assign native ad object to the native view.
            adView.setNativeAd(nativeAd);
            // Clears the frame before adding, so a later load replaces the old ad instead of
            // stacking under it.
            nativeAdFrame.removeAllViews();
            nativeAdFrame.addView(adView);


        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                findViewById(R.id.rl_add_placeHolder).setVisibility(View.GONE);
            }
        }).withNativeAdOptions(new NativeAdOptions.Builder().build()).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                findViewById(R.id.rl_add_placeHolder).setVisibility(View.GONE);
                Log.d("mylog", "onAdFailedToLoad: Native");

                super.onAdFailedToLoad(loadAdError);
            }
        }).build().loadAd(new AdRequest.Builder().build());
    }
    /**
     * Loads one interstitial into mInterstitialad. After a dismissal the field is cleared and this
     * method runs again, so a fresh ad is prepared for the next gate.
     */
    private void Interstitial()
    {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getResources().getString(R.string.InterstitialAdId), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.

                mInterstitialad = interstitialAd;
                mInterstitialad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Replays the held tap. It takes the normal branch because
                        // onAdShowedFullScreenContent has already reset the counter to 0.
                        click.performClick();
                        Utilities.USER_INTERACTION_COUNTER = 0;
                        mInterstitialad = null;
                        Interstitial();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        Log.d("mylog", "The ad failed to show.");
                        // Cleared before the replay, so the replayed tap fails the ad check and
                        // acts at once instead of trying the same ad again.
                        mInterstitialad = null;
                        click.performClick();

                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Resetting the counter here, when the ad is shown, is what lets the later
                        // replay bypass the gate.
                        Utilities.USER_INTERACTION_COUNTER = 0;
                        Log.d("mylog", "The ad was shown.");

                    }
                });
                Log.i("mylog", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // Left null, so every gate falls through to the normal action; no retry is made
                // from here.
                mInterstitialad = null;
            }
        });
    }
}
