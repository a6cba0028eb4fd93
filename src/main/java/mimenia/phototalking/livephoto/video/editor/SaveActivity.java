/*
 * Lets the user pick a video length and an output resolution for a stored project, then renders it
 * to an mp4 in a background VideoSaveTask and opens a share chooser for the result. The project
 * arrives as a parcel but is reloaded from SettingsStore by its id. Each slider listener writes
 * its value into the project and saves it when the user lifts the finger. The save task is carried
 * across configuration changes: it is detached when retained and reattached in onCreate, where a
 * task that is still running has its progress resumed. While a save runs, rotation and
 * touch-outside finishing are locked, and both are restored on success or error.
 */
package mimenia.phototalking.livephoto.video.editor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;

import java.io.File;
import java.text.NumberFormat;

import mimenia.phototalking.livephoto.video.editor.brush.ActivityHolder;
import mimenia.phototalking.livephoto.video.editor.brush.FileUtils;
import mimenia.phototalking.livephoto.video.editor.brush.VideoSaveTask;
import mimenia.phototalking.livephoto.video.editor.data.SettingsStore;
import mimenia.phototalking.livephoto.video.editor.geometry.Project;

public class SaveActivity extends AppCompatActivity {

    /**
     * Intent extra key under which the caller passes the Project parcel.
     */
    public static String PROJECT_EXTRA_KEY = "PROJETO";
    public static int MAX_RESOLUTION = 1080;
    public static int MIN_RESOLUTION = 600;
    /**
     * (600 + 1080) / 2 = 840 with integer division; onCreate compares the project's stored
     * resolution to it.
     */
    public static int MID_RESOLUTION =   ( (MIN_RESOLUTION + MAX_RESOLUTION)/2 );

    /**
     * Non-null while a save is in progress or after one is retained from a previous instance;
     * onSaved clears it.
     */
    private VideoSaveTask saveTask;
    private TextView adStatusText;
    private TextView durationText;
    private TextView resolutionText;
    private NumberFormat numberFormat;

    private SeekBar resolutionSeekBar;
    private SeekBar durationSeekBar;

    private Project project;
    private SettingsStore settings = SettingsStore.getInstance(this);

    private Button noLogoButton;
    private Button saveWithLogoButton;
    /**
     * The project's longer side, capped at 1080 and rounded up to an even number; set in onCreate.
     */
    private float idealResolution;

    private boolean saveStarted = false;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The task is detached from this instance before it is handed over, and the next instance
        // reattaches it in onCreate.
        if(saveTask != null){
            saveTask.detachActivity();
        }

