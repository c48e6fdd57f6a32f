// Stand-in for AndroidPIT's licence checker (the real library and its server are not to be had): it always refuses.
package de.androidpit.licensing;

import android.content.Context;

import com.android.vending.licensing.Policy;

public class AndroidPitLicenseChecker {

	public AndroidPitLicenseChecker(Context context, String packageName, String publicKey, Policy policy, String marketPublicKey) {
	}

	// No licence server stands behind this stand-in: the answer is always "not licensed".
	public void checkAccess(IAndroidPitLicenseCheckerCallback callback) {
		callback.dontAllow();
	}
}
