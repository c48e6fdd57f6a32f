// Stand-in for SlideMe's SlideLock licence (the real library and its server are not to be had): it never grants rights, so it always refuses.
package com.slideme.slidelock;

import android.content.Context;

public class License {

	public static class Rights {
	}

	private Rights mFullRights = null;

	public License(String key, Context context) {
	}

	// No licence server stands behind this stand-in: the licence fetched is always empty.
	public String fetch() throws Exception {
		return "";
	}

	// An empty licence carries no rights.
	public void digest(String licence) throws Exception {
		mFullRights = null;
	}

	public Rights getFullRights() {
		return mFullRights;
	}
}
