/*
 * Lists the videos saved in the app's folder and lets the user play, share or delete them, with
 * ads mixed in. onCreate fills the shared `files` list: before Android 10 it reads the folder
 * under external storage directly, and from Android 10 on it queries MediaStore on a background
 * thread. It then builds the adapter that reads the same list and starts loading an interstitial.
 * Each row click counts toward a static interaction counter in Utilities. Once the counter reaches
 * the limit and an interstitial is ready, the clicked view is stored, the ad is shown, and the ad
 * callbacks replay the click. A small native ad is requested only when the list is non-empty.
 */
package com.downloader.videodownloader.playron;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class DownloadedVideosActivity extends AppCompatActivity {

    /**
     * Backing list for the adapter; every row, dialog and deletion indexes into it. It is changed
     * only on the UI thread, either before the adapter is attached or followed by a data-set
     * notification.
     */
    private final ArrayList<File> files = new ArrayList<>();
    /**
     * Created in setRecyclerView, which runs after the MediaStore thread has started, so the
     * background result checks it for null before notifying.
     */
    private RecyclerView.Adapter<RecyclerView.ViewHolder> viewHolderAdapter;
    /**
     * Null until a load succeeds, and null again after the ad is dismissed, fails to show or fails
     * to load; click handlers show it only when non-null.
     */
    private InterstitialAd mInterstitialad;
    /**
     * Row view whose click was held back for an interstitial; the ad callbacks call performClick
     * on it so the original action still runs after the ad.
     */
    View click;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloaded_videos);
        // From Android 10 the list comes from a MediaStore query on a worker thread; earlier
        // versions read the folder synchronously here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getDownloadedVideoFilesMediaStore();
        } else {
            getDownloadedVideoFiles();
        }
        // On the MediaStore path the list may still be empty at this point; it is filled later and
        // the adapter is notified.
        setRecyclerView();
        // Starts the first interstitial load; later loads are chained from the dismiss callback.
        Interstitial();
    }

    /**
     * Fills files synchronously from a folder named by Utilities.getAppName directly under
     * external storage, then decides between the empty layout and the native ad.
     */
    private void getDownloadedVideoFiles() {
        {
            files.clear();
            String path = Environment.getExternalStorageDirectory().toString() + "/" + Utilities.getAppName(this);
            File file = new File(path);

            if (file.exists()) {
                File[] list = file.listFiles();
                for (int i = 0; i < list.length; i++) {
                    files.add(list[i]);
                }
                // Reverses whatever order listFiles returned; File does not define that order, so
                // the result is not sorted by date.
                Collections.reverse(files);
                //add small native ad here
                if(list.length == 0){
                    findViewById(R.id.emtpy_layout).setVisibility(View.VISIBLE);
                }else {
                    // Only a non-empty folder gets the native ad, so the empty screen shows no ad
                    // placeholder.
                    smallNativeAdInitializer();
                }

            } else {
                findViewById(R.id.emtpy_layout).setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Collects matching videos into a local list on a worker thread so that files itself is only
     * touched on the UI thread.
     */
    public void getDownloadedVideoFilesMediaStore() {
        new Thread(() -> {
            ArrayList<File> found = new ArrayList<>();
            try {
                Uri MEDIA_STORE_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                String[] PROJECTION = new String[]{
                        MediaStore.Video.VideoColumns.DATA,
                        MediaStore.Video.VideoColumns.DISPLAY_NAME,
                        MediaStore.Video.VideoColumns.RELATIVE_PATH
                };


                // The LIKE pattern matches the app name anywhere in the stored path; for a name X,
                // /Movies/X/a.mp4 matches, and so does any other path containing X.
                String APP_FOLDER_PATTERN = "%" + Utilities.getAppName(this) + "%";
                String SELECTION = MediaStore.Video.VideoColumns.DATA + " like?";
                String[] SELECTION_ARGS = {APP_FOLDER_PATTERN};
                // Rows come back sorted by DATE_TAKEN descending; the reverse below turns that
                // into oldest first.
                Cursor cursor = getApplicationContext().getContentResolver().query(
                        MEDIA_STORE_URI,
                        PROJECTION,
                        SELECTION,
                        SELECTION_ARGS,
                        MediaStore.Video.VideoColumns.DATE_TAKEN + " DESC"
                );

                // Only the DATA column is read; getColumnIndexOrThrow throws if it is absent,
                // which lands in the catch below.
                int videoIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);
                while (cursor.moveToNext()) {
                    String fileName = cursor.getString(videoIndex);
                    found.add(new File(fileName));
                }
                cursor.close();
                Collections.reverse(found);
                // the list that the adapter binds is changed on the UI thread only
                runOnUiThread(()->{
                 // Replacing rather than appending keeps the list equal to the latest query
                 // result.
                 files.clear();
                 files.addAll(found);
                 if (viewHolderAdapter != null)
                     viewHolderAdapter.notifyDataSetChanged();
                 if(files.isEmpty()){
                     findViewById(R.id.emtpy_layout).setVisibility(View.VISIBLE);
                 }else {
                     smallNativeAdInitializer();
                 }
                });
            } catch (Exception e) {
                // On any failure the list keeps its previous contents, and the same empty-or-ad
                // choice is made from them on the UI thread.
                runOnUiThread(() -> {
                    if(files.isEmpty()){
                        findViewById(R.id.emtpy_layout).setVisibility(View.VISIBLE);
                    }else {
                        smallNativeAdInitializer();
                    }
                });

                Log.d("mylog", "getDownloadedVideoFilesMediaStore: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Builds an anonymous single-view-type adapter over files. Each bind loads a thumbnail, reads
     * the duration and wires the row and its options button through the interstitial gate.
     */
    private void setRecyclerView() {

        RecyclerView recyclerView = findViewById(R.id.recycler_view_downloaded_files);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        viewHolderAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new ViewHolderVideos(LayoutInflater.from(DownloadedVideosActivity.this).inflate(R.layout.downloaded_file_blueprint,
                        parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
                ViewHolderVideos viewHolderVideos = (ViewHolderVideos) holder;
                // Glide loads a frame from the local file URI as the thumbnail.
                Glide.with(DownloadedVideosActivity.this).load(Uri.fromFile(files.get(position))).into(viewHolderVideos.imageViewThumbnailDownloadedVideo);

                viewHolderVideos.textViewFileNameDownloadedVideo.setText(files.get(position).getName());

                // The duration is read on the UI thread on every bind; if the file cannot be
                // opened, time stays null.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                String time = null;

                try {
                    retriever.setDataSource(DownloadedVideosActivity.this, Uri.fromFile(files.get(position)));
                    time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                long timeInMilliseconds = 0;
                // Missing metadata keeps the value at 0, so the row shows 00:00.
                if (time != null) {
                    timeInMilliseconds = Long.parseLong(time);
                }

                // The retriever is released whether or not reading succeeded.
                try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }

                // Example: 125000 ms gives 125 seconds, then 2 minutes and 5 seconds, shown as
                // 02:05. Minutes are not folded into hours, so 3725000 ms shows 62:05.
                long seconds = timeInMilliseconds / 1000;
                long minutes = seconds / 60;
                seconds = seconds % 60;
                viewHolderVideos.textViewDurationDownloadedVideo.setText(String.format("%02d:%02d", minutes, seconds));

                // position is the index at bind time; the notifyDataSetChanged after a delete
                // rebinds rows so listeners capture fresh indexes.
                viewHolderVideos.lyMoreOptionsDownloadedVideo.setOnClickListener(click -> {
                    // Gate: when the counter has reached the limit and an ad is loaded, the view
                    // is stored and the ad shown instead of the menu. Otherwise the counter grows
                    // by one and the menu opens.
                    if(Utilities.USER_INTERACTION_COUNTER>= Utilities.USER_INTERACTION_COUNTER_LIMIT && mInterstitialad!=null) {
                        DownloadedVideosActivity.this.click=click;
                        mInterstitialad.show(DownloadedVideosActivity.this);
                    }
                    else {
                        Utilities.USER_INTERACTION_COUNTER++;
                        showMenuDialog(position);
                    }
                });

                // Same gate as the options button, but the normal action opens the video in an
                // external player.
                viewHolderVideos.lyMainDownloadedVideo.setOnClickListener(click -> {
                    if(Utilities.USER_INTERACTION_COUNTER>= Utilities.USER_INTERACTION_COUNTER_LIMIT && mInterstitialad!=null) {
                        DownloadedVideosActivity.this.click=click;
                        mInterstitialad.show(DownloadedVideosActivity.this);
                    }
                    else {
                        Utilities.USER_INTERACTION_COUNTER++;
                        try {
                            Log.d("mylog", "onBindViewHolder: " + files.get(position).getAbsolutePath());
                            // setDataAndType replaces the data given to the constructor, using the
                            // absolute path parsed as a URI with a fixed video/mp4 type.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(files.get(position).getAbsolutePath()));
                            i.setDataAndType(Uri.parse(files.get(position).getAbsolutePath()), "video/mp4");
                            startActivity(i);
                        }
                        catch (Exception e) {
                            Log.d("mylog", "onBindViewHolder: " + e.getMessage());
                            Toast.makeText(DownloadedVideosActivity.this, "Opps something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return files.size();
            }
        };
        recyclerView.setAdapter(viewHolderAdapter);


    }

    /**
     * Holds the five views of one downloaded_file_blueprint row, looked up once per holder instead
     * of on every bind.
     */
    public class ViewHolderVideos extends RecyclerView.ViewHolder {
        public LinearLayout lyMainDownloadedVideo;
        public TextView textViewFileNameDownloadedVideo;
        public TextView textViewDurationDownloadedVideo;
        public ImageView imageViewThumbnailDownloadedVideo;
        public LinearLayout lyMoreOptionsDownloadedVideo;

        public ViewHolderVideos(@NonNull View itemView) {
            super(itemView);
            lyMainDownloadedVideo = itemView.findViewById(R.id.linearLayout_main);
            textViewFileNameDownloadedVideo = itemView.findViewById(R.id.videoName);
            textViewDurationDownloadedVideo = itemView.findViewById(R.id.duration);
            imageViewThumbnailDownloadedVideo = itemView.findViewById(R.id.thumbnail);
            lyMoreOptionsDownloadedVideo = itemView.findViewById(R.id.more_options);
        }
    }

    /**
     * Asks for confirmation, then tries up to three ways to delete the file at position and drops
     * the entry only once the file is gone.
     */
    private void showDeleteDialog(int position) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setCanceledOnTouchOutside(true) after show makes the dialog cancelable again, so a tap
        // outside closes it.
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_white_round_stroked);
        dialog.setContentView(R.layout.delete_dialog_box);

        TextView textViewCancel = dialog.findViewById(R.id.tv_cancel);
        TextView textViewConfirm = dialog.findViewById(R.id.tv_confirm);
        textViewCancel.setOnClickListener(v -> {
            dialog.cancel();
        });
        textViewConfirm.setOnClickListener(v -> {
            // Tries the plain path first, then the canonical path, which differs when the stored
            // path goes through a link.
            files.get(position).delete();
            if (files.get(position).exists()) {
                try {
                    files.get(position).getCanonicalFile().delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (files.get(position).exists()) {
                    // shared storage on Android 10+ deletes through the media provider
                    getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Video.VideoColumns.DATA + "=?", new String[]{files.get(position).getAbsolutePath()});
                }
            }
            // If every attempt failed, the entry stays in the list and its row remains visible.
            if (!files.get(position).exists())
                files.remove(position);
            if (files.isEmpty()) {
                findViewById(R.id.emtpy_layout).setVisibility(View.VISIBLE);
            }
            // Rebinds every row so each click listener captures its shifted position.
            viewHolderAdapter.notifyDataSetChanged();
            dialog.cancel();
        });

        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Offers share or delete for the row at position; both close the menu after acting, and delete
     * opens its own confirmation dialog.
     */
    private void showMenuDialog(int position) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_white_round_stroked);
        dialog.setContentView(R.layout.downloaded_menu_layout);
        dialog.setCancelable(false);

        dialog.findViewById(R.id.ly_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareVideo(files.get(position).getAbsolutePath());
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.ly_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog(position);
                dialog.cancel();
            }
        });
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
    }


    /**
     * Scans the file first so the completion callback receives a content URI from the media
     * provider. It then sends that URI with ACTION_SEND through a chooser, along with text naming
     * the app and its store page built from the package name.
     */
    public void shareVideo(String PATH) {
        MediaScannerConnection.scanFile(DownloadedVideosActivity.this,
                new String[]{PATH}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("video/*");
                        String shareBody = "Video shared using \n\n" + getResources().getString(R.string.app_name) + "\n\n";
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody + "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        startActivity(Intent.createChooser(shareIntent, "Share Video"));
                    }
                });
    }


    /**
     * Shows the ad container, then requests one small native ad. On success the placeholder image
     * is hidden and a new ad view replaces the frame's children; on failure the whole container is
     * hidden.
     */
    private void smallNativeAdInitializer() {
        findViewById(R.id.rl_add_placeHolder).setVisibility(View.VISIBLE);
        AdLoader adLoader = new AdLoader.Builder(DownloadedVideosActivity.this, getResources().getString(R.string.NativeAdId))
                .forNativeAd(unifiedNativeAd -> {
                    FrameLayout frameLayout = findViewById(R.id.frameLayout_native_ad);
                    frameLayout.setVisibility(View.VISIBLE);

                    findViewById(R.id.iv_place_holder_native_ad).setVisibility(View.GONE);
                    NativeAdView adView = (NativeAdView) getLayoutInflater()
                            .inflate(R.layout.native_ad_layout_small, null);
// Set other ad assets.

                    adView.setMediaView(adView.findViewById(R.id.smallNativeMedia));
                    // Each asset view is registered on the NativeAdView so the SDK can tie clicks
                    // and impressions to it.
                    adView.setHeadlineView(adView.findViewById(R.id.smallNativeHeadline));
                    adView.setAdvertiserView(adView.findViewById(R.id.smallNativeAdvertiser));
                    adView.setIconView(adView.findViewById(R.id.smallNativeIcon));
                    adView.setBodyView(adView.findViewById(R.id.nativeBody));
                    adView.setPriceView(adView.findViewById(R.id.nativePrice));
                    adView.setStoreView(adView.findViewById(R.id.nativeStore));
                    adView.setCallToActionView(adView.findViewById(R.id.nativeAction));


                    ((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());

// Optional assets are hidden when the ad does not provide them.
                    if (unifiedNativeAd.getAdvertiser() == null) {
                        adView.getAdvertiserView().setVisibility(View.GONE);
                    } else {
                        ((TextView) adView.getAdvertiserView()).setText(unifiedNativeAd.getAdvertiser());
                    }

                    if (unifiedNativeAd.getIcon() == null) {
                        adView.getIconView().setVisibility(View.GONE);
                    } else {
                        ((ImageView) adView.getIconView()).setImageDrawable(unifiedNativeAd.getIcon().getDrawable());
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
                    // setNativeAd runs after all asset views are filled; the frame is then cleared
                    // so a repeated load does not stack ad views.
                    adView.setNativeAd(unifiedNativeAd);
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                })
                .withAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Both ad listeners set on this builder hide the container when loading
                        // fails.
                        findViewById(R.id.rl_add_placeHolder).setVisibility(View.GONE);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        findViewById(R.id.rl_add_placeHolder).setVisibility(View.GONE);
                        Log.d("mylog", "onAdFailedToLoad: Native");
                        super.onAdFailedToLoad(loadAdError);
                    }
                }).build();

        adLoader.loadAd(new AdRequest.Builder().build());

    }


    /**
     * Loads one interstitial into mInterstitialad and installs callbacks that replay the held-back
     * click; dismissal resets the counter and starts the next load.
     */
    private void Interstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getResources().getString(R.string.InterstitialAdId), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialad = interstitialAd;
                        mInterstitialad.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Replays the stored click; the counter was reset to 0 when the ad
                                // showed, so the replay runs the row action as long as the limit
                                // is above 0.
                                click.performClick();
                                Utilities.USER_INTERACTION_COUNTER = 0;
                                mInterstitialad = null;
                                Interstitial();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when ad fails to show.
                                Log.d("mylog", "The ad failed to show.");
                                // Clearing the ad before the replay makes the click take the
                                // normal branch whatever the counter is; no new ad is requested on
                                // this path.
                                mInterstitialad = null;
                                click.performClick();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                Utilities.USER_INTERACTION_COUNTER = 0;
                                Log.d("mylog", "The ad was shown.");
                            }
                        });
                        Log.i("mylog", "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // With no ad loaded, the gate never opens and clicks run their actions
                        // directly.
                        mInterstitialad = null;
                    }
                });
    }


}
