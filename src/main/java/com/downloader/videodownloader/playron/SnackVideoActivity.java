package com.downloader.videodownloader.playron;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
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

import com.androidnetworking.interceptors.HttpLoggingInterceptor;
import com.downloader.downloader.R;
import com.downloader.videodownloader.playron.UtilityClasses.APIServices;
import com.downloader.videodownloader.playron.UtilityClasses.Utilities;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.yxcorp.gifshow.util.CPU;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import static com.downloader.videodownloader.playron.UtilityClasses.Utilities.EXTERNAL_STORAGE_PERMISSION_CODE;
import static com.downloader.videodownloader.playron.UtilityClasses.Utilities.USER_INTERACTION_COUNTER;
import static com.downloader.videodownloader.playron.UtilityClasses.Utilities.USER_INTERACTION_COUNTER_LIMIT;
import static com.downloader.videodownloader.playron.UtilityClasses.Utilities.downloadFilesList;

public class SnackVideoActivity extends AppCompatActivity {

    LinearLayout loadingScreenLayout;
    EditText text;
    String fileName;
    String videoUrl;
    String shortKey, os, clientKey;
    ArrayList signedParameters = new ArrayList<>();
    ArrayList queryParameters = new ArrayList<>();
    private InterstitialAd mInterstitialad;
    View click;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snack_video);
        smallNativeAdInitializer();
        Interstitial();
        init();

    }

    public void DataExtractor(String mURL) {
        URI uri = null;

        try {
            uri = new URI(mURL);
        } catch (Exception e) {
            if (loadingScreenLayout.getVisibility() == View.VISIBLE) {
                loadingScreenLayout.setVisibility(View.GONE);
            } else {
                loadingScreenLayout.setVisibility(View.VISIBLE);
            }

            e.printStackTrace();
            Toast.makeText(this, "URL NOT FOUND", Toast.LENGTH_SHORT).show();
            return;
        }

        String[] pathPart = uri.getPath().split("/");
        shortKey = pathPart[pathPart.length - 1];
        os = "android";
        clientKey = "CLIENT_KEY_PLACEHOLDER";

        queryParameters.clear();
        signedParameters.clear();
        queryParameters.add("mod=OnePlus(ONEPLUS A5000)");
        queryParameters.add("lon=0");
        queryParameters.add("country_code=in");
        queryParameters.add("did=ANDROID_" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        queryParameters.add("app=1");
        queryParameters.add("oc=UNKNOWN");
        queryParameters.add("egid=");
        queryParameters.add("ud=0");
        queryParameters.add("c=GOOGLE_PLAY");
        queryParameters.add("sys=KWAI_BULLDOG_ANDROID_9");
        queryParameters.add("appver=2.7.1.153");
        queryParameters.add("mcc=0");
        queryParameters.add("language=en-in");
        queryParameters.add("lat=0");
        queryParameters.add("ver=2.7");
        signedParameters.addAll(queryParameters);
        signedParameters.add("shortKey=" + shortKey);
        signedParameters.add("os=" + os);
        signedParameters.add("client_key=" + clientKey);

        // The signature is computed over all parameters in sorted order
        try {
            Collections.sort(signedParameters);
        } catch (Exception e) {
            if (loadingScreenLayout.getVisibility() == View.VISIBLE) {
                loadingScreenLayout.setVisibility(View.GONE);
            } else {
                loadingScreenLayout.setVisibility(View.VISIBLE);
            }

            Toast.makeText(this, "Ops something went wrong!!!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        String signature = CPU.getClockData(this,
                TextUtils.join("", signedParameters).getBytes(StandardCharsets.UTF_8),
                0);

        StringBuilder url = new StringBuilder();
        url.append("https://g-api.snackvideo.com/rest/bulldog/share/get?");
        url.append(TextUtils.join("&", queryParameters));

        try {
            fetchData(observer, url.toString(), shortKey, os, signature, clientKey);
        } catch (Exception e) {
            e.printStackTrace();
            if (loadingScreenLayout.getVisibility() == View.VISIBLE) {
                loadingScreenLayout.setVisibility(View.GONE);
            } else {
                loadingScreenLayout.setVisibility(View.VISIBLE);
            }

            Toast.makeText(this, "Opps something went wrong!!!", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == EXTERNAL_STORAGE_PERMISSION_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            downloadFile();
    }

    private void getPermission(String fileName, String videoUrl) {
        this.fileName = fileName;
        this.videoUrl = videoUrl;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    EXTERNAL_STORAGE_PERMISSION_CODE);
        } else {
            downloadFile();
        }
    }

    public void startSnackVideoDownload(View view) {
        if (USER_INTERACTION_COUNTER >= USER_INTERACTION_COUNTER_LIMIT && mInterstitialad != null) {
            click = view;
            mInterstitialad.show(this);
        } else {
            USER_INTERACTION_COUNTER++;
            fileName = null;
            videoUrlExtractor(text.getText().toString());
        }
    }

    public void fetchData(DisposableObserver<JsonObject> d, String url, String shortKey, String os, String sig, String clientKey) {

        APIServices service = restClientClass.getInstance(this).getService();
        service.callSnackVideo(url, shortKey, os, sig, clientKey)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JsonObject>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable disposable) {

                    }

                    @Override
                    public void onNext(@NonNull JsonObject jsonObject) {
                        d.onNext(jsonObject);

                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        d.onError(e);
                    }

                    @Override
                    public void onComplete() {
                        d.onComplete();
                    }
                });
    }

    private void init() {
        loadingScreenLayout = findViewById(R.id.ly_loading_screen);

        text = findViewById(R.id.url_edit_text);

        Intent intent = getIntent();
        String sharedUrl = intent.getStringExtra("download-url");
        if (sharedUrl != null) {
            text.setText(sharedUrl);
        }
    }

    private void showDownloadBox(String downloadLink) {
        Dialog dialog;
        TextView download;

        dialog = new Dialog(this);
        TextView cancel;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_box_download_video);

        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_blue_round);

        dialog.setCancelable(false);

        cancel = dialog.findViewById(R.id.tv_cancel);
        download = dialog.findViewById(R.id.download_text_view);

        EditText editText = dialog.findViewById(R.id.et_video_name);

        editText.setText(fileName);
        cancel.setOnClickListener(v -> dialog.cancel());

        download.setOnClickListener(v -> {
            dialog.cancel();
            String name = editText.getText().toString().trim();
            getPermission(name, downloadLink);
        });

        dialog.show();

    }

    private void downloadFile() {
        if (downloadFilesList.isEmpty()) {
            downloadFilesList.add(new DownloadingVideoModelClass(fileName, videoUrl));
            ContextCompat.startForegroundService(this, new Intent(SnackVideoActivity.this, ForegroundService.class));
        } else {
            downloadFilesList.add(new DownloadingVideoModelClass(fileName, videoUrl));
        }
    }

    private final DisposableObserver<JsonObject> observer = new DisposableObserver<JsonObject>() {
        @Override
        public void onNext(JsonObject jsonObject) {
            try {
                JsonObject photo = jsonObject.get("photo").getAsJsonObject();

                String videoLink = photo.get("main_mv_urls").getAsJsonArray().get(0).getAsJsonObject().get("url").getAsString();

                fileName = Utilities.filterName(fileName);
                if (fileName == null || fileName.equals("")) {
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy_MM_dd HH:mm");
                    fileName = dateFormatter.format(new Date()) + "_snack.mp4";
                } else {
                    fileName = fileName + ".mp4";
                }
                showDownloadBox(videoLink);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(SnackVideoActivity.this, "Video Not Found !!!", Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onError(Throwable e) {
            loadingScreenLayout.setVisibility(View.GONE);
            e.printStackTrace();
            Toast.makeText(SnackVideoActivity.this, "Opps something went wrong", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete() {
            loadingScreenLayout.setVisibility(View.GONE);

        }
    };

    private void videoUrlExtractor(String videoUrl) {
        if (loadingScreenLayout.getVisibility() == View.VISIBLE) {
            loadingScreenLayout.setVisibility(View.GONE);
        } else {
            loadingScreenLayout.setVisibility(View.VISIBLE);
        }
        try {
            URL url = new URL(videoUrl);
            String hostName = url.getHost();
            if (hostName.contains("snackvideo")) {
                DownloadUrlGenerator downloadUrlGenerator = new DownloadUrlGenerator();
                downloadUrlGenerator.execute(videoUrl);
            } else {
                if (hostName.contains("sck.io")) {
                    DataExtractor(videoUrl);
                } else {
                    loadingScreenLayout.setVisibility(View.GONE);
                    Toast.makeText(SnackVideoActivity.this, "URL NOT FOUND", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            if (loadingScreenLayout.getVisibility() == View.VISIBLE) {
                loadingScreenLayout.setVisibility(View.GONE);
            } else {
                loadingScreenLayout.setVisibility(View.VISIBLE);
            }
            e.printStackTrace();
            Toast.makeText(SnackVideoActivity.this, "URL NOT FOUND", Toast.LENGTH_SHORT).show();
        }
    }

    class DownloadUrlGenerator extends AsyncTask<String, Void, Document> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Document doInBackground(String... strings) {
            Document document = null;
            try {
                document = Jsoup.connect(strings[0]).get();
            } catch (IOException e) {
                runOnUiThread(() -> {
                    if (loadingScreenLayout.getVisibility() == View.VISIBLE) {
                        loadingScreenLayout.setVisibility(View.GONE);
                    } else {
                        loadingScreenLayout.setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(SnackVideoActivity.this, "URL NOT FOUND", Toast.LENGTH_SHORT).show();
                });
                e.printStackTrace();
            }

            return document;
        }

        @Override
        protected void onPostExecute(Document document) {
            if (loadingScreenLayout.getVisibility() == View.VISIBLE) {
                loadingScreenLayout.setVisibility(View.GONE);
            } else {
                loadingScreenLayout.setVisibility(View.VISIBLE);
            }
            JSONObject jsonObject;
            try {
                Elements e = document.select("script");

                // The page state is embedded as a JSON object in an inline script
                String json = "";
                for (Element ele : e) {
                    String data = ele.data();
                    if (data.contains("window.__INITIAL_STATE__")) {
                        json = data.substring(data.indexOf("{"), data.indexOf("};")) + "}";
                        break;
                    }
                }
                if (!json.equals(""))
                    try {
                        jsonObject = new JSONObject(json);
                        String shortUrl = jsonObject.getString("shortUrl");
                        DataExtractor(shortUrl);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (loadingScreenLayout.getVisibility() == View.VISIBLE) {
                            loadingScreenLayout.setVisibility(View.GONE);
                        } else {
                            loadingScreenLayout.setVisibility(View.VISIBLE);
                        }
                        Toast.makeText(SnackVideoActivity.this, "URL NOT FOUND", Toast.LENGTH_SHORT).show();
                    }
            } catch (Exception e) {
                if (loadingScreenLayout.getVisibility() == View.VISIBLE) {
                    loadingScreenLayout.setVisibility(View.GONE);
                } else {
                    loadingScreenLayout.setVisibility(View.VISIBLE);
                }
                Toast.makeText(SnackVideoActivity.this, "URL NOT FOUND", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    private void smallNativeAdInitializer() {
        findViewById(R.id.rl_add_placeHolder).setVisibility(View.VISIBLE);
        AdLoader adLoader = new AdLoader.Builder(this, getResources().getString(R.string.NativeAdId))
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        FrameLayout frameLayout = findViewById(R.id.frameLayout_native_ad);
                        frameLayout.setVisibility(View.VISIBLE);
                        ImageView imageView = findViewById(R.id.iv_place_holder_native_ad);
                        imageView.setVisibility(View.GONE);
                        NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.native_big, null);
                        MediaView mediaView = adView.findViewById(R.id.smallNativeMedia);
                        adView.setMediaView(mediaView);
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
                        frameLayout.removeAllViews();
                        frameLayout.addView(adView);

                    }
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        findViewById(R.id.rl_add_placeHolder).setVisibility(View.GONE);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the failure by logging, altering the UI, and so on.
                        findViewById(R.id.rl_add_placeHolder).setVisibility(View.GONE);
                        Log.d("mylog", "onAdFailedToLoad: Native");
                        super.onAdFailedToLoad(loadAdError);
                    }
                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    private void Interstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getResources().getString(R.string.InterstitialAdId),
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {

                        mInterstitialad = interstitialAd;

                        mInterstitialad.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                click.performClick();
                                USER_INTERACTION_COUNTER = 0;
                                mInterstitialad = null;
                                Interstitial();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                Log.d("mylog", "The ad failed to show.");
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
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mInterstitialad = null;
                    }
                });
    }

    public static class restClientClass {

        private static Retrofit RETROFITOBJ;

        private static final restClientClass REST_CLIENT_CLASS = new restClientClass();

        public static restClientClass getInstance(Activity mActivity) {
            return REST_CLIENT_CLASS;
        }

        private restClientClass() {
            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .writeTimeout(2, TimeUnit.MINUTES)
                    .addInterceptor(httpLoggingInterceptor)
                    .readTimeout(2, TimeUnit.MINUTES)
                    .addInterceptor(this::intercept)
                    .connectTimeout(2, TimeUnit.MINUTES)
                    .build();

            if (RETROFITOBJ == null) {
                RETROFITOBJ = new Retrofit.Builder()
                        .baseUrl("https://www.instagram.com/")
                        .addConverterFactory(GsonConverterFactory.create(new Gson()))
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .client(okHttpClient)
                        .build();
            }
        }

        // Re-serializes the response body through JSONObject
        private Response dataParser(Response response) {
            try {
                JSONObject jsonObject = new JSONObject(response.body() == null ? null : response.body().string());

                ResponseBody body = ResponseBody.create(response.body().contentType(), jsonObject.toString());
                return response.newBuilder()
                        .body(body)
                        .build();

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public APIServices getService() {
            return RETROFITOBJ.create(APIServices.class);
        }

        private Response intercept(Interceptor.Chain chain) {

            Response response = null;
            try {
                response = chain.proceed(chain.request());
                if (response.code() == 200) {
                    Response parsedResponse = dataParser(response);
                    return Objects.requireNonNull(parsedResponse);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;

        }
    }
}
