/*
 * Runs a looping animation of a photo warped by a triangle mesh, through one shared player.
 * initialize creates the player or points it at a new project: the project's bitmap is scaled so
 * its longer side is 800 px, and its points go into a fresh LayerStack. render draws a still
 * editing view of the shapes and points. startAnimation calls prepareFrames to build the still
 * overlay and the shared frame bitmap, then a CountDownTimer calls composeFrame about every 33 ms,
 * passes the frame to the FrameListener and restarts itself when the cycle ends. composeFrame
 * relies on the paints and canvas that prepareFrames creates, so prepareFrames must run first.
 */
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
	private Bitmap stillOverlay, frame;
	private Canvas composeCanvas;
	private Paint bitmapPaint, fadePaint;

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
	 * Returns null until initialize has run once.
	 */
	public static TransitionPlayer getInstance() {
		return instance;
	}

	/**
	 * A later call keeps the same object, timer and listener, and only swaps the project, which
	 * rebuilds the scaled bitmap and the layers.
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
		// The longer side always becomes 800 px: a 1600 x 1200 photo gets ratio 0.5 and becomes
		// 800 x 600, and smaller photos are scaled up.
		float ratio = w > h ? (800f / w) : (800f / h);
		scaledBitmap = Bitmap.createScaledBitmap(project.getBitmap(), Math.round(w * ratio), Math.round(h * ratio), true);
		if (this.layers != null) {
			this.layers.release();
		}
		this.layers = new LayerStack(scaledBitmap);

		for (Point point : project.getPoints()) {
			layers.addPoint(point.scaled(1.0f / project.getScale()));
		}
	}

	/**
	 * Static but read through instance, so initialize must have run first.
	 */
	public static int getWidth() {
		return instance.scaledBitmap.getWidth();
	}

	public static int getHeight() {
		return instance.scaledBitmap.getHeight();
	}

	public Bitmap render(boolean showShapes, float scale) {
		// Drawing goes onto a mutable copy, so shapes and points never land on scaledBitmap, which
		// prepareFrames and composeFrame still use.
		Bitmap bitmapCopy = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);
		layers.update();
		frameCanvas = new Canvas(bitmapCopy);
		// draw shapes
		if (showShapes) {
			for (Triangle shape : layers.getTriangles()) {
				shape.draw(frameCanvas, scale);
			}
		}
		// Points are drawn after the triangles so they sit on top, and a non-fixed point draws its
		// trail before itself; overlayPoint is drawn last of all.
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

	public void release(Context context) {

		// timer is still null if startAnimation never ran.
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

	public void startAnimation() {
		// Cancelling first keeps a single timer driving composeFrame. Because prepareFrames runs
		// again on each cycle, the masks are rebuilt from MaskBrushController on every loop.
		if (timer != null) {
			timer.cancel();
		}
		prepareFrames();

		// 33 ms ticks give about 30 updates a second. The timer's length is fixed when it is
		// created, so a new durationMs only takes full effect on the next restart.
		timer = new CountDownTimer(durationMs, 33) {
			@Override
			public void onFinish() {
				// Restarting on finish makes the animation loop until release cancels the timer.
				startAnimation();
			}

			@Override
			public void onTick(long millisUntilFinished) {
				// millisUntilFinished counts down, so durationMs minus it is the time already
				// elapsed in the cycle.
				composeFrame(durationMs - millisUntilFinished);

				if (listener != null) {
					// The same frame bitmap is passed on every tick and overwritten on the next
					// one, so a listener that keeps it must copy it.
					listener.onFrame(frame);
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

		Bitmap fixedTriangles = layers.renderMask(config);
		Bitmap mask = FileUtils.cropToMask(scaledBitmap, MaskBrushController.getMaskBitmap(), config);
		bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// Copy of fixedTriangles with mask drawn over it. It is drawn last on every tick, on top of
		// the two animated frames.
		stillOverlay = Bitmap.createBitmap(fixedTriangles);
		Canvas canvas = new Canvas(stillOverlay);
		canvas.drawBitmap(mask, 0, 0, bitmapPaint);


		// frame starts as a copy of the still picture. composeCanvas is never cleared, so each
		// tick draws over whatever earlier ticks left.
		frame = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(), config);
		composeCanvas = new Canvas(frame);

		composeCanvas.drawBitmap(scaledBitmap, 0, 0, bitmapPaint);
		fadePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		fadePaint.setFilterBitmap(true);
		fadePaint.setAntiAlias(true);
		fadePaint.setDither(true);
	}

	/**
	 * Draws the frame at tempoAtual ms of the cycle into the one frame bitmap and returns it.
	 */
	public Bitmap composeFrame(float tempoAtual) {
		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		// The frame rate is fixed at 30 here, separate from the 33 ms tick, so renderFrame's frame
		// numbers depend only on the cycle time.
		Bitmap frame1 = fader.renderFrame(layers, durationMs, 30f, tempoAtual, config);

		// second frame runs half a cycle ahead so the two cross-fade
		float shiftedTime = (durationMs / 2f + tempoAtual) % durationMs;
		// With 10000 ms and tempoAtual 7000, shiftedTime is 2000. computeAlpha then gives 153 for
		// the first frame and 102 for the second, which add up to 255.
		Bitmap frame2 = fader.renderFrame(layers, durationMs, 30f, shiftedTime, config);
		fadePaint.setAlpha(fader.computeAlpha(durationMs, tempoAtual));
		composeCanvas.drawBitmap(frame1, 0, 0, fadePaint);

		int shiftedAlpha = fader.computeAlpha(durationMs, shiftedTime);
		fadePaint.setAlpha(shiftedAlpha);

		composeCanvas.drawBitmap(frame2, 0, 0, fadePaint);
		Log.i("ANIMACAO", "tempoAtual: " + tempoAtual + " " + "ALPHA2:" + shiftedAlpha);

		// stillOverlay is drawn last on every tick, so its opaque pixels stay on top of both
		// warped frames.
		composeCanvas.drawBitmap(stillOverlay, 0, 0, bitmapPaint);
		return frame;
	}

	/**
	 * forEachPoint calls this once for each point, in the layers' order.
	 */
	public interface ShapeListener {
		void onPoint(Point point);
	}

	public interface FrameListener {
		void onFrame(Bitmap frame);
	}
}
