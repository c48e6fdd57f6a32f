// Stand-in for AndroidPIT's licence error codes (the real library is not served); the licence stand-ins always refuse.
package de.androidpit.licensing;

public enum AndroidPitLicenseCheckError {
	ERROR_COMMUNICATING_WITH_APPCENTER,
	ERROR_NOT_AUTHENTICATED
}
