package mimenia.phototalking.livephoto.video.editor.geometry;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import mimenia.phototalking.livephoto.video.editor.SaveActivity;
import mimenia.phototalking.livephoto.video.editor.data.SettingsStore;

/**
 * A photo with its points (in the photo's own pixels) and its video settings. A parcel carries
 * the id and the name; SettingsStore.getProject loads the rest.
 */
public class Project implements Parcelable {
	public static final int DEFAULT_DURATION = 10000;
	public static final int DEFAULT_RESOLUTION = SaveActivity.MAX_RESOLUTION;

	private long id;
	private String name;
	private Bitmap bitmap;
	private List<Point> points = new ArrayList<Point>();
	private int duration = DEFAULT_DURATION;
	private int resolution = DEFAULT_RESOLUTION;

	public Project(long id, String name, Bitmap bitmap) {
		this.id = id;
		this.name = name;
		this.bitmap = bitmap;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public List<Point> getPoints() {
		return points;
	}

	/**
	 * The photo's long side over the player's 800 px.
	 */
	public float getScale() {
		return Math.max(getWidth(), getHeight()) / 800f;
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getResolution() {
		return resolution;
	}

	public void setResolution(int resolution) {
		this.resolution = resolution;
	}

	public void save(SettingsStore store) {
		store.saveProject(this);
	}

	/**
	 * Stored duration and resolution win over the defaults.
	 */
	public void loadSettings(Context context, SettingsStore store) {
		duration = store.getSetting(id, SettingsStore.DURATION, DEFAULT_DURATION);
		resolution = store.getSetting(id, SettingsStore.RESOLUTION, DEFAULT_RESOLUTION);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
	}

	public static final Creator<Project> CREATOR = new Creator<Project>() {
		@Override
		public Project createFromParcel(Parcel in) {
			return new Project(in.readLong(), in.readString(), null);
		}

		@Override
		public Project[] newArray(int size) {
			return new Project[size];
		}
	};
}
