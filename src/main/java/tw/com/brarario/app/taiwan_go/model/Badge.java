/*
 * Integer badge region codes, plus a set of string codes.
 */
package tw.com.brarario.app.taiwan_go.model;

public interface Badge {
  
  public static final int ALL = 0;
  public static final int NORTH = 1;
  public static final int MIDDLE = 2;
  public static final int SOUTH = 3;
  public static final int EAST = 4;
  
  /**
   * Boxed region codes in the order ALL, NORTH, MIDDLE, SOUTH, EAST, that is 0 to 4.
   */
  public static final Integer[] COLUMNS = { ALL, NORTH, MIDDLE, SOUTH, EAST };
  
  public static final String M = "M";
  public static final String E = "E";
  public static final String N = "N";
  public static final String S = "S";
  
 }
