/*
 * Checks that BabelCompanion reports the country and language of the JVM default locale, using
 * Japan and restoring the earlier default in finally so that later tests keep their locale.
 */
package com.belvalio.lily;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class BabelCompanionTest {
    @Test
    public void theDefaultLocaleGivesCountryAndLanguage() {
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.JAPAN);
            assertEquals("JP", BabelCompanion.getCurrentLocaleCountry());
            assertEquals("ja", BabelCompanion.getCurrentLocaleLanguage());
        } finally {
            Locale.setDefault(before);
        }
    }
}
