/*
 * Form element kinds, each with a fixed numeric code from 1 to 13 returned by getValue.
 */
package raldavik.de.cotrislauncher.multibox.forms.elements;

public enum FormElementTypes
{
    TEXTBOX(1), CHECKBOX(2), RADIOBOX(3), SIGNATURE(4), PHOTOBOX(5), TOMTOMFIELD(6), DATEBOX(7), TIMEBOX(8),
    BARCODEBOX(9), IMAGEBOX(10), TABLE(11), CSVFIELD(12), VIDEOVIEWER(13);

    /**
     * Holds the numeric code: TEXTBOX is 1 although its ordinal is 0.
     */
    private final int name;

    private FormElementTypes(int name)
    {
        this.name = name;
    }

    public int getValue()
    {
        return name;
    }
}
