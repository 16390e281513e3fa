// Stand-in for the unserved MaterialTabHost library: a small working replacement of the members this app calls.
package net.yanzm.mth;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * A TabHost that keeps a tab width type. The app adds no tabs, so nothing else is needed.
 */
public class MaterialTabHost extends TabHost {

	/** How the tabs share the width. */
	public enum Type {
		FullScreenWidth
	}

	private Type type = Type.FullScreenWidth;

	public MaterialTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setType(Type type) {
		this.type = type;
	}
}
