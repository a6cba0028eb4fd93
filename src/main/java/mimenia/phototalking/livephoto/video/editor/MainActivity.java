/*
 * Shows saved videos as a three-column grid of thumbnails and leads back to the start screen, with
 * native and interstitial ads along the way. onCreate sets up the grid and starts a background
 * task. The task scans a fixed folder under Movies on external storage, fills parallel lists of
 * items and thumbnails, and hands them to a VideoAdapter when it finishes. The interstitial is
 * loaded at startup and again after it closes. The home button shows it when it is ready and
 * navigates directly when it is not.
 */
package mimenia.phototalking.livephoto.video.editor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Entries of the movies folder as listed by the scan; filePaths and fileNames use the same
     * indexes.
     */
    File[] videoFiles;
    File videoFolder;
    private RecyclerView recyclerView;
    private VideoAdapter videoAdapter;
    String[] filePaths;
    String[] fileNames;
    /**
     * Thumbnail i belongs to videoItems entry i, because the scan appends both in the same file
     * order.
     */
    ArrayList<Bitmap> thumbnails = new ArrayList<>();
    /**
     * Replaced by a new instance on each loadInterstitialAd call.
     */
    InterstitialAd interstitialAd;
    List<VideoItem> videoItems = new ArrayList<>();
    ImageView titleButton, homeButton;

    /**
     * Back closes this screen directly, without the ad or the start-screen routing that the home
     * button uses.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main_new);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Three thumbnails per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The scan runs asynchronously, so the grid has no adapter until the task finishes.
        loadVideos();
        loadNativeAd();
        loadInterstitialAd();
        titleButton = (ImageView) findViewById(R.id.ivNomeTopo);
        titleButton.setOnClickListener(new TitleClickListener());
        homeButton = (ImageView) findViewById(R.id.ivHome);
        homeButton.setOnClickListener(new HomeClickListener());
    }

    /**
     * Opens the start screen on top of the current task and closes this one, without clearing the
     * task.
     */
    class TitleClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startActivity(new Intent(MainActivity.this, StartScreenActivity.class));
            finish();
        }
    }

    class HomeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // When an ad is ready, navigation waits for its close callback; otherwise it happens
            // at once.
            if (interstitialAd.isLoaded()) {
                interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        // Requests the next interstitial, then opens the start screen in a cleared
                        // task.
                        loadInterstitialAd();
                        Intent intent = new Intent(MainActivity.this, StartScreenActivity.class);
                        // NEW_TASK with CLEAR_TASK removes every activity of the current task, so
                        // back from the start screen cannot return here.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                });
                interstitialAd.show();
            } else {
                Intent intent = new Intent(MainActivity.this, StartScreenActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Renders the native ad with the HEIGHT_120 template into native_ad_container once it loads;
     * on error nothing is added and the container stays empty.
     */
    private void loadNativeAd() {
        final NativeAd nativeAd = new NativeAd(this, AdConfig.nativePlacementId);
        nativeAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                View adView = NativeAdView.render(MainActivity.this, nativeAd, NativeAdView.Type.HEIGHT_120);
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


    private void loadVideos() {
        new AsyncTask() {
            // Created in onPreExecute on the UI thread and dismissed in showVideos.
            ProgressDialog progressDialog;


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                this.progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.setMessage("Get All Video File...");
                progressDialog.show();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return loadVideoFiles((Void[]) params);
            }

            private String loadVideoFiles(Void... voids) {
                // When storage is not mounted, the folder is not set here, and the listing below
                // runs only if videoFolder is a directory.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    videoFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "/Movies/PhotoMotion/");
                    // mkdirs creates the folder on the first run, so the isDirectory check below
                    // passes and the list comes out empty instead of being skipped.
                    videoFolder.mkdirs();
                } else {
                    // This runs on the worker thread, and a toast needs the UI thread's looper.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Error! No SDCARD Found!", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                if (videoFolder != null && videoFolder.isDirectory()) {
                    videoFiles = videoFolder.listFiles();
                    filePaths = new String[videoFiles.length];
                    fileNames = new String[videoFiles.length];
                    for (int i = 0; i < videoFiles.length; i++) {
                        filePaths[i] = videoFiles[i].getAbsolutePath();
                        Log.e("----cv----vedipfullpath", videoFiles[i].getAbsolutePath());
                        // MICRO_KIND asks for the smallest thumbnail size; the platform returns
                        // null for a file it cannot decode, and that null still takes its slot in
                        // the list.
                        thumbnails.add(ThumbnailUtils.createVideoThumbnail(filePaths[i], MediaStore.Images.Thumbnails.MICRO_KIND));
                        Log.e("------------arraybitmap", String.valueOf(thumbnails));
                        fileNames[i] = videoFiles[i].getName();
                    }
                    // The second pass builds one VideoItem per path, in the same order as the
                    // thumbnails.
                    for (int i = 0; i < filePaths.length; i++) {
                        videoItems.add(new VideoItem(filePaths[i], fileNames[i]));
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                showVideos((String) o);
            }

            protected void showVideos(String s) {
                // Runs on the UI thread after the scan, so the adapter receives the fully built
                // lists.
                super.onPostExecute(s);
                this.progressDialog.dismiss();
                videoAdapter = new VideoAdapter(MainActivity.this, R.layout.listview_item, videoItems, thumbnails);
                recyclerView.setAdapter(videoAdapter);
            }
        }.execute(new Void[0]);
    }

    private void loadInterstitialAd() {
        // A new ad object is created on each call, and the previous one is no longer referenced.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(AdConfig.adUnitId);
        // The request adds a fixed test-device id before it is built.
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                .addTestDevice("7C148131BCF3CD5622929C350DC49AFA")
                .build();
        interstitialAd.loadAd(adRequest);
    }
}
