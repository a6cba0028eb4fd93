/*
 * Supplies the per-frame parts of a looping warp animation from one lazily created instance.
 * computeAlpha maps a time in the cycle to a fade level. renderFrame writes a current position
 * into each non-fixed point, then has each non-fixed triangle draw itself at those positions into
 * a new transparent bitmap.
 */
package mimenia.phototalking.livephoto.video.editor.brush;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import mimenia.phototalking.livephoto.video.editor.geometry.Point;
import mimenia.phototalking.livephoto.video.editor.geometry.Triangle;
import mimenia.phototalking.livephoto.video.editor.mesh.LayerStack;

public class FadeEffect {
	private static FadeEffect instance;
	private int maxAlpha = 255;
	private int fadeRatio = 50;

	private FadeEffect() {
	}

	public static FadeEffect getInstance() {
		if (instance == null) {
			instance = new FadeEffect();
		}
		return instance;
	}

	// fades in at the start of the cycle and out towards its end
	public int computeAlpha(int durationMs, float elapsedTime) {
		float fadeTime = fadeRatio * durationMs / 100;

		// With fadeRatio 50 and 10000 ms the ramp is 5000 ms and resolution is 0.051 per ms: 1000
		// ms gives alpha 51, 9000 ms gives 255 - 204 = 51, and 5000 ms gives the full 255.
		float resolution = maxAlpha / fadeTime;

		int alpha = maxAlpha;
		if (elapsedTime >= durationMs - fadeTime) {
			alpha = maxAlpha + Math.round((durationMs - fadeTime - elapsedTime) * resolution);
		} else if (elapsedTime < fadeTime) {
			alpha = Math.round(resolution * elapsedTime);
		}

		return alpha;
	}

	public Bitmap renderFrame(LayerStack layers, int durationMs, float fps, float currentTime, Bitmap.Config config) {
		int totalFrames = (int) Math.ceil(durationMs * fps / 1000f);
		float currentSeconds = currentTime / 1000f;
		int currentFrame = (int) Math.ceil(currentTime * fps / 1000f);

		for (Point point : layers.getPoints()) {
			if (!point.isFixed()) {
				float extraX = point.getTargetX() - point.getX();
				// The start is the target mirrored through the rest position, so x 100 with target
				// 120 runs from 80 to 120. At 5000 of 10000 ms and 30 fps it is on frame 150 of
				// 300, back at 100.
				float startX = point.getX() - extraX;

				float extraY = point.getTargetY() - point.getY();
				float startY = point.getY() - extraY;

				float realStartX = startX + currentFrame * ((point.getTargetX() - startX) / totalFrames);
				float realStartY = startY + currentFrame * ((point.getTargetY() - startY) / totalFrames);
				point.setCurrent(realStartX, realStartY);
			}
		}


		// Positions must be set before this loop, because drawTransformed reads each vertex's
		// current position.
		Bitmap frame = Bitmap.createBitmap(layers.getBitmap().getWidth(), layers.getBitmap().getHeight(), config);
		Canvas canvas = new Canvas(frame);

		for (Triangle shape : layers.getTriangles()) {
			if (!shape.isFixed()) {
				shape.drawTransformed(canvas, config);
			}
		}
		return frame;
	}
}
