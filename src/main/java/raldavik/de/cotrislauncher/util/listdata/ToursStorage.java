package raldavik.de.cotrislauncher.util.listdata;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple saver for Tours, supplied by Server
 */
public class ToursStorage extends StorableObject
{
  /**
   * Cleared and refilled on each successful get-tours fetch, then saved.
   */
  public List<Tour> tours = new ArrayList<>();
}
