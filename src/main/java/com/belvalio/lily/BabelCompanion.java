/*
 * Reports the default locale's country and language codes to callers in this package.
 */
package com.belvalio.lily;

public final class BabelCompanion {
	static String getCurrentLocaleCountry() {
		return java.util.Locale.getDefault().getCountry();
	}
	static String getCurrentLocaleLanguage() {
		return java.util.Locale.getDefault().getLanguage();
	}
}
