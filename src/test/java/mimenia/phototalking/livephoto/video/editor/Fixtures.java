/*
 * Builds deterministic data for the tests. It makes opaque gradient photos of any size and a
 * sample Project with two motion arrows and one anchor, which can optionally be saved to the
 * application's SettingsStore.
 */
package mimenia.phototalking.livephoto.video.editor;

import android.graphics.Bitmap;

import mimenia.phototalking.livephoto.video.editor.data.SettingsStore;
import mimenia.phototalking.livephoto.video.editor.geometry.Point;
import mimenia.phototalking.livephoto.video.editor.geometry.Project;

import org.robolectric.RuntimeEnvironment;

/** Test photos that change along both axes, and stored projects. */
class Fixtures {
    static Bitmap photo(int width, int height) {
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            int x = i % width, y = i / width;
            // Red follows x, green follows y and blue follows x + y, each modulo 256. For example,
            // (300, 10) gives red 44, green 10 and blue 54, so neighbouring pixels differ and
            // moved pixels are visible.
            colors[i] = 0xFF000000 | ((x & 255) << 16) | ((y & 255) << 8) | ((x + y) & 255);
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    /** A 1600x1200 project with two motion arrows and one anchor, in the photo's pixels. */
    static Project project(long id) {
        Project project = new Project(id, "video" + id, photo(1600, 1200));
        project.getPoints().add(new Point(400, 600, 600, 600));
        project.getPoints().add(new Point(1200, 300, 1200, 500));
        project.getPoints().add(new Point(1400, 1000, true));
        return project;
    }

    static Project stored(Project project) {
        project.save(SettingsStore.getInstance(RuntimeEnvironment.getApplication()));
        return project;
    }
}
