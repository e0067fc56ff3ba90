/*
 * Immutable holder of the path the stage loads a landscape from.
 */
package yo.lib.stage.landscape;

/**
 * A landscape as the stage loads it. For a photo landscape the path is the file: URI of its zip.
 */
public class LandscapeInfo {
    private final String myPath;

    public LandscapeInfo(String path) {
        myPath = path;
    }

    public String getPath() {
        return myPath;
    }
}
