/*
 * Checks that CmdShell turns a definitions file and a label into a command line of the absolute
 * shell path, "/c" and a generated wrapper batch file, and checks the wrapper's exact content.
 */
package com.normevio.build.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class CmdShellTest {
    @Test
    void callFunctionRunsWrapperThatCallsLabelInDefFile() throws Exception
    {
        File defFile = new File("project.dfb.bat");
        List<String> cmdLine = new CmdShell("cmd.exe").callFunction(defFile, "proj_show");
        // The shell is expected in absolute form even though only a relative name was passed.
        assertEquals(new File("cmd.exe").getAbsolutePath(), cmdLine.get(0));
        assertEquals("/c", cmdLine.get(1));
        File wrapper = new File(cmdLine.get(2));
        try
        {
            // The wrapper lines are joined with CRLF, and the last line is "exit /b".
            assertEquals("@echo off\r\nsetlocal EnableDelayedExpansion\r\ncall :proj_show\r\n:proj_show\r\n"
                + defFile.getAbsolutePath() + "\r\nexit /b", new String(Files.readAllBytes(wrapper.toPath()), "UTF-8"));
        }
        finally
        {
            // The wrapper is deleted in finally, so it is removed even when the content assertion
            // fails.
            wrapper.delete();
        }
    }
}
