// Stand-in for the licensing library's AESObfuscator (the real library is not served); the licence stand-ins always refuse.
package com.android.vending.licensing;

public class AESObfuscator implements Obfuscator {

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
