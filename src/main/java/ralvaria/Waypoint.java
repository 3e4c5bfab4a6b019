/*
 * Plain holder for a named waypoint with public index, count, order and weight fields.
 */
package ralvaria;

public final class Waypoint {

  public String name = "";
  public int index = 0;
  public int count = 0;
  public int order = 0;
  public float weight = 0;

  public Waypoint(String name, int index, int count) {
    this.name = name;
    this.index = index;
    this.count = count;
  }

}
