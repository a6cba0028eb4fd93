package mimenia.phototalking.livephoto.video.editor.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.CountDownTimer;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import mimenia.phototalking.livephoto.video.editor.geometry.Point;
import mimenia.phototalking.livephoto.video.editor.geometry.Project;
import mimenia.phototalking.livephoto.video.editor.geometry.Triangle;
import mimenia.phototalking.livephoto.video.editor.mesh.LayerStack;

/**
 * Process-wide player holding the project scaled to an 800 px long side. It owns the LayerStack
 * and a looping timer that composes cross-faded frames.
 */
public class TransitionPlayer {
	private static TransitionPlayer instance;
	public int durationMs = 10000;
	public Project project;
	private Paint maskPaint;
	private Point overlayPoint;
	private Canvas frameCanvas;
	private CountDownTimer timer;
	private LayerStack layers;
	private FrameListener listener = null;
	private FadeEffect fader;
	private Bitmap scaledBitmap;
	private Bitmap fbmpMask, bmp;
	private Canvas canvas2;
	private Paint p, p2;

	private TransitionPlayer(Project project) {
		maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		setProject(project);
		fader = FadeEffect.getInstance();

		maskPaint.setAntiAlias(true);
		maskPaint.setFilterBitmap(true);
		maskPaint.setStyle(Paint.Style.FILL);
		maskPaint.setColor(Color.BLACK);
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	}

	/**
	 * Null until initialize() has run.
	 */
	public static TransitionPlayer getInstance() {
		return instance;
	}

	/**
	 * Later calls keep the same instance and only swap the project.
	 */
	public static TransitionPlayer initialize(Project project) {
		if (instance == null) {
			instance = new TransitionPlayer(project);
		} else {
			instance.setProject(project);
		}
		return instance;
	}

	private void setProject(Project project) {
		this.project = project;
		float w = this.project.getBitmap().getWidth();
		float h = this.project.getBitmap().getHeight();
		// The longer side becomes 800 px; for example 1600x1200 becomes 800x600. Smaller images
		// are scaled up.
		float ratio = w > h ? (800f / w) : (800f / h);
		scaledBitmap = Bitmap.createScaledBitmap(project.getBitmap(), Math.round(w * ratio), Math.round(h * ratio), true);
		// The old LayerStack is released before being replaced.
		if (this.layers != null) {
			this.layers.release();
		}
		this.layers = new LayerStack(scaledBitmap);

		for (Point point : project.getPoints()) {
			layers.addPoint(point.scaled(1.0f / project.getScale()));
		}
	}

	public static int getWidth2() {
		return instance.scaledBitmap.getWidth();
	}

	public static int getHeight2() {
		return instance.scaledBitmap.getHeight();
	}

	/**
	 * Draws onto a fresh copy, so scaledBitmap stays untouched. Trails are drawn only for points
	 * that are not fixed.
	 */
	public Bitmap render(boolean showShapes, float scale) {
		Bitmap bitmapCopy = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);
		layers.update();
		frameCanvas = new Canvas(bitmapCopy);
		// draw shapes
		if (showShapes) {
			for (Triangle shape : layers.getTriangles()) {
				shape.draw(frameCanvas, scale);
			}
		}
		for (Point point : layers.getPoints()) {
			if (!point.isFixed()) {
				point.drawTrail(frameCanvas, 255, scale);
			}
			point.draw(frameCanvas, 255, scale);
		}
		if (overlayPoint != null) {
			overlayPoint.draw(frameCanvas, 255, scale);
		}

