/*
 * Drives the photo editor activity under Robolectric with native graphics. Each test picks a photo
 * and sends synthetic taps, drags and pinches, then inspects three things: the points handed out
 * by the TransitionPlayer singleton, the bitmap shown in the picture view, and the intents the
 * editor starts. Touches are given in pixels of the shown 800 × 600 bitmap and mapped through the
 * view's image matrix before dispatch, so the same coordinates stay valid after zooming or
 * panning. Playback is observed by advancing the main looper by hand and comparing the identity of
 * the shown bitmap between steps.
 */
package mimenia.phototalking.livephoto.video.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mimenia.phototalking.livephoto.video.editor.brush.MaskBrushController;
import mimenia.phototalking.livephoto.video.editor.brush.TransitionPlayer;
import mimenia.phototalking.livephoto.video.editor.data.SettingsStore;
import mimenia.phototalking.livephoto.video.editor.geometry.Point;
import mimenia.phototalking.livephoto.video.editor.geometry.Project;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    /**
     * JUnit builds a new test object for every test method, so each test gets its own editor
     * activity that is already created, started, resumed and visible before the test body runs.
     */
    private final ActivityController<JavaActivity> controller = Robolectric.buildActivity(JavaActivity.class).setup().visible();
    private final JavaActivity editor = controller.get();
    /**
     * The view that receives every synthetic touch and whose drawable shown() reads back.
     */
    private final ImageView picture = (ImageView) editor.findViewById(R.id.ivFoto);

    /**
     * The editor has already asked for an image by the time setup returns. This reads that pending
     * request-for-result and checks it is a content pick for any image type, so every caller also
     * asserts that the picker was launched.
     */
    private Intent pickRequest() {
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        return pick;
    }

    /**
     * Serves a 1600 × 1200 gradient photo as a lossless PNG at a fake content URI and answers the
     * pick request with it. The tests then find it shown at 800 × 600, so shown coordinates are
     * half of photo coordinates.
     */
    private void pickPhoto() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Fixtures.photo(1600, 1200).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://photos/1");
        shadowOf(editor.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(editor).receiveResult(pickRequest(), Activity.RESULT_OK, new Intent().setData(uri));
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
    }

    /** A touch at (x, y) of the player's bitmap, sent to the picture in its own coordinates. */
    private void touch(int action, float x, float y) {
        // Converts in place from bitmap pixels to view pixels, so touch(…, 100, 100) hits the same
        // photo pixel whatever zoom or pan the matrix currently holds.
        float[] xy = {x, y};
        picture.getImageMatrix().mapPoints(xy);
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy[0], xy[1], 0));
    }

    private void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        // Ten steps, each a tenth further along: nine moves and a final up on the end point. For
        // example, drag(100, 100, 200, 100) moves through 110, 120 … 190 and lifts at 200; the
        // arithmetic is in float, so no step is truncated.
        for (int i = 1; i <= 10; i++) {
            touch(i < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
    }

    private static List<Point> points() {
        final List<Point> points = new ArrayList<>();
        // Points are appended in the order the player hands them out; callers index the result,
        // expecting arrows first and the anchor last, in the order they were drawn.
        TransitionPlayer.getInstance().forEachPoint(new TransitionPlayer.ShapeListener() {
            @Override
            public void onPoint(Point point) {
                points.add(point);
            }
        });
        return points;
    }

    private Bitmap shown() {
        // The cast assumes the picture holds a BitmapDrawable; later tests compare this bitmap's
        // identity over time to tell whether the loop pushed a new frame.
        return ((BitmapDrawable) picture.getDrawable()).getBitmap();
    }

    private void addTwoArrowsAndAnAnchor() {
        // One horizontal and one vertical arrow, then the anchor tool with a down and up at the
        // same spot, (700, 200), with no move in between.
        click(R.id.btMovimento);
        drag(100, 100, 200, 100);
        drag(500, 400, 500, 500);
        click(R.id.btEstabilizar);
        touch(MotionEvent.ACTION_DOWN, 700, 200);
        touch(MotionEvent.ACTION_UP, 700, 200);
    }

    @Test
    public void pickedPhotoBecomesTheEditedProject() {
        pickPhoto();
        // The 1600 × 1200 photo is shown at exactly half size, and the motion tool is enabled once
        // a photo is loaded.
        assertEquals(800, shown().getWidth());
        assertEquals(600, shown().getHeight());
        assertTrue(editor.findViewById(R.id.btMovimento).isEnabled());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void cancelledPickClosesTheEditor() {
        // A cancelled pick with no data intent finishes the editor.
        shadowOf(editor).receiveResult(pickRequest(), Activity.RESULT_CANCELED, null);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void dragsAddArrowsAndATapAddsAnAnchor() {
        pickPhoto();
        addTwoArrowsAndAnAnchor();
        List<Point> points = points();
        // Two drags and one tap give three points. Arrow targets match the drag ends within one
        // pixel (x 200 for the first, y 500 for the second), the tap gives a fixed point, and
        // markers are drawn red at the first arrow's start and blue at the anchor.
        assertEquals(3, points.size());
        assertEquals(200, points.get(0).getTargetX(), 1);
        assertEquals(500, points.get(1).getTargetY(), 1);
        assertTrue(points.get(2).isFixed());
        assertEquals(Color.RED, shown().getPixel(100, 100));
        assertEquals(Color.BLUE, shown().getPixel(700, 200));
    }

    @Test
    public void maskIsPaintedAndErased() {
        pickPhoto();
        click(R.id.btMask);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.detalhesTopo).getVisibility());
        // A 20-pixel stroke paints the mask opaque at its midpoint (310, 300); the same stroke
        // after choosing the eraser brings that pixel's alpha back to 0.
        drag(300, 300, 320, 300);
        assertEquals(255, Color.alpha(MaskBrushController.getMaskBitmap().getPixel(310, 300)));
        click(R.id.btApagarMascara);
        drag(300, 300, 320, 300);
        assertEquals(0, Color.alpha(MaskBrushController.getMaskBitmap().getPixel(310, 300)));
    }

    @Test
    public void dragSelectsAndDeleteRemovesTheSelectedPointsEvenWhilePlaying() {
        pickPhoto();
        addTwoArrowsAndAnAnchor();
        click(R.id.btMask);
        // Switching from mask mode to select mode restores the plain mask button and hides its
        // highlighted variant.
        click(R.id.btSelect);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.btMask).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.btMask_hover).getVisibility());
        // The selection rectangle from (50, 50) to (550, 450) holds both arrow starts, (100, 100)
        // and (500, 400), but not the anchor at (700, 200), so exactly two points end up selected
        // and the delete button appears.
        drag(50, 50, 550, 450);
        assertEquals(2, TransitionPlayer.getInstance().getSelectedPoints().size());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.btDelete).getVisibility());
        // Playback runs while the delete is clicked, so removal is checked mid-loop.
        play();
        click(R.id.btDelete);
        List<Point> points = points();
        assertEquals(1, points.size());
        assertTrue(points.get(0).isFixed());
        // Only the anchor survives: its blue marker stays, and neither former arrow start is still
        // drawn red.
        assertEquals(Color.BLUE, shown().getPixel(700, 200));
        assertNotEquals(Color.RED, shown().getPixel(100, 100));
        assertNotEquals(Color.RED, shown().getPixel(500, 400));
    }

    @Test
    public void sequenceLaysAChainOfArrows() {
        pickPhoto();
        click(R.id.btMovSequence);
        // One 300-pixel drag in sequence mode gives three chained arrows. Each arrow spans at
        // least 64 pixels in x, and each next arrow starts where the previous one ends, to within
        // 0.01.
        drag(100, 300, 400, 300);
        List<Point> chain = points();
        assertEquals(3, chain.size());
        for (int i = 0; i < 2; i++) {
            assertTrue(chain.get(i).getTargetX() - chain.get(i).getX() >= 64);
            assertEquals(chain.get(i + 1).getX(), chain.get(i).getTargetX(), 0.01f);
        }
    }

    @Test
    public void pinchZoomsAndTouchesStillLandOnThePhoto() {
        pickPhoto();
        click(R.id.btZoom);
        // Length of a unit radius under the image matrix, i.e. the current zoom factor, used as
        // the baseline for the pinch.
        float scale = picture.getImageMatrix().mapRadius(1f);
        // Two fingers on one row at bitmap x 350 and 450, converted to view coordinates.
        float[] a = {350, 300}, b = {450, 300};
        picture.getImageMatrix().mapPoints(a);
        picture.getImageMatrix().mapPoints(b);
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        // The first finger goes down alone. The loop adds the second finger at step 0, then at
        // steps 1 and 2 moves each finger 20 view pixels outward, so the gap between them grows by
        // 80.
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, a[0], a[1], 0));
        for (int i = 0; i <= 2; i++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = a[0] - i * 20;
            at[0].y = at[1].y = a[1];
            at[1].x = b[0] + i * 20;
            // Encodes a pointer-down for pointer index 1 by shifting the index into the action's
            // pointer-index bits.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The pinch must more than double the scale.
        assertTrue(picture.getImageMatrix().mapRadius(1f) > scale * 2f);
        float[] before = {400, 300}, after = {400, 300};
        picture.getImageMatrix().mapPoints(before);
        // With zoom mode still on, a single finger moving 50 view pixels pans the picture: bitmap
        // point (400, 300) lands exactly 50 pixels further right.
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150, 100, 0));
        picture.getImageMatrix().mapPoints(after);
        assertEquals(before[0] + 50, after[0], 0.01f);
        // After the zoom and pan, the anchor tool's up at bitmap (400, 300) must still create a
        // point at x 400 within half a pixel, proving touches are mapped back through the changed
        // matrix.
        click(R.id.btEstabilizar);
        touch(MotionEvent.ACTION_UP, 400, 300);
        assertEquals(400, points().get(0).getX(), 0.5f);
    }

    @Test
    public void speedBarSetsTheLoopDuration() {
        pickPhoto();
        SeekBar speed = (SeekBar) editor.findViewById(R.id.seekTempoVelocidade);
        // Progress 4000, reported as a user change and then a released touch, sets the player's
        // loop to 6000 ms.
        speed.setProgress(4000);
        shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, 4000, true);
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        assertEquals(6000, TransitionPlayer.getInstance().durationMs);
    }

    @Test
    public void playingLoopKeepsItsDurationUntilTheSpeedBarIsReleased() {
        pickPhoto();
        addTwoArrowsAndAnAnchor();
        play();
        SeekBar speed = (SeekBar) editor.findViewById(R.id.seekTempoVelocidade);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(speed).getOnSeekBarChangeListener();
        // The bar is held, not released, while it moves to 8000 and 100 ms of frames run; arrows
        // must keep moving along their own paths during that time.
        listener.onStartTrackingTouch(speed);
        speed.setProgress(8000);
        listener.onProgressChanged(speed, 8000, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (Point point : points().subList(0, 2)) {
            // A moving point stays on its path, from 2 * (x, y) - target to target.
            float startX = 2 * point.getX() - point.getTargetX(), startY = 2 * point.getY() - point.getTargetY();
            // A point lies on the segment when its distances to both ends add up to the segment's
            // length. For example, from (100, 100) to (200, 100) with current (150, 100): 50 + 50
            // = 100.
            double path = Math.hypot(point.getTargetX() - startX, point.getTargetY() - startY);
            double viaCurrent = Math.hypot(point.getCurrentX() - startX, point.getCurrentY() - startY)
                    + Math.hypot(point.getTargetX() - point.getCurrentX(), point.getTargetY() - point.getCurrentY());
            assertEquals(path, viaCurrent, 1);
        }
        // Releasing the bar applies the new duration. The shown bitmap object must then stay the
        // same for the next 1800 ms and be replaced within the 300 ms after that.
        listener.onStopTrackingTouch(speed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Bitmap cycle = shown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertSame(cycle, shown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNotSame(cycle, shown());
    }

    /**
     * Clicks play and runs 100 ms of main-looper time so the loop can post frames, then returns
     * the bitmap shown at that moment.
     */
    private Bitmap play() {
        click(R.id.btPlay);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shown();
    }

    /**
     * Stopping is proven in two ways: the shown bitmap is no longer the last played frame, and it
     * stays the same object across another 200 ms of looper time.
     */
    private void assertStill(Bitmap frame) {
        Bitmap still = shown();
        assertNotSame(frame, still);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertSame(still, shown());
    }

    @Test
    public void playShowsTheLoopUntilAToolIsChosenOrTheEditorLeaves() {
        pickPhoto();
        addTwoArrowsAndAnAnchor();
        Bitmap frame = play();
        // Choosing a tool stops the loop; after playing again, pausing the activity stops it too.
        click(R.id.btMovimento);
        assertStill(frame);
        frame = play();
        controller.pause();
        assertStill(frame);
    }

    @Test
    public void saveOpensTheSaveScreenWithTheSamePoints() {
        pickPhoto();
        addTwoArrowsAndAnAnchor();
        // Saving starts SaveActivity with the project as a parcelable extra; its id is then used
        // to read the persisted points back from SettingsStore.
        click(R.id.btSalvarProjeto);
        Intent save = shadowOf(editor).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), save.getComponent().getClassName());
        Project sent = save.getParcelableExtra(SaveActivity.PROJECT_EXTRA_KEY);
        List<Point> stored = SettingsStore.getInstance(editor).getProject(sent.getId()).getPoints();
        assertEquals(3, stored.size());
        // Stored points are in photo pixels, twice the shown ones: the first arrow, drawn from 100
        // to 200, is stored from 200 to 400 within 2 pixels.
        assertEquals(200, stored.get(0).getX(), 2);
        assertEquals(400, stored.get(0).getTargetX(), 2);
        assertTrue(stored.get(2).isFixed());
    }
}
