/*
 * Represents one recorded damage with its category fields and image strings; getImages turns those
 * strings into VisualPhoto objects in imageList. imageList is transient, so only images goes into
 * the Moshi JSON.
 */
package raldavik.de.cotrislauncher.handoverreport.utils;

import raldavik.de.cotrislauncher.multibox.forms.elements.FormElement;
import raldavik.de.cotrislauncher.util.MoshiObject;
import raldavik.de.cotrislauncher.util.visual.VisualPhoto;

import java.util.ArrayList;
import java.util.List;

public class Damage extends MoshiObject {

    public String heading;
    public String sub_category;
    public String category;
    public String damage;
    public String note;
    public List<String> images = new ArrayList<>();
    public transient List<VisualPhoto> imageList = new ArrayList<>();

    // retrieve images, convert strings to bitmaps and
    // add them to a traceable list
    public void getImages(){
        if(images == null){
            return;
        }
        // Cleared first, so a second call rebuilds the list rather than appending duplicates; when
        // images is null, imageList is left unchanged.
        imageList.clear();
        for(String s : images){
            VisualPhoto visualPhoto = new VisualPhoto();
            visualPhoto.photo = FormElement.stringToImage(s);
            imageList.add(visualPhoto);
        }
    }
}
