/*
 * Declares an empty class with no fields or methods.
 */
package raldavik.de.cotrislauncher.util.jobservice;

public class GPSJobService {
}
