package raldavik.de.cotrislauncher.util.listdata;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple saver for Vehicles, given by Server
 */
public class VehiclesStorage extends StorableObject
{
  /**
   * Cleared and refilled on each successful get-vehicles fetch, then saved.
   */
  public List<Vehicle> vehicles = new ArrayList<>();
}
