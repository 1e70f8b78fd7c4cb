/*
 * Gallery subclass; the two-argument constructor is the one layout inflation calls, passing the
 * XML attributes.
 */
package tw.com.brarario.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The app's Gallery, built in code or from a layout.
 */
@SuppressWarnings("deprecation")
public class MyGallery extends Gallery {

	public MyGallery(Context context) {
		super(context);
	}

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
