// Stand-in for the licensing library's Obfuscator type (the real library is not served); the licence stand-ins always refuse.
package com.android.vending.licensing;

public interface Obfuscator {
}
