/*
 * Wraps a started process so that its stdout and stderr no longer show the "Picked up
 * JAVA_TOOL_OPTIONS" notice the JVM prints when that variable is set. On OS X the search term also
 * includes the objc JavaLaunchHelper duplicate-class warning, which embeds the child's pid and
 * JAVA_HOME. Both output streams are filtered through ReplacingInputStream with an empty
 * replacement. Stdin, waiting, exit value and destroy all go straight to the wrapped process.
 */
package com.normevio.build.instrumentation;

import com.normevio.build.adaptors.ProcessAdaptor;
import com.normevio.build.common.Constants;
import com.normevio.build.common.JvmProp;
import com.normevio.build.util.ReplacingInputStream;
import com.normevio.build.util.Util;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * a wrapper for {@link Process} which scrubs certain output, esp the JAVA_TOOL_OPTIONS notice
 *
 */
class ScrubbedProcess
    extends Process
{
    /**
     * The wrapped process; lifecycle calls and stdin are delegated to it unchanged.
     */
    protected final Process _parent;
    /**
     * Filtered stdout, built once in the constructor, so every getInputStream call returns the
     * same stream.
     */
    protected final InputStream _is;
    protected final InputStream _es;

   /* (non-Javadoc)
     * @see java.lang.Process#destroy()
     */
    @Override
    public void destroy() {
        _parent.destroy();
    }

    /* (non-Javadoc)
     * @see java.lang.Process#exitValue()
     */
    @Override
    public int exitValue() {
        return _parent.exitValue();
    }

    /* (non-Javadoc)
     * @see java.lang.Process#getErrorStream()
     */
    @Override
    public InputStream getErrorStream() {
        return _es;
    }

    /* (non-Javadoc)
     * @see java.lang.Process#getInputStream()
     */
    @Override
    public InputStream getInputStream() {
        return _is;
    }

    /* (non-Javadoc)
     * @see java.lang.Process#getOutputStream()
     */
    @Override
    public OutputStream getOutputStream() {
        return _parent.getOutputStream();
    }

    /* (non-Javadoc)
     * @see java.lang.Process#waitFor()
     */
    @Override
    public int waitFor()
    throws InterruptedException
    {
        return _parent.waitFor();
    }

    public ScrubbedProcess(Process parent)
    {
        _parent = parent;
        // On OS X the term becomes the notice, the line separator and the warning, so it matches
        // only when both lines appear together in that order.
        String javaToolsNotice = String.format("Picked up JAVA_TOOL_OPTIONS: %s", Constants.JAVA_TOOL_OPTIONS_VALUE);
        if (Util.isOsx())
        {
            String libWarningFmt = "objc[%d]: Class JavaLaunchHelper is implemented in both %s/bin/java and %s/lib/libinstrument.dylib. One of the two will be used. Which one is undefined.";

            try {
                // The pid is needed because the warning text contains it, e.g. "objc[1234]: ...".
                Integer pid = new ProcessAdaptor(parent).getUnixProcessId();
                String libWarning = String.format(libWarningFmt, pid, JvmProp.JAVA_HOME.getValue(), JvmProp.JAVA_HOME.getValue());
                
                javaToolsNotice = javaToolsNotice + Constants.lineSeparator + libWarning;
            }
            catch (Exception e)
            {
                // If the pid lookup fails for any reason, the error is printed and logged and the
                // term stays the notice alone.
                String errMsg = Util.format("scrubbedprocess.nopid");
                System.err.println(errMsg);
                Util.error(errMsg, e);
            }
        }

        // The bytes come from the platform default charset; the empty replacement removes every
        // occurrence, not just the first.
        _is = new ReplacingInputStream(_parent.getInputStream(), javaToolsNotice.getBytes(), new byte[0]);
        _es = new ReplacingInputStream(_parent.getErrorStream(), javaToolsNotice.getBytes(), new byte[0]);
    }
}
