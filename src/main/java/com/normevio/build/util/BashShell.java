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
        // The source file path is handed to bash as $1, not put into the command; $0 stays the shell.
        String bashCommand = String.format("source \"$1\"; %s", functionName);
        String[] cmdLine = new String[]{getExePath().getAbsolutePath(), "-c", bashCommand, getExePath().getAbsolutePath(), sourceFile.getAbsolutePath()};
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
