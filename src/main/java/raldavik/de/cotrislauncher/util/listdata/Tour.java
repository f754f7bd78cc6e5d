package raldavik.de.cotrislauncher.util.listdata;

/**
 * Representation of one Tour
 */
public class Tour
{
  /**
   * Set from one string of the get-tours data array.
   */
  public String name;

  public Tour(String name)
  {
    this.name = name;
  }
}
