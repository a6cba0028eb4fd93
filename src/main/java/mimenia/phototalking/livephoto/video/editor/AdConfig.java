package mimenia.phototalking.livephoto.video.editor;

/**
 * Ad ids the screens name. Empty: no ad account is configured.
 */
public class AdConfig {
    public static String nativePlacementId = "";
    public static String interstitialPlacementId = "";
    public static String adUnitId = "";
}
