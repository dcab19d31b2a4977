package com.normevio.build.util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

class BashShell extends Shell
{
    protected BashShell(String path)
    {
        // The shell name is always "bash", whatever executable the path points to.
        super("bash", new File(path));
    }

    /*
     * (non-Javadoc)
     * @see com.normevio.build.util.Shell#callFunction(java.io.File, java.lang.String)
     */
    @Override
    public List<String> callFunction(File sourceFile, String functionName)
    {
        // The source file path is inserted without quoting, so a path containing spaces or shell
        // characters changes the meaning of the command.
        String bashCommand = String.format("source %s; %s", sourceFile.getAbsolutePath(), functionName);
        String[] cmdLine = new String[]{getExePath().getAbsolutePath(), "-c", bashCommand};
        return Arrays.asList(cmdLine);
    }

    /*
     * (non-Javadoc)
     * @see com.normevio.build.util.Shell#executeShellCommand(java.lang.ProcessBuilder, java.lang.String)
     */
    @Override
    public Process executeShellCommand(ProcessBuilder pb, String cmd)
        throws IOException
    {
        String[] cmdLine = {getExePath().getAbsolutePath(), "-c", cmd};
        pb.command(cmdLine);
        return pb.start();
    }
}
