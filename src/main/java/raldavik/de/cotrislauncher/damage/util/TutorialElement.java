package raldavik.de.cotrislauncher.damage.util;

import android.view.Gravity;
import android.view.View;
import android.widget.ScrollView;

/**
 * One step of a tutorial: the highlighted view, its title and text, and the scroll view to scroll
 * it into sight (null if none).
 */
public class TutorialElement {

    public String title;
    public String message;
    public View element;
    public ScrollView scrollElement;
    public int gravitiy = Gravity.BOTTOM;

    public TutorialElement(String title, String message, View element) {
        this.title = title;
        this.message = message;
        this.element = element;
    }

    public TutorialElement(String title, String message, View element, ScrollView scrollElement) {
        this(title, message, element);
        this.scrollElement = scrollElement;
    }

    public TutorialElement(String title, String message, View element, ScrollView scrollElement, int gravity) {
        this(title, message, element, scrollElement);
        this.gravitiy = gravity;
    }
}
