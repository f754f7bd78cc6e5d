/*
 * Plain data holder for a two-party accident report, in which each item exists twice: suffix A for
 * one party and suffix B for the other. Fields are grouped as assured, vehicle, insurer, driver
 * and licence data, a visible damage text, seventeen checkbox flags and a comment. The constructor
 * is its only member besides the fields; unlike the other damage classes here, it has no JSON
 * conversion and no isFilled check.
 */
package raldavik.de.cotrislauncher.damage.util;

public class DamageReportDriverAB {
    /**
     * A fields have no initializer, while B fields start as empty strings or false. The only
     * constructor assigns every field, so these defaults are always overwritten by the arguments,
     * null included.
     */
    public String assuredNameA;
    public String assuredNameB = "";
    public String assuredStreetA;
    public String assuredStreetB = "";
    public String assuredZipA;
    public String assuredZipB = "";
    public String assuredCityA;
    public String assuredCityB = "";
    public String assuredTelA;
    public String assuredTelB = "";
    /**
     * Boxed Booleans, so each tax flag may be null as well as true or false.
     */
    public Boolean assuredTaxA;
    public Boolean assuredTaxB = false;
    /**
     * Vehicle brand, type and CIN for each party, stored exactly as passed with no format check.
     */
    public String vehicleBrandA;
    public String vehicleBrandB = "";
    public String vehicleTypA;
    public String vehicleTypB = "";
    public String vehicleCINA;
    public String vehicleCINB = "";
    /**
     * The insurer block mirrors the assured block field for field: name, street, zip, city, phone
     * and a tax flag.
     */
    public String insurerNameA;
    public String insurerNameB = "";
    public String insurerStreetA;
    public String insurerStreetB = "";
    public String insurerZipA;
    public String insurerZipB = "";
    public String insurerCityA;
    public String insurerCityB = "";
    public String insurerTelA;
    public String insurerTelB = "";
    public Boolean insurerTaxA;
    public Boolean insurerTaxB = false;
    /**
     * The driver block extends the address with licence number, class, issued-through,
     * effective-from and effective-to. All of these are plain strings, so dates are never parsed
     * or compared.
     */
    public String driverNameA;
    public String driverNameB = "";
    public String driverStreetA;
    public String driverStreetB = "";
    public String driverZipA;
    public String driverZipB = "";
    public String driverCityA;
    public String driverCityB = "";
    public String driverLicenceNrA;
    public String driverLicenceNrB = "";
    public String driverClassA;
    public String driverClassB = "";
    public String driverIssuedThroughA;
    public String driverIssuedThroughB = "";
    public String driverEffectiveFromA;
    public String driverEffectiveFromB = "";
    public String driverEffectiveToA;
    public String driverEffectiveToB = "";
    /**
     * Text description of each party's visible damage; this class holds no photos.
     */
    public String visibleDamagesA;
    public String visibleDamagesB = "";
    /**
     * Seventeen checkbox pairs numbered 1 to 17. The class gives the numbers no meaning, so any
     * meaning comes only from how callers map them, and both sides must use the same numbering.
     */
    public Boolean check1A;
    public Boolean check1B = false;
    public Boolean check2A;
    public Boolean check2B = false;
    public Boolean check3A;
    public Boolean check3B = false;
    public Boolean check4A;
    public Boolean check4B = false;
    public Boolean check5A;
    public Boolean check5B = false;
    public Boolean check6A;
    public Boolean check6B = false;
    public Boolean check7A;
    public Boolean check7B = false;
    public Boolean check8A;
    public Boolean check8B = false;
    public Boolean check9A;
    public Boolean check9B = false;
    public Boolean check10A;
    public Boolean check10B = false;
    public Boolean check11A;
    public Boolean check11B = false;
    public Boolean check12A;
    public Boolean check12B = false;
    public Boolean check13A;
    public Boolean check13B = false;
    public Boolean check14A;
    public Boolean check14B = false;
    public Boolean check15A;
    public Boolean check15B = false;
    public Boolean check16A;
    public Boolean check16B = false;
    public Boolean check17A;
    public Boolean check17B = false;
    /**
     * Both comment fields lack defaults and hold whatever the constructor received.
     */
    public String commentA;
    public String commentB;

