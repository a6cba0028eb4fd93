/*
 * Holds a single static wrapper around an Activity: each initialize call replaces the wrapper, and
 * getInstance returns null until the first call.
 */
package mimenia.phototalking.livephoto.video.editor.brush;

import android.app.Activity;

public class ActivityHolder {
	private Activity activity;
	private static ActivityHolder instance;
	public static String
			value1 = "123",
			value2 = "123",
			value3 = "123",
			value4 = "123";
	
	private ActivityHolder(Activity activity) {
		this.activity = activity;
	}
	
	public static ActivityHolder getInstance() {
		return instance;
	}
	
	public static void initialize(Activity activity) {
		instance = new ActivityHolder(activity);
	}
}
