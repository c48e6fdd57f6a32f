// Stand-in for AndroidPIT's licence checker callback (the real library is not served); the licence stand-ins always refuse.
package de.androidpit.licensing;

public interface IAndroidPitLicenseCheckerCallback {

	public void allow();

	public void dontAllow();

	public void applicationError(AndroidPitLicenseCheckError errorCode);
}
