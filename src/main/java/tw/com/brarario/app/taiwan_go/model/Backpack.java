/*
 * Column names for a backpack table whose rows point to another record by type and id; the private
 * constructor stops instantiation.
 */
package tw.com.brarario.app.taiwan_go.model;

import android.provider.BaseColumns;

import java.io.Serializable;

public final class Backpack implements BaseColumns, Serializable {
	
	private static final long serialVersionUID = -7727623663009399756L;
	
	public static final String ID = "_id";
	public static final String REF_TYPE = "refType";
	public static final String REF_ID = "refId";
  
	public static final String[] COLUMNS = {
		ID, REF_TYPE, REF_ID	
	};
	private Backpack() {}
	
	/**
	 * Values for REF_TYPE, saying which kind of record REF_ID points to.
	 */
	public static interface REF_TYPES {
		public static final int POI = 0;
		public static final int TRIP = 1;
		public static final int CUSTOM_TRIP = 2;
	}
}
