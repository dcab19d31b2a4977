package com.normevio.build.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

public class CmdShell extends Shell
{
    CmdShell(String path)
    {
        super("cmd", new File(path));
    }

    /*
     * (non-Javadoc)
     * @see com.normevio.build.util.Shell#callFunction(java.io.File, java.lang.String)
     */
    @Override
    public List<String> callFunction(File sourceFile, String functionName)
    {
        // The result stays null when the wrapper file cannot be written, so callers must handle a
        // null command line.
        List<String> retval = null;

        try
        {
            // call the function through a temporary bat wrapper
            //
            File callWrapperBat = createCallWrapper(sourceFile, functionName);
            String[] cmdLine = { getExePath().getAbsolutePath(), "/c", callWrapperBat.getAbsolutePath() };
            retval = Arrays.asList(cmdLine);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return retval;
    }

    /*
     * (non-Javadoc)
     * @see com.normevio.build.util.Shell#executeShellCommand(java.lang.ProcessBuilder, java.lang.String)
     */
    @Override
    public Process executeShellCommand(ProcessBuilder pb, String cmd)
        throws IOException
    {
        String[] cmdLine = { getExePath().getAbsolutePath(), "/c", cmd };
        pb.command(cmdLine);
        return pb.start();
    }

    /*
     * create a wrapper bat file to call the function in another bat file.
     */
    private static File createCallWrapper(File projectDefFile, String functionName)
        throws IOException
    {
        // The wrapper calls the label, then falls through into that label and runs the given file
        // in place of the function body, then exits with /b so the calling cmd keeps running.
        String scriptFmt = //
        "@echo off\r\n"//
            + "setlocal EnableDelayedExpansion\r\n"//
            + "call :%s\r\n" //
            + ":%s\r\n"//
            + "%s\r\n"//
            + "exit /b";
        // The caller runs the wrapper after this returns, so it is deleted when this JVM exits.
        File f = File.createTempFile("dfi_wrapper", ".bat");
        f.deleteOnExit();

        Writer w = new PrintWriter(f);
        String content = String.format(scriptFmt, functionName, functionName, projectDefFile.getAbsolutePath());
        w.write(content);
        w.close();

        // The generated script is echoed to stdout each time a wrapper is created.
        System.out.println(content);

        return f;
    }
}
