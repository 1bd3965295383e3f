/*
 * Compile-time constant flags, both off; code that reads them gets the value inlined at build
 * time.
 */
package com.lormevio.accounting.tinker.app;

public class AppConfig {
    public static final boolean isDebug = false;
    public static final boolean thirdPartyHidden = false;
}