    //Konstruktor
    public DamageReportDriverAB(String assuredNameA, String assuredNameB, String assuredStreetA, String assuredStreetB, String assuredZipA, String assuredZipB, String assuredCityA, String assuredCityB, String assuredTelA, String assuredTelB, Boolean assuredTaxA, Boolean assuredTaxB, String vehicleBrandA, String vehicleBrandB, String vehicleTypA, String vehicleTypB, String vehicleCINA, String vehicleCINB, String insurerNameA, String insurerNameB, String insurerStreetA, String insurerStreetB, String insurerZipA, String insurerZipB, String insurerCityA, String insurerCityB, String insurerTelA, String insurerTelB, Boolean insurerTaxA, Boolean insurerTaxB, String driverNameA, String driverNameB, String driverStreetA, String driverStreetB, String driverZipA, String driverZipB, String driverCityA, String driverCityB, String driverLicenceNrA, String driverLicenceNrB, String driverClassA, String driverClassB, String driverIssuedThroughA, String driverIssuedThroughB, String driverEffectiveFromA, String driverEffectiveFromB, String driverEffectiveToA, String driverEffectiveToB, String visibleDamagesA, String visibleDamagesB, Boolean check1A, Boolean check1B, Boolean check2A, Boolean check2B, Boolean check3A, Boolean check3B, Boolean check4A, Boolean check4B, Boolean check5A, Boolean check5B, Boolean check6A, Boolean check6B, Boolean check7A, Boolean check7B, Boolean check8A, Boolean check8B, Boolean check9A, Boolean check9B, Boolean check10A, Boolean check10B, Boolean check11A, Boolean check11B, Boolean check12A, Boolean check12B, Boolean check13A, Boolean check13B, Boolean check14A, Boolean check14B, Boolean check15A, Boolean check15B, Boolean check16A, Boolean check16B, Boolean check17A, Boolean check17B, String commentA, String commentB) {
        // The constructor takes 86 arguments, each A value immediately followed by its B value.
        // Neighbouring parameters share a type, so swapping a pair still compiles but silently
        // exchanges the two parties' data.
        this.assuredNameA = assuredNameA;
        this.assuredNameB = assuredNameB;
        this.assuredStreetA = assuredStreetA;
        this.assuredStreetB = assuredStreetB;
        this.assuredZipA = assuredZipA;
        this.assuredZipB = assuredZipB;
        this.assuredCityA = assuredCityA;
        this.assuredCityB = assuredCityB;
        this.assuredTelA = assuredTelA;
        this.assuredTelB = assuredTelB;
        this.assuredTaxA = assuredTaxA;
        this.assuredTaxB = assuredTaxB;
        // Vehicle pairs follow the six assured pairs, so vehicleBrandA is the 13th parameter and
        // vehicleBrandB the 14th.
        this.vehicleBrandA = vehicleBrandA;
        this.vehicleBrandB = vehicleBrandB;
        this.vehicleTypA = vehicleTypA;
        this.vehicleTypB = vehicleTypB;
        this.vehicleCINA = vehicleCINA;
        this.vehicleCINB = vehicleCINB;
        // Insurer pairs start at parameter 19, after the three vehicle pairs.
        this.insurerNameA = insurerNameA;
        this.insurerNameB = insurerNameB;
        this.insurerStreetA = insurerStreetA;
        this.insurerStreetB = insurerStreetB;
        this.insurerZipA = insurerZipA;
        this.insurerZipB = insurerZipB;
        this.insurerCityA = insurerCityA;
        this.insurerCityB = insurerCityB;
        this.insurerTelA = insurerTelA;
        this.insurerTelB = insurerTelB;
        this.insurerTaxA = insurerTaxA;
        this.insurerTaxB = insurerTaxB;
        // Driver pairs start at parameter 31 and run through 48.
        this.driverNameA = driverNameA;
        this.driverNameB = driverNameB;
        this.driverStreetA = driverStreetA;
        this.driverStreetB = driverStreetB;
        this.driverZipA = driverZipA;
        this.driverZipB = driverZipB;
        this.driverCityA = driverCityA;
        this.driverCityB = driverCityB;
        this.driverLicenceNrA = driverLicenceNrA;
        this.driverLicenceNrB = driverLicenceNrB;
        this.driverClassA = driverClassA;
        this.driverClassB = driverClassB;
        this.driverIssuedThroughA = driverIssuedThroughA;
        this.driverIssuedThroughB = driverIssuedThroughB;
        this.driverEffectiveFromA = driverEffectiveFromA;
        this.driverEffectiveFromB = driverEffectiveFromB;
        this.driverEffectiveToA = driverEffectiveToA;
        this.driverEffectiveToB = driverEffectiveToB;
        // The visible damage pair is parameters 49 and 50.
        this.visibleDamagesA = visibleDamagesA;
        this.visibleDamagesB = visibleDamagesB;
        // Checkbox pairs occupy parameters 51 to 84, with check n A at position 49 + 2n; for
        // example, check17A is 83.
        this.check1A = check1A;
        this.check1B = check1B;
        this.check2A = check2A;
        this.check2B = check2B;
        this.check3A = check3A;
        this.check3B = check3B;
        this.check4A = check4A;
        this.check4B = check4B;
        this.check5A = check5A;
        this.check5B = check5B;
        this.check6A = check6A;
        this.check6B = check6B;
        this.check7A = check7A;
        this.check7B = check7B;
        this.check8A = check8A;
        this.check8B = check8B;
        this.check9A = check9A;
        this.check9B = check9B;
        this.check10A = check10A;
        this.check10B = check10B;
        this.check11A = check11A;
        this.check11B = check11B;
        this.check12A = check12A;
        this.check12B = check12B;
        this.check13A = check13A;
        this.check13B = check13B;
        this.check14A = check14A;
        this.check14B = check14B;
        this.check15A = check15A;
        this.check15B = check15B;
        this.check16A = check16A;
        this.check16B = check16B;
        this.check17A = check17A;
        this.check17B = check17B;
        // The two comments close the list as parameters 85 and 86.
        this.commentA = commentA;
        this.commentB = commentB;
    }
}
