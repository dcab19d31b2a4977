/*
 * Checks that a second SystemGlobalLock built with 300L cannot acquire while the first holds the
 * lock. It must wait at least 300 ms before failing, and it succeeds after release.
 */
package com.normevio.build.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SystemGlobalLockTest {
    @Test
    void secondHolderWaitsUntilTimeoutAndIsRefusedUntilRelease()
    {
        SystemGlobalLock first = new SystemGlobalLock();
        SystemGlobalLock second = new SystemGlobalLock(300L);
        assertTrue(first.acquire());
        try
        {
            long start = System.currentTimeMillis();
            assertFalse(second.acquire());
            assertTrue(System.currentTimeMillis() - start >= 300L);
        }
        finally
        {
            // Released in finally so that a failed assertion does not leave the lock held.
            assertTrue(first.release());
        }
        assertTrue(second.acquire());
        second.release();
    }
}
