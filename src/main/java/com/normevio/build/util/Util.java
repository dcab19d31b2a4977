package com.normevio.build.util;

import com.normevio.build.common.DfBuildError;
import com.normevio.build.common.JvmProp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers; message keys are looked up in the com.normevio.build.messages bundle.
 */
public class Util
{
    private static final String MESSAGES_BUNDLE = "com.normevio.build.messages";
    private static final Logger _log = Logger.getLogger(Util.class.getName(), MESSAGES_BUNDLE);

    /**
     * writes a file through the given processor
     */
    public interface WriterProcessor
    {
        void process(Writer writer) throws IOException;
    }

    /**
     * the directory src files are taken relative to: the working directory
     */
    public static File getBaseDir()
    {
        return new File(JvmProp.USER_DIR.getValue());
    }

    public static String getRelativeToBaseDir(File file)
    {
        // normalize drops "." and ".." parts. With base /w, "src/A.java" gives "src/A.java" and
        // /x/B.java gives "../x/B.java".
        return getBaseDir().toPath().relativize(file.getAbsoluteFile().toPath().normalize()).toString();
    }

    public static boolean isWindows()
    {
        // A prefix match, so "Windows 10" and "Windows Server 2019" both count.
        return JvmProp.OS_NAME.getValue().startsWith("Windows");
    }

    public static boolean isOsx()
    {
        return JvmProp.OS_NAME.getValue().startsWith("Mac OS X");
    }

    /**
     * null-safe toString: null gives ""
     */
    public static String valueOf(Object o)
    {
        return (o == null) ? "" : o.toString();
    }

    /**
     * the message of the given key in the messages bundle, formatted with the args
     */
    public static String format(String key, Object... args)
    {
        // MessageFormat treats a single quote as an escape, so a literal apostrophe in a bundle
        // text must be written ''. A missing key throws MissingResourceException.
        return MessageFormat.format(ResourceBundle.getBundle(MESSAGES_BUNDLE).getString(key), args);
    }

    public static void error(String msg, Throwable e)
    {
        _log.log(Level.SEVERE, msg, e);
    }

    /**
     * throws the message of the given key as a {@link DfBuildError}, which passes the
     * catch(Exception) blocks
     */
    public static void fatal(String key, Object... args)
    {
        // Never returns normally.
        throw new DfBuildError(format(key, args));
    }

    public static void wrappedWrite(File file, WriterProcessor processor)
    {
        // FileWriter truncates an existing file and uses the platform default charset. The writer
        // is closed even when the processor throws.
        try (Writer writer = new FileWriter(file))
        {
            processor.process(writer);
        }
        catch (IOException e)
        {
            // Only the IOException's text is kept in the message; it is not chained as the cause.
            throw new DfBuildError("could not write '" + file + "': " + e);
        }
    }
}
