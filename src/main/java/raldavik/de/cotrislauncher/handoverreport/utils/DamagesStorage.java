/*
 * Wraps the JSON list of damages and answers whether any damage has a given heading.
 */
package raldavik.de.cotrislauncher.handoverreport.utils;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.util.ArrayList;
import java.util.List;

public class DamagesStorage extends StorableObject {

    @Json(name = "damages")
    public List<Damage> damages = new ArrayList<>();

    /**
     * Returns true on the first damage whose heading equals category exactly, with case counting;
     * returns false for a null or empty list or when nothing matches.
     */
    public boolean getDamagesByName(String category){
        if(damages == null || damages.size() == 0){
            return false;
        }
        for(Damage d : damages){
            if(d.heading != null && d.heading.equals(category)){
                return true;
            }
        }
        return false;
    }
}
