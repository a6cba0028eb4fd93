/*
 * Drives SaveActivity under Robolectric to check its duration and resolution labels, persistence
 * on bar release, MP4 rendering, sharing, media scanning, the remove-logo dialog and the project
 * store. Each test builds a numbered fixture project, sets its duration and resolution, and
 * launches the activity with it as an intent extra. Background work runs inline by default, so a
 * save click finishes rendering before the assertions. Some tests queue the tasks instead, to hold
 * a render pending. Two setup steps run before every test: mount storage and run tasks inline, and
 * clear FileProvider's cached roots.
 */
package mimenia.phototalking.livephoto.video.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.os.strictmode.Violation;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mimenia.phototalking.livephoto.video.editor.data.SettingsStore;
import mimenia.phototalking.livephoto.video.editor.geometry.Point;
import mimenia.phototalking.livephoto.video.editor.geometry.Project;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {

    /**
     * One settings store from the application context; only storeKeepsProjectsAcrossRuns uses it.
     */
    private final SettingsStore store = SettingsStore.getInstance(RuntimeEnvironment.getApplication());

    @Before
    public void mountStorageAndRunTasksInline() {
        // Saving writes under external storage, so it must read as mounted before the activity
        // tries the Movies folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs each AsyncTask synchronously on the calling thread; tests that need a pending
        // render replace this with a list collector.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Each test has its own external storage, but FileProvider keeps the first one it saw. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reaches the private static cache by name; if the field is renamed, getDeclaredField
        // throws and every test fails during setup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Duration and resolution are set before the project goes to Fixtures.stored, so the activity
     * starts from these values.
     */
    private static ActivityController<SaveActivity> open(Project project, int duration, int resolution) {
        project.setDuration(duration);
        project.setResolution(resolution);
        return launch(Fixtures.stored(project));
    }

    private static ActivityController<SaveActivity> launch(Project project) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveActivity.class).putExtra(SaveActivity.PROJECT_EXTRA_KEY, project);
        // setup() takes the activity through create, start and resume, so its views can be found
        // and clicked at once.
        return Robolectric.buildActivity(SaveActivity.class, intent).setup();
    }

    private static String text(SaveActivity save, int id) {
        return ((TextView) save.findViewById(id)).getText().toString();
    }

    private static void slide(SaveActivity save, int id, int progress) {
        SeekBar bar = (SeekBar) save.findViewById(id);
        bar.setProgress(progress);
        // setProgress alone fires only the change callback; this release callback is where the
        // tests expect values to be saved and short durations to snap back.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }


    /** A tap beside the floating window. */
    private static void tapOutside(SaveActivity save) {
        // Coordinates of -100, -100 fall outside the floating window; the tests expect this to
        // finish the activity after a save but not while a render is queued.
        save.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -100, -100, 0));
        save.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -100, -100, 0));
    }

    @Test
    public void showsTheStoredDurationAndResolution() {
        SaveActivity save = open(Fixtures.project(1), 7500, 1000).get();
        // 7500 ms is shown with one decimal; whole seconds drop it, as in the 8-second checks.
        assertEquals("7.5 seconds", text(save, R.id.txTempoSave));
        assertEquals("1000x750", text(save, R.id.txResolucaoSave));
    }

    @Test
    public void barsUpdateLabelsAndHighlightAndPersistOnRelease() {
        Project project = Fixtures.project(2);
        SaveActivity save = open(project, 10000, 1000).get();
        slide(save, R.id.seekResolucaoSave, 480);
        // Bar progress 480 gives a width of 1080, and the height 810 keeps the photo's 4:3 shape.
        assertEquals("1080x810", text(save, R.id.txResolucaoSave));
        // The ideal-size label turns accent-coloured only at 1080; at progress 200 it goes back to
        // the disabled grey.
        assertEquals(save.getResources().getColor(R.color.colorAccent), ((TextView) save.findViewById(R.id.txTamanhoIdeal)).getCurrentTextColor());
        slide(save, R.id.seekResolucaoSave, 200);
        assertEquals(save.getResources().getColor(R.color.corTextoCinzaDesativado), ((TextView) save.findViewById(R.id.txTamanhoIdeal)).getCurrentTextColor());
        slide(save, R.id.seekTempoSave, 2000);
        assertEquals("8 seconds", text(save, R.id.txTempoSave));

        // A bare project with only id 2 picks up the 8 seconds and 800x600 that were saved on
        // release.
        SaveActivity again = launch(new Project(2, null, null)).get();
        assertEquals("8 seconds", text(again, R.id.txTempoSave));
        assertEquals("800x600", text(again, R.id.txResolucaoSave));
    }

    @Test
    public void durationUnderSixSecondsWarnsAndSnapsBack() {
        SaveActivity save = open(Fixtures.project(3), 10000, 1000).get();
        slide(save, R.id.seekTempoSave, 5000);
        assertEquals(save.getString(R.string.save_msg_duracao_minima), ShadowToast.getTextOfLatestToast());
        // Progress 5000 shows the minimum-duration toast and is reset to 4000, which the label
        // shows as 6 seconds.
        assertEquals(4000, ((SeekBar) save.findViewById(R.id.seekTempoSave)).getProgress());
        assertEquals("6 seconds", text(save, R.id.txTempoSave));
    }

    @Test
    public void saveRendersTheMp4ThenSharesAndScansIt() throws Exception {
        SaveActivity save = open(Fixtures.project(4), 6000, 600).get();
        save.findViewById(R.id.btSalvar).performClick();
        File video = new File(Environment.getExternalStorageDirectory(), "Movies/PhotoMotion/video4.mp4");
        // Drains the main looper so the toast, the share chooser and the scan request queued after
        // rendering are all delivered.
        shadowOf(Looper.getMainLooper()).idle();

        DemuxerTrackMeta meta = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video)).getVideoTrack().getMeta();
        assertEquals(600, meta.getVideoCodecMeta().getSize().getWidth());
        assertEquals(450, meta.getVideoCodecMeta().getSize().getHeight());
        // 180 frames over 6 seconds is 30 frames per second.
        assertEquals(180, meta.getTotalFrames());
        assertEquals(6.0, meta.getTotalDuration(), 0.05);
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(video));
        Picture picture = grab.getNativeFrame();
        // The clone keeps the first frame's luma bytes apart from the later frame's data.
        byte[] first = picture.getPlaneData(0).clone();
        grab.seekToFramePrecise(45);
        byte[] later = grab.getNativeFrame().getPlaneData(0);
        int stride = picture.getPlaneWidth(0);
        // Row 225 is mid-height of 450; the luma at column 200 must change by more than 10 between
        // frame 0 and frame 45, so the picture moves.
        assertTrue(Math.abs(first[225 * stride + 200] - later[225 * stride + 200]) > 10);
        assertTrue(first[413 * stride + 470] > 80);

        assertEquals(save.getString(R.string.save_msg_salvo), ShadowToast.getTextOfLatestToast());
        Intent chooser = shadowOf(save).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content URI, not a file one, so the video is handed out through FileProvider.
        assertEquals("content", stream.getScheme());
        // Reading through the resolver proves the provider maps the URI to the very bytes on disk;
        // this needs the cleared root cache.
        try (InputStream in = save.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(video.toPath()), in.readAllBytes());
        }
        // What a device's startActivity does with the intent, under its file-URI rule.
        List<Violation> violations = new ArrayList<>();
        // The listener collects violations instead of crashing, and LAX is restored at once so
        // later tests are unaffected.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyListener(Runnable::run, violations::add).build());
        chooser.migrateExtraStreamToClipData(save);
        chooser.prepareToLeaveProcess(save);
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        // An empty list means no file URI was left in the chooser once its stream was moved to
        // clip data.
        assertEquals(new ArrayList<>(), violations);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.getPath()));
        tapOutside(save);
        assertTrue(save.isFinishing());
    }

    @Test
    public void removeLogoDialogToastsOrOpensTheProfessionalVersion() {
        SaveActivity save = open(Fixtures.project(5), 10000, 1000).get();
        save.findViewById(R.id.btSalvarSemLogo).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button gives the not-loaded message from
        // R.string.save_msg_propaganda_nao_carregada.
        assertEquals(save.getString(R.string.save_msg_propaganda_nao_carregada), ShadowToast.getTextOfLatestToast());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button starts a view of the URL held in R.string.url_versao_profissional.
        assertEquals(save.getString(R.string.url_versao_profissional), shadowOf(save).getNextStartedActivity().getDataString());
    }

    @Test
    public void projectStoredAt700PixelsCanBeSaved() {
        List<Runnable> tasks = new ArrayList<>();
        // Queues the render instead of running it, so the save stays in progress for the rest of
        // the test.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        SaveActivity save = open(Fixtures.project(6), 6000, 700).get();
        assertEquals("700x525", text(save, R.id.txResolucaoSave));
        // Tapping the ideal-size label jumps the width from 700 straight to 1080.
        save.findViewById(R.id.txTamanhoIdeal).performClick();
        assertEquals("1080x810", text(save, R.id.txResolucaoSave));
        assertTrue(save.getWindow().isFloating());
        save.findViewById(R.id.btSalvar).performClick();
        // Exactly one render task is queued by the save click.
        assertEquals(1, tasks.size());
        tapOutside(save);
        // A tap outside must not close the activity while its render is still pending.
        assertFalse(save.isFinishing());
    }

    @Test
    public void renderingTaskSurvivesARecreate() {
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ActivityController<SaveActivity> controller = open(Fixtures.project(7), 6000, 600);
        controller.get().findViewById(R.id.btSalvar).performClick();
        // After recreate, controller.get() returns the new instance, and the queued task run later
        // must report to it.
        controller.recreate();
        tasks.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(controller.get().getString(R.string.save_msg_salvo), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Movies/PhotoMotion/video7.mp4").length() > 0);
    }

    @Test
    public void storeKeepsProjectsAcrossRuns() {
        Project project = Fixtures.project(8);
        project.getPoints().add(new Point(0.5f, 1.25f, 3, 4));
        // Nothing is stored under id 8 before save, so loadSettings falls back to the defaults.
        assertNull(store.getProject(8));
        project.loadSettings(RuntimeEnvironment.getApplication(), store);
        assertEquals(Project.DEFAULT_DURATION, project.getDuration());
        assertEquals(Project.DEFAULT_RESOLUTION, project.getResolution());
        project.setDuration(7000);
        project.setResolution(900);
        project.save(store);

        Project loaded = SettingsStore.getInstance(RuntimeEnvironment.getApplication()).getProject(8);
        loaded.loadSettings(RuntimeEnvironment.getApplication(), store);
        assertEquals("video8", loaded.getName());
        assertEquals(7000, loaded.getDuration());
        assertEquals(900, loaded.getResolution());
        // One sampled pixel checks that the bitmap round-trips; the photo must be at least 1235 by
        // 568 pixels.
        assertEquals(project.getBitmap().getPixel(1234, 567), loaded.getBitmap().getPixel(1234, 567));
        assertEquals(project.getPoints(), loaded.getPoints());
        // Beyond list equality, the fixed flag and target Y are compared point by point for the
        // first four points.
        for (int i = 0; i < 4; i++) {
            assertEquals(project.getPoints().get(i).isFixed(), loaded.getPoints().get(i).isFixed());
            assertEquals(project.getPoints().get(i).getTargetY(), loaded.getPoints().get(i).getTargetY(), 0);
        }
    }

    @Test
    public void sizeLabelsAreEvenOnTheLongSideAndShortDurationsRiseToSix() {
        // A stored 3000 ms is shown as 6 seconds, the minimum.
        SaveActivity portrait = open(new Project(9, "portrait", Fixtures.photo(540, 960)), 3000, 1000).get();
        assertEquals("6 seconds", text(portrait, R.id.txTempoSave));
        slide(portrait, R.id.seekResolucaoSave, 201);
        // The portrait label puts spaces around the x, and its long side, 802, is even.
        assertEquals("451 x 802", text(portrait, R.id.txResolucaoSave));

        SaveActivity odd = open(new Project(10, "odd", Fixtures.photo(721, 500)), 10000, 1000).get();
        odd.findViewById(R.id.txTamanhoIdeal).performClick();
        // The 721 by 500 photo gives 722x501 at the ideal size: the long side is even.
        assertEquals("722x501", text(odd, R.id.txResolucaoSave));
        assertEquals(odd.getResources().getColor(R.color.colorAccent), ((TextView) odd.findViewById(R.id.txTamanhoIdeal)).getCurrentTextColor());
    }
}
