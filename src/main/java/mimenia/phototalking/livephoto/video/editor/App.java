/*
 * Starts the OneSignal push SDK once, when the application process is created.
 */
package mimenia.phototalking.livephoto.video.editor;

import android.app.Application;

import com.onesignal.OneSignal;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        OneSignal.startInit(this).init();
    }
}
