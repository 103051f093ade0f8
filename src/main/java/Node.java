/*
 * Stores one control point of a color transfer function: its x/y position, the marker shape,
 * color, pixel diameter and an optional interpolated color.
 */
import java.awt.Color;

/**
 * A data structure to store information for nodes in a color transfer function.
 */

public class Node {
  public double x;
  public double y;
  public int shape;
  public Color color;
  public int size; //diameter in pixels
  /**
   * Left null by the no-argument and copy-source-dependent constructors and never set by the
   * others, so code reading it must handle null.
   */
  public Color interpolated;

  /**
   * Codes for the shape field. Nothing in the constructors checks that a given shape is one of
   * them.
   */
  public static final int ROUND = 0;
  public static final int SQUARE = 1;
  public static final int TRIANGLE = 2;

  Node() {
    x = 0.0;
    y = 0.0;
    shape = ROUND;
    color = Color.white;
    interpolated = null;
    size = 10;
  }

  /**
   * Unlike the no-argument constructor, this one leaves color null rather than white.
   */
  Node(double x, double y) {
    this.x = x;
    this.y = y;
    shape = ROUND;
    color = null;
    size = 10;
  }

  Node(double x, double y, Color color) {
    this.x = x;
    this.y = y;
    shape = ROUND;
    this.color = color;
    size = 10;
  }

  Node(double x, double y, int shape, Color color, int size) {
    this.x = x;
    this.y = y;
    this.shape = shape;
    this.color = color;
    this.size = size;
  }

  /**
   * Copies every field. Both colors share the same Color objects, and Color is immutable.
   */
  Node(Node old) {
    color = old.color;
    interpolated = old.interpolated;
    shape = old.shape;
    size = old.size;
    x = old.x;
    y = old.y;
  }

  /**
   * Output ends with a trailing ", " after the size field, and a null color prints as "null".
   */
  public String toString() {
    String result = "";
    String separator = ", ";
    result += "x: " + x + separator;
    result += "y: " + y + separator;
    result += "shape: " + shape + separator;
    result += "color: " + String.valueOf(color) + separator;
    result += "size:  " + size + separator;

    return result;
  }
}
