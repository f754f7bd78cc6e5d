/*
 * Plain holder for one vehicle's number and cin, as parsed from the server.
 */
package raldavik.de.cotrislauncher.util.listdata;

/**
 * Representation of a Vehicle
 */
public class Vehicle
{
  public String number;
  public String cin;

  public Vehicle(String number, String cin)
  {
    this.number = number;
    this.cin = cin;
  }
}
