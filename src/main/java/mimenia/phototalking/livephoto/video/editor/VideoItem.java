package mimenia.phototalking.livephoto.video.editor;

/**
 * One saved video in the gallery: its path and file name.
 */
public class VideoItem {
    private String path;
    private String name;

    public VideoItem(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }
}
