// Stand-in for the TourGuide library (tourguide.tourguide, step-by-step UI tours), which no registry here serves:
// the marker drawn on the highlighted view; this stand-in draws none.
package tourguide.tourguide;

public class Pointer {
}
