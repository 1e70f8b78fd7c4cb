/*
 * String codes for areas, shared as interface constants.
 */
package tw.com.brarario.app.taiwan_go.model;

public interface Area {

  public static final String H = "H";
  public static final String M = "M";
  public static final String S = "S";
  public static final String E = "E";
  public static final String N = "N";
  public static final String TN = "TN";
  public static final String G = "G";
}
