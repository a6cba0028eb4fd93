/*
 * Exercises the rendering engine without the editor's touch layer. The tests cover the
 * TransitionPlayer's still render and frame loop, the mesh's Delaunay shape and coverage, the
 * FadeEffect alpha curve and point motion, FileUtils' two mask crops, and UndoStack's size limit.
 * Native graphics mode makes the pixel values read back from bitmaps real.
 */
package mimenia.phototalking.livephoto.video.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mimenia.phototalking.livephoto.video.editor.brush.FadeEffect;
import mimenia.phototalking.livephoto.video.editor.brush.FileUtils;
import mimenia.phototalking.livephoto.video.editor.brush.MaskBrushController;
import mimenia.phototalking.livephoto.video.editor.brush.TransitionPlayer;
import mimenia.phototalking.livephoto.video.editor.brush.UndoStack;
import mimenia.phototalking.livephoto.video.editor.geometry.Point;
import mimenia.phototalking.livephoto.video.editor.geometry.Triangle;
import mimenia.phototalking.livephoto.video.editor.mesh.LayerStack;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineTest {

    /**
     * Compares only the colour channels and ignores alpha. The summed difference must stay below
     * 30, which absorbs the resampling between the 1600 × 1200 photo and the 800 × 600 frames.
     */
    private static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 30;
    }

    @Test
    public void loopMovesPixelsAlongArrowsAndKeepsMaskedAndAnchoredRegionsStill() {
        // The built activity is used only as the context passed to MaskBrushController below.
        JavaActivity editor = Robolectric.buildActivity(JavaActivity.class).setup().get();
        TransitionPlayer player = TransitionPlayer.initialize(Fixtures.project(1));
        // Project points come out at half scale: the anchor at (1400, 1000) is blue at (700, 500),
        // and the arrow start (400, 600) is red at (200, 300).
        Bitmap still = player.render(true, 1f);
        assertEquals(800, still.getWidth());
        assertEquals(600, still.getHeight());
        assertEquals(Color.BLUE, still.getPixel(700, 500));
        assertEquals(Color.RED, still.getPixel(200, 300));

        // Masks an area around (450, 200); the loop is then expected to keep that pixel equal to
        // the photo.
        MaskBrushController.getInstance(editor).cutBrushArea(450, 200, 1f);
        // A reference photo at frame size, so sampled frame pixels can be compared one-to-one.
        Bitmap photo = Bitmap.createScaledBitmap(Fixtures.photo(1600, 1200), 800, 600, true);
        final List<int[]> frames = new ArrayList<>();
        player.setListener(new TransitionPlayer.FrameListener() {
            @Override
            public void onFrame(Bitmap bmp) {
                // Per frame it samples three pixels: (300, 300), which lies on the first arrow's
                // path from (200, 300) to (300, 300); the masked pixel; and a corner far from
                // every point.
                frames.add(new int[]{bmp.getPixel(300, 300), bmp.getPixel(450, 200), bmp.getPixel(790, 590)});
            }
        });
        player.setDurationMs(2000);
        player.startAnimation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(frames.size() > 5);
        int changed = 0;
        for (int i = 1; i < frames.size(); i++) {
            changed += frames.get(i)[0] != frames.get(i - 1)[0] ? 1 : 0;
            assertTrue(near(photo.getPixel(450, 200), frames.get(i)[1]));
            assertTrue(near(photo.getPixel(790, 590), frames.get(i)[2]));
        }
        // Across 500 ms of the 2000 ms loop, the arrow pixel must change in more than half of
        // consecutive frame pairs, while the masked and corner pixels stay near the photo.
        assertTrue(changed > frames.size() / 2);

        // The check succeeds with a fixed probe at the new arrow's start, so the match here does
        // not depend on the fixed flag or the target.
        player.addPoint(new Point(100, 500, 150, 500));
        assertTrue(player.containsPoint(new Point(100, 500, true)));
        player.release(null);
    }

    @Test
    public void meshStaysDelaunayAndCoversTheBitmap() {
        // A blank 800 × 600 bitmap is enough because only geometry is checked; seed 7 gives the
        // same twelve random points on every run.
        LayerStack layers = new LayerStack(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888));
        java.util.Random random = new java.util.Random(7);
        for (int i = 0; i < 12; i++) {
            layers.addPoint(new Point(random.nextInt(800), random.nextInt(600), random.nextBoolean()));
        }
        // Three chained arrows at y 300 are added, then a fixed point at (100, 300) that repeats
        // the first arrow's start and is expected to be skipped, leaving 15 inserted points.
        layers.addPoints(java.util.Arrays.asList(new Point(100, 300, 164, 300), new Point(164, 300, 228, 300), new Point(228, 300, 292, 300)));
        layers.addPoint(new Point(100, 300, true));
        List<Point> vertices = new ArrayList<>();
        double area = 0;
        for (Triangle t : layers.getTriangles()) {
            Point a = t.getVertexA(), b = t.getVertexB(), c = t.getVertexC();
            // Twice a triangle's area is the absolute cross product of two of its edge vectors.
            area += Math.abs((b.getX() - a.getX()) * (c.getY() - a.getY()) - (c.getX() - a.getX()) * (b.getY() - a.getY())) / 2;
            for (Point p : new Point[]{a, b, c}) if (!vertices.contains(p)) vertices.add(p);
        }
        // Besides the 15 points, the mesh holds 4 vertices from the initial split. A triangulation
        // of V = 19 vertices with 4 on the hull has 2V − 4 − 2 = 32 triangles, written here as 2 *
        // 15 + 2.
        assertEquals(15 + 4, vertices.size());
        assertEquals(2 * 15 + 2, layers.getTriangles().size());
        // The triangles' areas must add up to 960 × 760, a region 160 larger than the bitmap in
        // each dimension, so they cover it without overlap or gaps.
        assertEquals(960 * 760, area, 1);
        for (Triangle t : layers.getTriangles()) {
            for (Point p : vertices) {
                // Delaunay check: no mesh vertex other than a triangle's own corners may lie
                // inside that triangle's circumcircle.
                assertFalse(t + " holds " + p, !t.containsVertex(p) && t.isInCircumcircle(p));
            }
        }
    }

    @Test
    public void fadeRisesAndFallsAndArrowsMoveThroughTheirStart() {
        FadeEffect fade = FadeEffect.getInstance();
        // Over a 10000 ms cycle, alpha rises linearly to 255 at mid-cycle and falls back to 0; for
        // example, 2500 ms gives 128.
        assertEquals(0, fade.computeAlpha(10000, 0));
        assertEquals(128, fade.computeAlpha(10000, 2500));
        assertEquals(255, fade.computeAlpha(10000, 5000));
        assertEquals(128, fade.computeAlpha(10000, 7500));
        assertEquals(0, fade.computeAlpha(10000, 10000));

        LayerStack still = new LayerStack(Fixtures.photo(200, 200));
        still.addPoint(new Point(50, 50, true));
        Bitmap frame = fade.renderFrame(still, 10000, 30f, 0, Bitmap.Config.ARGB_8888);
        // With only a fixed point in the mesh, the frame at time 0 is transparent at the centre.
        assertEquals(0, Color.alpha(frame.getPixel(100, 100)));

        LayerStack moving = new LayerStack(Fixtures.photo(200, 200));
        Point arrow = new Point(100, 100, 120, 100);
        moving.addPoint(arrow);
        // An arrow from x 100 to 120 is at 80, 100 and 120 at 0, 5000 and 10000 ms. It travels
        // from 2 × 100 − 120 through its start to its target, with y unchanged.
        float[] expected = {80, 100, 120};
        for (int i = 0; i < 3; i++) {
            frame = fade.renderFrame(moving, 10000, 30f, i * 5000, Bitmap.Config.ARGB_8888);
            assertEquals(expected[i], arrow.getCurrentX(), 0.01f);
            assertEquals(100, arrow.getCurrentY(), 0.01f);
        }
        assertEquals(255, Color.alpha(frame.getPixel(100, 100)));
    }

    @Test
    public void cropsKeepThePhotoOutsideOrInsideThePaintedMask() {
        Bitmap photo = Fixtures.photo(100, 100);
        Bitmap mask = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // The default Paint fills the 40–60 square opaque, leaving the rest of the mask
        // transparent.
        new android.graphics.Canvas(mask).drawRect(40, 40, 60, 60, new android.graphics.Paint());
        Bitmap outside = FileUtils.cropOutsideMask(photo, mask, Bitmap.Config.ARGB_8888);
        Bitmap inside = FileUtils.cropToMask(photo, mask, Bitmap.Config.ARGB_8888);
        assertEquals(0, Color.alpha(outside.getPixel(50, 50)));
        assertEquals(photo.getPixel(10, 10), outside.getPixel(10, 10));
        assertEquals(photo.getPixel(50, 50), inside.getPixel(50, 50));
        assertEquals(0, Color.alpha(inside.getPixel(10, 10)));

        // With a null mask, the outside crop keeps the whole photo and the inside crop is
        // transparent.
        assertEquals(photo.getPixel(50, 50), FileUtils.cropOutsideMask(photo, null, Bitmap.Config.ARGB_8888).getPixel(50, 50));
        assertEquals(0, Color.alpha(FileUtils.cropToMask(photo, null, Bitmap.Config.ARGB_8888).getPixel(50, 50)));
    }

    @Test
    public void undoHistoryPastThirtyStepsDropsOnlyTheOldestStep() throws Exception {
        // The history is a singleton, so it is reset first to keep steps from other tests out of
        // the count.
        UndoStack history = UndoStack.getInstance();
        history.reset();
        history.pushPoints(Arrays.asList(new Point(1, 1, true), new Point(2, 2, true)), true);
        for (int i = 1; i <= 30; i++) {
            history.pushPoint(new Point(i, i, true), true);
        }
        Field entries = UndoStack.class.getDeclaredField("undoStack");
        entries.setAccessible(true);
        // 31 pushes (one two-point batch and thirty single points) must leave the private
        // undoStack list at 30 entries, read through reflection.
        assertEquals(30, ((List<?>) entries.get(history)).size());
    }
}