        // Null when no save has started, so the next onCreate finds no task to resume.
        return saveTask;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.salvar_video_titulo));

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_save);

        loadAd();



        adStatusText = (TextView) findViewById(R.id.txStatusPropaganda);
        // ActivityHolder is initialized only by the first SaveActivity that finds it empty.
        if(ActivityHolder.getInstance()==null) ActivityHolder.initialize(this);
        adStatusText.setText(getResources().getString(R.string.save_msg_propaganda_carregada));


        DisplayMetrics metrics = getResources().getDisplayMetrics();




        // Only the id of the parcelled project is used; the stored copy from SettingsStore
        // replaces it and then loads its settings.
        project = getIntent().getParcelableExtra(PROJECT_EXTRA_KEY);

        project = settings.getProject(project.getId());
        project.loadSettings(this, settings);


        durationSeekBar = (SeekBar)findViewById(R.id.seekTempoSave);
        // Progress 0..8000 works out to duration = 10000 - progress ms, and the listener rejects
        // anything under 6000.
        durationSeekBar.setMax(8000);
        durationText = (TextView)findViewById(R.id.txTempoSave);

        durationSeekBar.setOnSeekBarChangeListener(new DurationSeekListener());

        numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(1);

        // Durations under 6 s are raised to 6000 ms before the bar is set.
        int duracao = project.getDuration();
        if(duracao<6000){
            duracao= 6000;
        }

        //force update
        durationSeekBar.setProgress(1);
        durationSeekBar.setProgress(2);
        // Progress p stands for 10000 - p ms, so a 7500 ms project sets 2500 and a short one sets
        // 4000. The earlier calls make sure the listener has already run and written the label.
        durationSeekBar.setProgress(10000 - duracao);


        resolutionSeekBar = (SeekBar)findViewById(R.id.seekResolucaoSave);
        // Range 0..480; progress p becomes width 600 + p before it is made even.
        resolutionSeekBar.setMax(MAX_RESOLUTION - MIN_RESOLUTION);
        resolutionText = (TextView)findViewById(R.id.txResolucaoSave);

        resolutionSeekBar.setOnSeekBarChangeListener(new ResolutionSeekListener());

        // Example: a 1001 x 700 project gives min(1001, 1080) = 1001, which is odd and becomes
        // 1002; a 1920-wide project is capped at 1080.
        idealResolution = Math.min( Math.max(project.getHeight(), project.getWidth()), MAX_RESOLUTION );
        idealResolution = (idealResolution%2 == 0) ? idealResolution : (idealResolution+1) ;

        // The stored output resolution, not idealResolution, sets the initial slider position.
        int idealSize = project.getResolution();





        // Progress is set the same way in both branches, and both give the ideal-size label and the
        // save buttons their click listeners.
        if(idealSize>MID_RESOLUTION){
            //force update
            resolutionSeekBar.setProgress(1);
            resolutionSeekBar.setProgress(2);
            // Progress is the offset from 600; for example, a stored 720 sets progress 120.
            resolutionSeekBar.setProgress(idealSize - MIN_RESOLUTION);


            TextView txTamanhoIdeal =  (TextView) findViewById(R.id.txTamanhoIdeal);
            txTamanhoIdeal.setOnClickListener(new IdealSizeClickListener());

            noLogoButton =  (Button) findViewById(R.id.btSalvarSemLogo);
            noLogoButton.setOnClickListener(new RemoveLogoListener());

            saveWithLogoButton =  (Button) findViewById(R.id.btSalvar);
            saveWithLogoButton.setOnClickListener(new SaveWithLogoListener());

            // Until a save starts, a touch outside the window can finish the activity.
            this.setFinishOnTouchOutside(true);


            // Picks up the task handed over by a previous instance after a configuration change,
            // or null if there is none.
            saveTask = (VideoSaveTask) getLastCustomNonConfigurationInstance();


        }else{
            //force update
            resolutionSeekBar.setProgress(1);
            resolutionSeekBar.setProgress(2);
            resolutionSeekBar.setProgress(idealSize - MIN_RESOLUTION);

            TextView txTamanhoIdeal =  (TextView) findViewById(R.id.txTamanhoIdeal);
            txTamanhoIdeal.setOnClickListener(new IdealSizeClickListener());

            noLogoButton =  (Button) findViewById(R.id.btSalvarSemLogo);
            noLogoButton.setOnClickListener(new RemoveLogoListener());
            saveWithLogoButton =  (Button) findViewById(R.id.btSalvar);
            saveWithLogoButton.setOnClickListener(new SaveWithLogoListener());
            this.setFinishOnTouchOutside(true);

            saveTask = (VideoSaveTask) getLastCustomNonConfigurationInstance();

        }
        if(saveTask!=null){
            // The retained task is pointed at this new instance.
            saveTask.attachActivity(this);

            if(saveTask.isRunning()){
                // A save that is still in progress keeps the screen from closing on an outside
                // touch and has its progress redrawn here.
                this.setFinishOnTouchOutside(false);
                saveTask.resumeProgress();
            }
        }

        // Called with false, so the no-logo button starts disabled with the disabled tint.
        updateNoLogoButton(false);

    }

    class SaveWithLogoListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // The argument is the paid flag; false means this save keeps the logo.
            startSaving(false);
        }
    }

    class RemoveLogoListener implements View.OnClickListener{

        /**
         * Confirming only shows a message; no save is started.
         */
        class ConfirmRemoveLogoListener implements DialogInterface.OnClickListener{

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Toast.makeText(SaveActivity.this, getResources().getString(R.string.save_msg_propaganda_nao_carregada), Toast.LENGTH_LONG).show();

            }
        }

        class RemoveLogoNeutralListener implements DialogInterface.OnClickListener{

            @Override
            public void onClick(DialogInterface dialog, int which) {
                FileUtils.openProfessionalVersion(SaveActivity.this);
            }
        }

        @Override
        public void onClick(View v) {
            // The dialog offers a confirm button and a neutral button; dismissing it does nothing
            // else.
            AlertDialog dialog = new AlertDialog.Builder(SaveActivity.this)
                    .setTitle(getResources().getString(R.string.save_msg_retirar_logo_titulo))
                    .setMessage(getResources().getString(R.string.save_msg_retirar_logo_texto))
                    .setPositiveButton(R.string.save_msg_retirar_logo_confirm_button, new ConfirmRemoveLogoListener())
                    .setNeutralButton(R.string.msg_professional_confirm, new RemoveLogoNeutralListener())
                    .create();

            dialog.show();

        }
    }

    class IdealSizeClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Jumps to the even ideal width; for example, 1002 gives progress 402. The listener
            // then updates the label, the highlight and the project.
            resolutionSeekBar.setProgress((int)idealResolution - MIN_RESOLUTION);
        }
    }

    class ResolutionSeekListener implements SeekBar.OnSeekBarChangeListener{

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // fraction is progress over max (480), so width = 600 + round(fraction * 480), which
            // equals 600 + progress.
            float fraction = ((float)progress/seekBar.getMax());

            int width = MIN_RESOLUTION + Math.round(fraction * (MAX_RESOLUTION - MIN_RESOLUTION));
            // Odd widths are raised by one to keep the width even, so 601 becomes 602.
            if(width%2!=0) width ++;

            String txt;

            // The slider value is treated as the longer side: a 1920 x 1080 project at 720 shows
            // 720x405, and a 1080 x 1920 one shows 405 x 720.
            if(project.getWidth()>project.getHeight()){
                int height = Math.round( width * ((float)project.getHeight()/project.getWidth()) );
                txt = width+"x"+height;
            }else{
                int height = Math.round( width * ((float)project.getWidth()/project.getHeight()) );
                txt = height + " x " + width;
            }

            resolutionText.setText( txt );
            highlightIdealSize(width);
            // Each tick changes only the in-memory project; it is persisted in
            // onStopTrackingTouch.
            project.setResolution(width);



        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Persists once per drag rather than on every progress tick.
            project.save(settings);
        }
    }

    class DurationSeekListener implements SeekBar.OnSeekBarChangeListener{

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            float minDuration = 6000;



            // Progress above 4000 would mean less than 6000 ms. The bar is pushed back to 4000,
            // which re-enters this listener and shows 6 s.
            if((10000-progress) < minDuration){
                FileUtils.showMinimumDurationWarning(SaveActivity.this);
                durationSeekBar.setProgress(4000);
            }else{

                float fraction = ((float)progress/seekBar.getMax());
                // Equivalent to 10000 - progress; for example, progress 2500 gives 7500 ms.
                int duration = 10000 - Math.round(fraction * 8000);
                project.setDuration(duration);


                // At most one fraction digit, so 7500 ms reads as 7.5 in the default locale's
                // format, followed by the seconds word.
                String txt = numberFormat.format(project.getDuration()/1000.0F) + " " + getResources().getString(R.string.salvar_tempo_segundos);

                durationText.setText( txt );
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            project.save(settings);
        }


    }

    /**
     * Sets both the enabled state and the tint: the accent color when enabled, the disabled color
     * otherwise.
     */
    private void updateNoLogoButton(boolean enabled){
        noLogoButton.setEnabled(enabled);

        ColorStateList cor = AppCompatResources.getColorStateList(this, R.color.colorAccent);

        if(!enabled) cor = AppCompatResources.getColorStateList(this, R.color.colorButtonDisabled);
        ViewCompat.setBackgroundTintList(noLogoButton, cor);

    }

    private void highlightIdealSize(int currentSize) {
        TextView txTamanhoIdeal = (TextView) findViewById(R.id.txTamanhoIdeal);

        // The accent color marks the label when the slider sits exactly on the ideal even width.
        if(currentSize == (int)idealResolution){
            txTamanhoIdeal.setTextColor( FileUtils.getColor(this, R.color.colorAccent) );
        }else{
            txTamanhoIdeal.setTextColor( FileUtils.getColor(this, R.color.corTextoCinzaDesativado) );
        }

    }

    private void startSaving(final boolean paid) {
        // Outside touches and rotation stay locked for the whole save; onSaved and onError unlock
        // them.
        this.setFinishOnTouchOutside(false);
        // NOSENSOR ignores the orientation sensor, so the screen does not rotate while the task
        // writes.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        // Each save uses a new task built from the project's current duration and resolution.
        saveTask = new VideoSaveTask(this, project);
        saveTask.setDuration(project.getDuration());
        saveTask.setResolution(project.getResolution());
        saveTask.setPaid(paid);

        // Output goes to the configured videos folder as the project name plus .mp4.
        File outputFile = new File(FileUtils.getFolder(getResources().getString(R.string.videos_folder)).getPath() + "/" + project.getName() + ".mp4");
        saveTask.setSaveListener(new VideoSaveTask.SaveListener() {
            @Override
            public void onStart(int framesTotais) {
                if(paid && ActivityHolder.getInstance()!=null){
                }
                Log.i("PROGRESSO", "INICIOU");

            }

            @Override
            public void onSaved(File file) {
                // Clearing the field means a later configuration change retains no task.
                saveTask = null;
                Log.i("PROGRESSO", "SALVOU");
                Toast.makeText(SaveActivity.this, getResources().getString(R.string.save_msg_salvo), Toast.LENGTH_LONG).show();

                // Finaliza e cria a Intent para chamar uma Activity
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("video/*");
                // A file:// Uri may not leave the app, so the stream goes through the FileProvider.
                Uri video = FileProvider.getUriForFile(SaveActivity.this, getPackageName() + ".fileprovider", file);
                // The app chosen in the chooser gets temporary read access to the content Uri.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "This video created by : https://play.google.com/store/apps/details?id=" + getPackageName());
                sendIntent.putExtra(Intent.EXTRA_STREAM, video);

                // Da um startActivity para abri a Activity de compartilhamento
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.save_msg_compartilhar)));
                // Restores the touch-outside behavior and sensor orientation that startSaving
                // locked.
                SaveActivity.this.setFinishOnTouchOutside(true);
                SaveActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                FileUtils.addToGallery(SaveActivity.this, file);

            }

            @Override
            public void onError(final String deuRuim) {
                // The toast is posted to the UI thread, so it shows whichever thread reports the
                // error.
                SaveActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SaveActivity.this, deuRuim, Toast.LENGTH_LONG).show();
                    }
                });
                SaveActivity.this.setFinishOnTouchOutside(true);
                SaveActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            }

            @Override
            public void onProgress(int framesSalvos) {

            }
        });
        // The output path and this logo bitmap are the task's two arguments; the paid flag set
        // above is kept separately on the task.
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo, null);
        // Inicia Task Asíncrona
        saveTask.execute(outputFile.getPath(), logo);
    }

    /**
     * Renders the native ad with the HEIGHT_400 template into native_ad_container when it loads;
     * errors leave the container empty.
     */
    private void loadAd() {
        final NativeAd nativeAd = new NativeAd(this, AdConfig.nativePlacementId);
        nativeAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                View adView = NativeAdView.render(SaveActivity.this, nativeAd, NativeAdView.Type.HEIGHT_400);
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

}
