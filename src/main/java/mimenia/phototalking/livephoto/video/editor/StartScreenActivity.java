/*
 * Home screen that leads to the video list or the creation screen and shows native, banner and
 * interstitial ads. onCreate builds a single interstitial whose listener displays it after any
 * successful load, and each navigation click requests a load before starting the next activity.
 * Back does not close the screen directly. It opens an exit dialog with its own native ad and
 * rate, yes and no choices.
 */
package mimenia.phototalking.livephoto.video.editor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.google.android.gms.ads.AdView;

public class StartScreenActivity extends Activity {

    RelativeLayout rateLayout, yesLayout, noLayout;
    ImageView myWorkButton, createPictureButton;
    private InterstitialAd interstitialAd;
    /**
     * Looked up from the layout and made visible only after an ad loads.
     */
    private AdView bannerAd;

    @Override
    public void onBackPressed() {
        // A new dialog, with a new native ad request, is built on every back press.
        final Dialog exitDialog = new Dialog(this, R.style.CustomDialog);
        exitDialog.setContentView(R.layout.exit_dialog);
        // The transparent window background drops the default dialog frame, so only the custom
        // layout is drawn.
        exitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadExitDialogAd(exitDialog);
        // These views are found on the dialog, not on the activity.
        rateLayout = (RelativeLayout) exitDialog.findViewById(R.id.rate);
        yesLayout = (RelativeLayout) exitDialog.findViewById(R.id.yes);
        noLayout = (RelativeLayout) exitDialog.findViewById(R.id.no);
        rateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store page for this package in whatever app handles the view intent.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        });
        yesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                // Dismissing before finishing keeps the dialog's window from staying attached to a
                // finishing activity.
                finish();
            }
        });
        noLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });

        exitDialog.show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_start_screen);
        // setStatusBarColor exists only from Lollipop on and needs
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }
        loadNativeAd();
        // Created once per onCreate. The listener shows the ad as soon as it has loaded.
        interstitialAd = new InterstitialAd(this, AdConfig.interstitialPlacementId);

        // Set a listener to get notified on changes or when the user interact with the ad.
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(com.facebook.ads.Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                // Show the ad
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
            }
        });
        myWorkButton = (ImageView) findViewById(R.id.mywork);
        createPictureButton = (ImageView) findViewById(R.id.createpicture);
        createPictureButton.setOnClickListener(new CreateClickListener());
        myWorkButton.setOnClickListener(new MyWorkClickListener());
        // The banner comes from the layout, and its request carries no extra options.
        bannerAd = (AdView) findViewById(R.id.adView);
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                .build();
        bannerAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Made visible only once an ad has loaded.
                bannerAd.setVisibility(View.VISIBLE);
            }
        });
        bannerAd.loadAd(adRequest);
    }

    class MyWorkClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // loadAd() runs on every click, and navigation goes ahead right away without waiting
            // on the ad.
            interstitialAd.loadAd();
            // This screen is not finished, so it stays in the back stack beneath the video list.
            startActivity(new Intent(StartScreenActivity.this, MainActivity.class));
        }
    }

    class CreateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            interstitialAd.loadAd();
            // The same pattern as MyWorkClickListener, but it starts the creation screen.
            startActivity(new Intent(StartScreenActivity.this, JavaActivity.class));
        }
    }

    /**
     * Renders into this activity's native_ad_container with the HEIGHT_300 template; errors leave
     * the container empty.
     */
    private void loadNativeAd() {
        final NativeAd nativeAd = new NativeAd(this, AdConfig.nativePlacementId);
        nativeAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                View adView = NativeAdView.render(StartScreenActivity.this, nativeAd, NativeAdView.Type.HEIGHT_300);
                LinearLayout nativeAdContainer = (LinearLayout) findViewById(R.id.native_ad_container);
                nativeAdContainer.addView(adView);
            }

            @Override
            public void onError(com.facebook.ads.Ad ad, AdError adError) {
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {
            }
        });

        // Request an ad
        nativeAd.loadAd();
    }

    /**
     * Like loadNativeAd, but it looks up the container inside the exit dialog, which must already
     * have its content view set, as onBackPressed does before calling this.
     */
    private void loadExitDialogAd(final Dialog dialog) {
        final NativeAd nativeAd = new NativeAd(this, AdConfig.nativePlacementId);
        nativeAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                View adView = NativeAdView.render(StartScreenActivity.this, nativeAd, NativeAdView.Type.HEIGHT_300);
                LinearLayout nativeAdContainer = (LinearLayout) dialog.findViewById(R.id.native_ad_container);
                nativeAdContainer.addView(adView);
            }

            @Override
            public void onError(com.facebook.ads.Ad ad, AdError adError) {
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {
            }
        });

        // Request an ad
        nativeAd.loadAd();
    }

}
