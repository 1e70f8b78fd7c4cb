/*
 * Plain bean for one menu entry with no table column constants. Every field has a getter and a
 * setter, and the meaning of each type value is set by the code that reads it.
 */
package tw.com.brarario.app.taiwan_go.model;

/**
 * One entry of a menu list: its title, icons and a type code that decides what a click opens.
 */
public class Menu {

	private String title;
	private String icon;
	private String icon2;
	private int type;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIcon2() {
		return icon2;
	}

	public void setIcon2(String icon2) {
		this.icon2 = icon2;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
