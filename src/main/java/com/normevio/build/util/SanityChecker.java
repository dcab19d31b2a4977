/*
 * Checks that the running JVM spec version and operating system appear in fixed supported lists,
 * and optionally that an output directory can be written. Every failure goes through
 * handleUnsupported, which logs it and then throws an Error unless the no-sanity flag is set, in
 * which case the check returns false and the run continues. validate combines the results, and
 * main prints the JVM properties before running it.
 */
package com.normevio.build.util;

import com.normevio.build.common.JvmProp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SanityChecker
{
    public static final Logger _log = Logger.getLogger(SanityChecker.class.getName(), "com.normevio.build.messages");

    /**
     * Boolean.valueOf yields true only for "true" in any case, so an unset or other value keeps
     * the checks fatal.
     */
    private static final String NOSANITY_VAR = "DFI_NOSANITY";
    private static final String NOSANITY_HOWTO_MSG = " To disable all sanity checks, set and export the variable DFI_NOSANITY=true";
    private static final String NOSANITY_ENABLED_MSG = " This might be fatal, but continuing because DFI_NOSANITY=true";
    private final boolean _noSanity;

    /**
     * An entry matches when its name is a case-insensitive substring of os.name and os.version
     * starts with its prefix, e.g. "Linux" with "4.15.0" matches LINUX_4.
     */
    enum SupportedOperatingSystem
    {
        MAC_OSX_YOSEMITE("Mac OS X", "10.10."), //
        WINDOWS_SERVER_2013_R2("Windows Server 2012 R2", "6.3"), //
        WINDOWS_SERVER_2008_R2("Windows Server 2008 R2", "6.1"), //
        WINDOWS_6_GENERIC("Windows", "6."), //
        LINUX_4("Linux", "4."), //
        LINUX_3("Linux", "3."), //
        LINUX_2("Linux", "2."), //
        ;

        private String _name;
        private String _versionPrefix;

        SupportedOperatingSystem(String name, String versionPrefix)
        {
            _name = name;
            _versionPrefix = versionPrefix;
        }
    }

    /**
     * Spec strings compared against java.specification.version, exactly or with "1." put in front.
     */
    enum SupportedJvmSpec
    {
        JVM_1_7("1.7"), //
        JVM_1_8("1.8"), //
        JVM_1_9("1.9"), //
        ;

        private final String _spec;

        private SupportedJvmSpec(String spec)
        {
            _spec = spec;
        }

        public String getSpecString()
        {
            return _spec;
        }
    }

    public SanityChecker()
    {
        this(Boolean.valueOf(System.getenv(NOSANITY_VAR)));
    }

    public SanityChecker(boolean noSanity)
    {
        _noSanity = noSanity;
    }

    /**
     * The key is a resource bundle key with its args; with the flag set the failure is only
     * logged, so the caller returns false.
     */
    void handleUnsupported(String key, String... args)
    {
        _log.log(Level.SEVERE, key, (Object[]) args);
        if (_noSanity)
        {
            _log.log(Level.SEVERE, NOSANITY_ENABLED_MSG);
        }
        else
        {
            _log.log(Level.SEVERE, NOSANITY_HOWTO_MSG);
            // An Error is thrown, not an Exception, so it is not caught by catch (Exception)
            // blocks such as the one in isDirectoryWritable.
            throw new Error(Util.format(key, (Object[]) args));
        }
    }

    boolean validateJvmSpec()
    {
        String jvmSpecString = JvmProp.JAVA_SPEC_VERSION.getValue();

        for (SupportedJvmSpec spec : SupportedJvmSpec.values())
        {
            // Java 9 and later report "9" for "1.9"; otherwise an exact match, so a spec such as "11"
            // or "1.8.0" is not accepted.
            if (spec.getSpecString().equals(jvmSpecString) || spec.getSpecString().equals("1." + jvmSpecString))
            {
                return true;
            }
        }

        // Reached only when no entry matched; this line runs only in no-sanity mode, otherwise the
        // call above throws.
        handleUnsupported("jvm.notsupported", jvmSpecString);

        return false;
    }

    boolean validateOperatingSystem()
    {
        HashSet<SupportedOperatingSystem> supported = new HashSet<>();
        String osName = JvmProp.OS_NAME.getValue();
        String osVersion = JvmProp.OS_VERSION.getValue();

        for (SupportedOperatingSystem spec : SupportedOperatingSystem.values())
        {
            // E.g. "Mac OS X" with version "10.10.5" passes, but "10.11" matches no prefix.
            if (osName.toLowerCase().contains(spec._name.toLowerCase()) && osVersion.startsWith(spec._versionPrefix))
            {
                return true;
            }
        }

        handleUnsupported("os.notsupported", osName, osVersion);

        return false;
    }

    /**
     * Passes when the JAVA_HOME variable names a directory and the java.home property path
     * contains that path, e.g. /usr/lib/jvm/x/jre with JAVA_HOME /usr/lib/jvm/x.
     */
    boolean checkJavaHome()
    {
        File javaHomeProp = new File(System.getProperty(JvmProp.JAVA_HOME.getKey()));
        File javaHomeEnv = new File(System.getenv("JAVA_HOME"));
        String javaHomePropPath = javaHomeProp.getAbsolutePath();
        String javaHomeEnvPath = javaHomeEnv.getAbsolutePath();
        if (!javaHomeEnv.isDirectory())
        {
            handleUnsupported("javahome.notdir", javaHomeEnv.getAbsolutePath());
            return false;
        }
        else
        {
            boolean matches = javaHomePropPath.contains(javaHomeEnvPath);
            if (!matches)
            {
                handleUnsupported("javahome.mismatch", javaHomePropPath, javaHomeEnvPath);

                return false;
            }

            return true;
        }
    }

    /**
     * Creates the directory if needed and writes one byte to test.dfi in it; the finally block
     * closes and deletes the file, so an existing test.dfi there is overwritten and removed.
     */
    boolean isDirectoryWritable(String directoryPath)
    {
        FileOutputStream fos = null;
        File touchFile = null;

        try
        {
            File dir = new File(directoryPath);
            dir.mkdirs();
            touchFile = new File(dir, "test.dfi");
            fos = new FileOutputStream(touchFile);
            fos.write(".".getBytes());
            return true;
        }
        catch (Exception e)
        {
            handleUnsupported("dir.touchfile.create", directoryPath, touchFile.getAbsolutePath());
            return false;
        }
        finally
        {
            // Errors while closing or deleting are ignored so that they do not change the result.
            try
            {
                if (fos != null)
                {
                    fos.close();
                }

                if (touchFile != null)
                {
                    touchFile.delete();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    @SuppressWarnings("unused")
    private boolean checkForExtDirExecution()
    {
        return true;
    }

    @SuppressWarnings("unused")
    private boolean checkForMultipleCopies()
    {
        return true;
    }

    /**
     * Uses &= rather than &&, so every check runs and logs even after an earlier one fails; the
     * directory check is skipped for a null or empty path.
     */
    public boolean validate(String outputDir)
    {
        boolean status = validateJvmSpec();
        status &= validateOperatingSystem();
        if (outputDir != null && outputDir.length() > 0)
        {
            status &= isDirectoryWritable(outputDir);
        }
        return status;
    }

    /**
     * The optional first argument is the output directory; the success line is printed only when
     * every check passed.
     */
    public static void main(String[] args)
    {
        for (JvmProp prop : JvmProp.values())
        {
            System.out.println(prop.getKey() + " => " + prop.getValue());
        }
        SanityChecker sanityChecker = new SanityChecker();
        String outputDir = args.length > 0 ? args[0] : null;
        if (sanityChecker.validate(outputDir))
        {
            System.out.println("All checks pass!");
        }
    }
}
