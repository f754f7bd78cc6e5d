package raldavik.de.cotrislauncher.util;

/**
 * Told the index (from 0) of each tutorial step the user closed.
 */
public interface TutorialProgressListener {

    void onProgress(int step);
}
