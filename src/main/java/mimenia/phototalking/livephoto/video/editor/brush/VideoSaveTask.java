package mimenia.phototalking.livephoto.video.editor.brush;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;

import org.jcodec.api.android.AndroidSequenceEncoder;

import java.io.File;

import mimenia.phototalking.livephoto.video.editor.geometry.Project;

/**
 * Renders duration × 30 frames of the project's loop, composed as the preview composes them, at
 * the chosen resolution on the longer side, and writes them to an H.264 MP4. Across a
 * configuration change the activity is detached and attached again; a result that arrives while
 * detached is delivered on attach.
 */
public class VideoSaveTask extends AsyncTask<Object, Integer, Object> {
	private static final int FPS = 30;

	private Activity activity;
	private Project project;
	private int duration;
	private int resolution;
	private boolean paid;
	private SaveListener saveListener;
	private int framesTotal;
	private int framesSaved;
	private Object pendingResult;

	public VideoSaveTask(Activity activity, Project project) {
		this.activity = activity;
		this.project = project;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setResolution(int resolution) {
		this.resolution = resolution;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	public void setSaveListener(SaveListener saveListener) {
		this.saveListener = saveListener;
	}

	public void attachActivity(Activity activity) {
		this.activity = activity;
		if (pendingResult != null) {
			deliver(pendingResult);
		}
	}

	public void detachActivity() {
		activity = null;
	}

	public boolean isRunning() {
		return getStatus() == Status.RUNNING;
	}

	/**
	 * Reports the progress so far again, for a newly attached activity.
	 */
	public void resumeProgress() {
		saveListener.onStart(framesTotal);
		saveListener.onProgress(framesSaved);
	}

	@Override
	protected void onPreExecute() {
		framesTotal = duration * FPS / 1000;
		saveListener.onStart(framesTotal);
	}

	/**
	 * params: the output path, then the logo bitmap.
	 */
	@Override
	protected Object doInBackground(Object... params) {
		File file = new File((String) params[0]);
		Bitmap logo = (Bitmap) params[1];
		float ratio = (float) Math.min(project.getWidth(), project.getHeight()) / Math.max(project.getWidth(), project.getHeight());
		int shortSide = Math.round(resolution * ratio / 2f) * 2;
		int width = project.getWidth() > project.getHeight() ? resolution : shortSide;
		int height = project.getWidth() > project.getHeight() ? shortSide : resolution;
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		try {
			TransitionPlayer player = TransitionPlayer.initialize(project);
			player.setDurationMs(duration);
			player.prepareFrames();
			AndroidSequenceEncoder encoder = AndroidSequenceEncoder.createSequenceEncoder(file, FPS);
			for (int i = 0; i < framesTotal; i++) {
				Bitmap frame = Bitmap.createScaledBitmap(player.composeFrame(i * 1000f / FPS), width, height, true);
				if (!paid) {
					frame = frame.copy(Bitmap.Config.ARGB_8888, true);
					float logoWidth = width / 4f;
					float logoHeight = logoWidth * logo.getHeight() / logo.getWidth();
					new Canvas(frame).drawBitmap(logo, null, new RectF(width - logoWidth, height - logoHeight, width, height), paint);
				}
				encoder.encodeImage(frame);
				publishProgress(i + 1);
			}
			encoder.finish();
			return file;
		} catch (Exception e) {
			return e.toString();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		framesSaved = values[0];
		saveListener.onProgress(framesSaved);
	}

	@Override
	protected void onPostExecute(Object result) {
		if (activity == null) {
			pendingResult = result;
		} else {
			deliver(result);
		}
	}

	private void deliver(Object result) {
		pendingResult = null;
		if (result instanceof File) {
			saveListener.onSaved((File) result);
		} else {
			saveListener.onError((String) result);
		}
	}

	public interface SaveListener {
		void onStart(int framesTotais);

		void onProgress(int framesSalvos);

		void onSaved(File file);

		void onError(String deuRuim);
	}
}
