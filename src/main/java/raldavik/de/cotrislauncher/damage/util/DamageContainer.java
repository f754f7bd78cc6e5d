/*
 * Holds the shared state of one damage report for two parties: each section has an A field and a B
 * field. The activities shown use the A field (or image 1) when config.driverNr is 0, and the B
 * field (or image 2) otherwise. Every field starts null until a screen stores a value, so any code
 * that reads them must handle null.
 */
package raldavik.de.cotrislauncher.damage.util;

import android.graphics.Bitmap;

public class DamageContainer {

    // main app elements
    public DamageMain mainElements;
    public DamageDriver driverAElement;
    public DamageDriver driverBElement;
    public DamageAssured assuredAElement;
    public DamageAssured assuredBElement;
    public DamageInsurer insurerAElement;
    public DamageInsurer insurerBElement;
    public DamageVehicle vehicleAElement;
    public DamageVehicle vehicleBElement;
    public DamageMainVisibleDamages mainVisibleDamagesAElement;
    public DamageMainVisibleDamages mainVisibleDamagesBElement;
    public DamageMainComment mainCommentAElement;
    public DamageMainComment mainCommentBElement;
    public DamageCheckList checkListAElement;
    public DamageCheckList checkListBElement;

    // further elements
    public Bitmap damageDraftImage1;
    public Bitmap damageDraftImage2;
    public Bitmap damagePointOfImpactImage1;
    public Bitmap damagePointOfImpactImage2;
    public String adrDayOfAccident;
    public Bitmap signatureMain;
    public Bitmap sign1;
    public Bitmap sign2;
}
