/*
 * Temporarily overwrites java.specification.version to check that
 * SanityChecker(false).validateJvmSpec accepts "9" and throws an Error for "11".
 */
package com.normevio.build.util;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SanityCheckerTest {
    @Test
    void jvmSpecWithoutOnePrefixMatchesItsListedJvmAndOthersAreRefused()
    {
        String spec = System.getProperty("java.specification.version");
        try
        {
            System.setProperty("java.specification.version", "9");
            assertTrue(new SanityChecker(false).validateJvmSpec());
            System.setProperty("java.specification.version", "11");
            assertThrows(Error.class, () -> new SanityChecker(false).validateJvmSpec());
        }
        finally
        {
            // Restored in finally because system properties are shared by the whole JVM, including
            // any other tests run in it.
            System.setProperty("java.specification.version", spec);
        }
    }
}
