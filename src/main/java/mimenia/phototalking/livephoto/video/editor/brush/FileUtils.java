package mimenia.phototalking.livephoto.video.editor.brush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.io.File;

import mimenia.phototalking.livephoto.video.editor.R;

public class FileUtils {

	/**
	 * The bitmap without the painted mask; all of it when nothing is painted (mask null).
	 */
	public static Bitmap cropOutsideMask(Bitmap bitmap, Bitmap mask, Bitmap.Config config) {
		return crop(bitmap, mask, config, PorterDuff.Mode.DST_OUT);
	}

	/**
	 * Only the part of the bitmap under the painted mask; nothing when the mask is null.
	 */
	public static Bitmap cropToMask(Bitmap bitmap, Bitmap mask, Bitmap.Config config) {
		if (mask == null) {
			return Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
		}
		return crop(bitmap, mask, config, PorterDuff.Mode.DST_IN);
	}

	private static Bitmap crop(Bitmap bitmap, Bitmap mask, Bitmap.Config config, PorterDuff.Mode mode) {
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(bitmap, 0, 0, null);
		if (mask != null) {
			Paint paint = new Paint();
			paint.setXfermode(new PorterDuffXfermode(mode));
			canvas.drawBitmap(mask, 0, 0, paint);
		}
		return result;
	}

	public static void showMinimumDurationWarning(Activity activity) {
		Toast.makeText(activity, activity.getResources().getString(R.string.save_msg_duracao_minima), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Movies/name on external storage, made if missing.
	 */
	public static File getFolder(String name) {
		File folder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES + File.separator + name);
		folder.mkdirs();
		return folder;
	}

	public static void addToGallery(Context context, File file) {
		MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
	}

	public static void openProfessionalVersion(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getResources().getString(R.string.url_versao_profissional))));
	}

	public static int getColor(Context context, int id) {
		return ContextCompat.getColor(context, id);
	}
}
