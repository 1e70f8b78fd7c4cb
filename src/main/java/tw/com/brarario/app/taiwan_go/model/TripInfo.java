/*
 * Data holder for one trip-plan row. It has column-name constants for the table, a field with
 * getter and setter for each column, and a toString for logging.
 */
package tw.com.brarario.app.taiwan_go.model;

import android.provider.BaseColumns;

import java.io.Serializable;

public class TripInfo implements BaseColumns, Serializable {

  
  private static final long serialVersionUID = 6590058455874573227L;
  
  private static final String TAG = "TripInfo";
  
  public static final String ID = "ID";
  
  public static final String DAY_TITLE = "Day_Title";
  
  public static final String DAY_NUM = "Day_Num";
  
  public static final String POI_TITLE = "Travel_View";
  
  
  public static final String POI_NUM = "Travel_POI";
  
  public static final String AREA = "Area";
  
  /**
   * Projection order is ID, AREA, DAY_NUM, DAY_TITLE, POI_TITLE, POI_NUM, which differs from the
   * order the constants are declared.
   */
  public static final String[] COLUMNS = { ID, AREA, DAY_NUM, DAY_TITLE,
      POI_TITLE, POI_NUM };
      
  private int id;
  private String area;
  private int dayNumber;
  private String dayTitle;
  private String poiTitle;
  /**
   * Kept as a String, unlike dayNumber, so the POI_NUM value is held as text.
   */
  private String poiNumber;
  
  public int getId() {
    return id;
  }
  
  public void setId(int id) {
    this.id = id;
  }
  
  public String getArea() {
    return area;
  }
  
  public void setArea(String area) {
    this.area = area;
  }
  
  public int getDayNumber() {
    return dayNumber;
  }
  
  public void setDayNumber(int dayNumber) {
    this.dayNumber = dayNumber;
  }
  
  public String getDayTitle() {
    return dayTitle;
  }
  
  public void setDayTitle(String dayTitle) {
    this.dayTitle = dayTitle;
  }
  
  public String getPoiTitle() {
    return poiTitle;
  }
  
  public void setPoiTitle(String poiTitle) {
    this.poiTitle = poiTitle;
  }
  
  public String getPoiNumber() {
    return poiNumber;
  }
  
  public void setPoiNumber(String poiNumber) {
    this.poiNumber = poiNumber;
  }
  
  /**
   * Prints the fields on one line, comma separated, in the same order as COLUMNS.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("id: ").append(id);
    sb.append(", area: ").append(area);
    sb.append(", dayNumber: ").append(dayNumber);
    sb.append(", dayTitle: ").append(dayTitle);
    sb.append(", poiTitle: ").append(poiTitle);
    sb.append(", poiNumber: ").append(poiNumber);
    return sb.toString();
  }
  
}