		return bitmapCopy;
	}

	public void setDurationMs(int ms) {
		this.durationMs = ms;
	}

	/**
	 * The timer is cancelled before the layers are released so no further tick uses them.
	 */
	public void release(Context context) {

		if (timer != null) {
			timer.cancel();
		}
		layers.release();
	}

	public void addPoints(List<Point> points) {
		layers.addPoints(points);
	}

	public void setListener(FrameListener listener) {
		this.listener = listener;
	}

	public void addPoint(Point point) {
		layers.addPoint(point);
	}

	public void forEachPoint(ShapeListener listener) {
		for (Point point : layers.getPoints()) {
			listener.onPoint(point);
		}
	}

	public boolean containsPoint(Point point) {
		for (Point item : layers.getPoints()) {
			if (item.equals(point)) {
				return true;
			}
		}
		return false;
	}

	public void setOverlayPoint(Point point) {
		overlayPoint = point;
	}

	public List<Point> getSelectedPoints() {
		List<Point> points = new LinkedList<>();
		for (Point point : layers.getPoints()) {
			if (point.isSelected()) {
				points.add(point);
			}
		}
		return points;
	}

	public boolean hasSelectedPoint() {
		for (Point point : layers.getPoints()) {
			if (point.isSelected()) {
				return true;
			}
		}
		return false;
	}

	public void reapplySelection() {
		addPoints(getSelectedPoints());
	}

	/**
	 * Cancels any running loop and builds the masks once. Each tick then blends two frames.
	 * onFinish calls this again, so playback repeats until release().
	 */
	public void startAnimation() {
		if (timer != null) {
			timer.cancel();
		}
		prepareFrames();

		// A 33 ms interval is about 30 ticks per second, matching the 30 fps passed to
		// renderFrame.
		timer = new CountDownTimer(durationMs, 33) {
			@Override
			public void onFinish() {
				startAnimation();
			}

			@Override
			public void onTick(long arg0) {
				composeFrame(durationMs - arg0);

				if (listener != null) {
					listener.onFrame(bmp);
				}
			}
		}.start();
	}

	/**
	 * Builds the masks and the frame bitmap that composeFrame draws into, for the loop and for
	 * the save task alike.
	 */
	public void prepareFrames() {
		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		Bitmap maskBitmap = FileUtils.cropOutsideMask(scaledBitmap, MaskBrushController.getMaskBitmap(), config);

		layers.setMaskBitmap(maskBitmap);

		Bitmap.Config config2 = Bitmap.Config.ARGB_8888;
		Bitmap mask2 = layers.renderMask(config2);
		Bitmap mask = FileUtils.cropToMask(scaledBitmap, MaskBrushController.getMaskBitmap(), config2);
		p = new Paint(Paint.FILTER_BITMAP_FLAG);
		// Copy of mask2 with mask drawn over it. It is drawn last on every tick, on top of the two
		// animated frames.
		fbmpMask = Bitmap.createBitmap(mask2);
		Canvas canvas = new Canvas(fbmpMask);
		canvas.drawBitmap(mask, 0, 0, p);


		// One bitmap is reused for every tick and is never cleared. The listener always receives
		// this same object, redrawn in place.
		bmp = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(), config);
		canvas2 = new Canvas(bmp);

		canvas2.drawBitmap(scaledBitmap, 0, 0, p);
		p2 = new Paint(Paint.FILTER_BITMAP_FLAG);
		p2.setFilterBitmap(true);
		p2.setAntiAlias(true);
		p2.setDither(true);
	}

	/**
	 * Draws the frame at tempoAtual ms of the cycle into the one frame bitmap and returns it.
	 */
	public Bitmap composeFrame(float tempoAtual) {
		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		Bitmap frame1 = fader.renderFrame(layers, durationMs, 30f, tempoAtual, config);

		// second frame runs half a cycle ahead so the two cross-fade
		float shiftedTime = ((float) durationMs / 2f + tempoAtual) % durationMs;
		Bitmap frame2 = fader.renderFrame(layers, durationMs, 30f, shiftedTime, config);
		// With 10000 ms at t = 2500, frame1 gets alpha 128 and frame2 (at 7500) also gets
		// 128.
		p2.setAlpha(fader.computeAlpha(durationMs, tempoAtual));
		canvas2.drawBitmap(frame1, 0, 0, p2);

		int retV = fader.computeAlpha(durationMs, shiftedTime);
		p2.setAlpha(retV);

		canvas2.drawBitmap(frame2, 0, 0, p2);
		Log.i("ANIMACAO", "tempoAtual: " + tempoAtual + " " + "ALPHA2:" + retV);

		canvas2.drawBitmap(fbmpMask, 0, 0, p);
		return bmp;
	}

	public interface ShapeListener {
		void onPoint(Point point);
	}

	public interface FrameListener {
		void onFrame(Bitmap bmp);
	}
}
