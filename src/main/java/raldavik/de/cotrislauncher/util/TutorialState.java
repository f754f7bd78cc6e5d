package raldavik.de.cotrislauncher.util;

/**
 * Whether the tutorial of a screen (key = activity class name) was watched; stored as a JSON list.
 */
public class TutorialState {

    public String key;
    public boolean value;

    public TutorialState(String key, boolean value) {
        this.key = key;
        this.value = value;
    }
}
