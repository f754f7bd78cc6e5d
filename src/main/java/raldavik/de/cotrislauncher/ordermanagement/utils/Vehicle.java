/*
 * Moshi-mapped vehicle record; VehicleListAdapter displays its number and cin.
 */
package raldavik.de.cotrislauncher.ordermanagement.utils;

import raldavik.de.cotrislauncher.util.MoshiObject;

public class Vehicle extends MoshiObject {
    public int id;
    public String number;
    public String cin;
    public String order;
    public String tour;
}//class Vehicle
