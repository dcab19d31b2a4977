package com.normevio.build.util;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * abstraction of the shell environment that the build is running in
 *
 */
public abstract class Shell
{
    private final String _name;
    private final File _exe;

    protected Shell(String name, File exe)
    {
        _name = name;
        _exe = exe;
    }

    /**
     * detect the shell from shell environment variables
     *
     * @return the shell
     */
    public static Shell fromEnvironment()
    {
        Map<String, String> env = System.getenv();

        if (Util.isWindows())
        {
            String envShell = env.get("COMSPEC");

            // fall back to the mixed-case variable name
            envShell = (envShell == null) ? env.get("ComSpec") : envShell;

            if (envShell == null)
            {
                throw new Error("coudn't get path to cmd, check if ComSpec and COMSPEC are both undefined");
            }

            return new CmdShell(envShell);
        }
        else
        {
            // Any non-Windows system is treated as bash, whatever SHELL actually names.
            String envShell = env.get("SHELL");

            if (envShell == null)
            {
                throw new Error("No SHELL variable defined. Please run from a valid shell. Aborting");
            }

            return new BashShell(envShell);
        }
    }

    protected File getExePath()
    {
        return _exe;
    }

    /**
     * call a function in the OS shell
     *
     * @param sourceFile the file where the function is defined
     * @param functionName the name of the function
     * @return the command line required to call the function in the appropriate shell
     */
    public abstract List<String> callFunction(File sourceFile, String functionName);

    /**
     * execute a one-line OS shell command
     *
     * @param pb the {@link ProcessBuilder} to start the new process
     * @param command the command string to execute
     */
    public abstract Process executeShellCommand(ProcessBuilder pb, String command)
        throws IOException;

    /**
     * A hook that subclasses can override to customize every ProcessBuilder made through the
     * shell.
     */
    public ProcessBuilder makeProcessBuilder()
    {
        return new ProcessBuilder();
    }

    public ProcessBuilder makeProcessBuilder(List<String> cmdLine)
    {
        ProcessBuilder pb = makeProcessBuilder();
        pb.command(cmdLine);
        return pb;
    }
}
