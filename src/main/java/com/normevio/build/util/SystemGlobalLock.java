/*
 * Gives mutual exclusion across processes on one host by binding a TCP server socket to a fixed
 * port, 6034 by default. Only one socket can hold the port at a time, so holding the bound socket
 * means holding the lock. acquire retries every 100 ms until its timeout, and release closes the
 * socket to free the port. Both are synchronized per instance, and the field is volatile so
 * isAcquired sees the current state without locking.
 */
package com.normevio.build.util;

import java.io.IOException;
import java.net.ServerSocket;

public class SystemGlobalLock
{
    private static final int ACQUIRE_SLEEPTIME_MILLIS = 100;

    public final int TCP_LOCKPORT;
    public final long _defaultTimeoutMillis;
    public long _acquireTimeMillis;
    public volatile ServerSocket _lockSocket;

    public SystemGlobalLock()
    {
        // Defaults are a 10 000 ms timeout and port 6034.
        this(10000L, 6034);
    }

    public SystemGlobalLock(long timeoutMillis)
    {
        this(timeoutMillis, 6034);
    }

    public SystemGlobalLock(long defaultTimeoutMillis, int port)
    {
        this._defaultTimeoutMillis = defaultTimeoutMillis;
        TCP_LOCKPORT = port;
    }

    public boolean acquire()
    {
        return acquire(_defaultTimeoutMillis);
    }

    public synchronized boolean acquire(long timeOutMs)
    {
        long startTimeMillis = System.currentTimeMillis();
        Exception lastException = null;

        // The deadline is fixed at entry, so a zero or negative timeout makes no attempt.
        while (System.currentTimeMillis() < (startTimeMillis + timeOutMs))
        {
            try
            {
                if (_lockSocket == null)
                {
                    // Binding fails while another holder has the port; the exception is caught and
                    // the loop sleeps and retries.
                    _lockSocket = new ServerSocket(TCP_LOCKPORT);
                    _acquireTimeMillis = System.currentTimeMillis();
                    break;
                }
            }
            catch (Exception e)
            {
                // lastException keeps only the most recent failure, for the report after the
                // timeout.
                _lockSocket = null;
                lastException = e;
            }
            try
            {
                if (_lockSocket == null)
                {
                    Thread.sleep(ACQUIRE_SLEEPTIME_MILLIS);
                }
            }
            catch (Exception e)
            {
            }
        }

        // After the timeout, the failure and the last bind exception are printed to stderr.
        if (_lockSocket == null)
        {
            System.err.println("did not acquire socket");
            if (lastException != null)
            {
                lastException.printStackTrace();
            }
        }
        
        return _lockSocket != null;
    }

    public boolean isAcquired()
    {
        return _lockSocket != null;
    }

    /**
     * Closing the socket frees the port for other processes; the field is cleared in finally and
     * true is returned even if close threw.
     */
    public synchronized boolean release()
    {
        if (_lockSocket == null)
        {
            return true;
        }

        try
        {
            _lockSocket.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            _lockSocket = null;
            return true;
        }
    }

}
