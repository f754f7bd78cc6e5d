/*
 * Settings holder passed to setParams; each element shown here ignores it.
 */
package raldavik.de.cotrislauncher.multibox.forms.elements;

public class ParamObject
{
    public String stringObj;
    public int intObj;
    public boolean rotatePhoto;
    public boolean disableDownScaling;
    public boolean showTrashButton;
}
