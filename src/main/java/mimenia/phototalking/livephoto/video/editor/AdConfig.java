package mimenia.phototalking.livephoto.video.editor;

/**
 * Ad ids the screens name. Empty: no ad account is configured.
 */
public class AdConfig {
    public static String emptyStringOne = "";
    public static String emptyStringTwo = "";
    public static String adUnitId = "";
}
