/*
 * Covers the start screen and the gallery of saved videos under Robolectric. It checks the buttons
 * that open the editor or the gallery, the exit dialog raised by back, and the gallery's listing
 * of files in the external Movies/PhotoMotion folder. The field initializer gives each test a
 * fresh start screen; gallery tests prepare storage first, then build their own MainActivity and
 * wait for its list to load.
 */
package mimenia.phototalking.livephoto.video.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private final StartScreenActivity home = Robolectric.buildActivity(StartScreenActivity.class).setup().get();

    /**
     * Class name of the next activity the given activity started.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Back on the start screen raises the exit dialog, which is read as the latest dialog shown.
     */
    private Dialog exitDialog() {
        home.onBackPressed();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Marks external storage as mounted and creates empty files in the gallery's folder; only the
     * file names matter to the listing.
     */
    private static MainActivity gallery(String... files) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(Environment.getExternalStorageDirectory(), "Movies/PhotoMotion");
        folder.mkdirs();
        for (String file : files) {
            new File(folder, file).createNewFile();
        }
        return listed();
    }

    private static MainActivity listed() throws Exception {
        MainActivity gallery = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The adapter may be set after setup returns, so this polls up to 100 times, sleeping 20
        // ms and draining the main looper each time, which is about 2 s at most.
        for (int i = 0; i < 100 && ((RecyclerView) gallery.findViewById(R.id.recycler_view)).getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return gallery;
    }

    @Test
    public void homeShowsItsNativeAdAndBanner() {
        // One native ad view fills its container, and the banner is visible.
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.native_ad_container)).getChildCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void createOpensTheEditor() {
        home.findViewById(R.id.createpicture).performClick();
        assertEquals(JavaActivity.class.getName(), started(home));
    }

    @Test
    public void myWorkOpensTheGallery() {
        home.findViewById(R.id.mywork).performClick();
        assertEquals(MainActivity.class.getName(), started(home));
    }

    @Test
    public void exitDialogRateOpensTheStorePage() {
        Dialog dialog = exitDialog();
        assertEquals(1, ((ViewGroup) dialog.findViewById(R.id.native_ad_container)).getChildCount());
        dialog.findViewById(R.id.rate).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link must end with details?id= followed by this app's package name.
        assertTrue(store.getDataString().endsWith("details?id=" + home.getPackageName()));
    }

    @Test
    public void exitDialogYesFinishes() {
        exitDialog().findViewById(R.id.yes).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void exitDialogNoDismisses() {
        Dialog dialog = exitDialog();
        dialog.findViewById(R.id.no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());
    }

    @Test
    public void galleryListsEveryFileThreePerRow() throws Exception {
        RecyclerView grid = (RecyclerView) gallery("a.mp4", "b.mp4").findViewById(R.id.recycler_view);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(2, grid.getAdapter().getItemCount());
        // RecyclerView creates its child views only after measure and layout; an exact 320 × 400
        // is enough to show both items so their name labels can be read.
        grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 320, 400);
        String names = "";
        for (int i = 0; i < grid.getChildCount(); i++) {
            names += ((TextView) grid.getChildAt(i).findViewById(R.id.txNomeVideo)).getText() + " ";
        }
        assertTrue(names, names.contains("a.mp4") && names.contains("b.mp4"));
    }

    @Test
    public void emptyFolderOrNoStorageGivesAnEmptyGrid() throws Exception {
        // An empty folder lists no items.
        assertEquals(0, ((RecyclerView) gallery().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // With storage removed, the grid is also empty, a toast reports the missing card, and no
        // dialog is left showing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MainActivity gallery = listed();
        assertEquals(0, ((RecyclerView) gallery.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals("Error! No SDCARD Found!", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void galleryTitleReturnsHome() throws Exception {
        MainActivity gallery = gallery();
        gallery.findViewById(R.id.ivNomeTopo).performClick();
        assertEquals(StartScreenActivity.class.getName(), started(gallery));
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void galleryHomeClearsTheTaskToHome() throws Exception {
        MainActivity gallery = gallery();
        gallery.findViewById(R.id.ivHome).performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(StartScreenActivity.class.getName(), intent.getComponent().getClassName());
        // The flags must be exactly NEW_TASK | CLEAR_TASK, and the gallery finishes.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertTrue(gallery.isFinishing());
    }
}
