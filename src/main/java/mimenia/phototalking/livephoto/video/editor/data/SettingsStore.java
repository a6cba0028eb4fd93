package mimenia.phototalking.livephoto.video.editor.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import mimenia.phototalking.livephoto.video.editor.geometry.Point;
import mimenia.phototalking.livephoto.video.editor.geometry.Project;

/**
 * Keeps projects across runs: name, points and settings in SharedPreferences, the photo as a PNG
 * in the app's files. The context is touched only on first use, so an activity may create the
 * store in a field initialiser.
 */
public class SettingsStore {
	public static final String DURATION = "duration";
	public static final String RESOLUTION = "resolution";
	private static final String NAME = "name";
	private static final String POINTS = "points";

	private Context context;

	private SettingsStore(Context context) {
		this.context = context;
	}

	public static SettingsStore getInstance(Context context) {
		return new SettingsStore(context);
	}

	private SharedPreferences preferences() {
		return context.getApplicationContext().getSharedPreferences("projects", Context.MODE_PRIVATE);
	}

	private File photo(long id) {
		return new File(context.getApplicationContext().getFilesDir(), "project_" + id + ".png");
	}

	private static String key(long id, String name) {
		return id + "_" + name;
	}

	public int getSetting(long id, String name, int defaultValue) {
		return preferences().getInt(key(id, name), defaultValue);
	}

	/**
	 * The photo is written once; later saves keep it.
	 */
	public void saveProject(Project project) {
		long id = project.getId();
		File photo = photo(id);
		if (!photo.exists()) {
			try (FileOutputStream out = new FileOutputStream(photo)) {
				project.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		JSONArray points = new JSONArray();
		try {
			for (Point point : project.getPoints()) {
				points.put(new JSONArray().put(point.getX()).put(point.getY())
						.put(point.getTargetX()).put(point.getTargetY()).put(point.isFixed()));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		preferences().edit()
				.putString(key(id, NAME), project.getName())
				.putString(key(id, POINTS), points.toString())
				.putInt(key(id, DURATION), project.getDuration())
				.putInt(key(id, RESOLUTION), project.getResolution())
				.apply();
	}

	/**
	 * The stored project with its photo and points; its settings come with loadSettings. Null
	 * when no project has that id.
	 */
	public Project getProject(long id) {
		SharedPreferences preferences = preferences();
		if (!preferences.contains(key(id, NAME))) {
			return null;
		}
		Bitmap photo = BitmapFactory.decodeFile(photo(id).getPath());
		Project project = new Project(id, preferences.getString(key(id, NAME), null), photo);
		try {
			JSONArray points = new JSONArray(preferences.getString(key(id, POINTS), "[]"));
			for (int i = 0; i < points.length(); i++) {
				JSONArray p = points.getJSONArray(i);
				project.getPoints().add(p.getBoolean(4)
						? new Point((float) p.getDouble(0), (float) p.getDouble(1), true)
						: new Point((float) p.getDouble(0), (float) p.getDouble(1), (float) p.getDouble(2), (float) p.getDouble(3)));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return project;
	}
}
