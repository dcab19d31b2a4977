package com.normevio.build.util;

import com.normevio.build.common.DfBuildError;

import java.io.File;

/**
 * contains methods for simple file system functions based on the legacy {@link java.io.File}
 * class
 *
 */
public class LegacyIoFsUtils
{

    public static File mkdir(File basePath, String dirPath)
    {
        return mkdir(new File(basePath, dirPath));
    }

    public static File mkdir(File dir)
    {
        // The result of mkdirs is ignored, because an existing directory is also acceptable; the
        // check below decides success.
        dir.mkdirs();
        // The directory must be writable and executable (so it can be entered), otherwise
        // DfBuildError is thrown.
        boolean canWriteAndChdir = dir.canWrite() && dir.canExecute();
        if (!canWriteAndChdir)
        {
            throw new DfBuildError("could not create accesible directory '" + dir + "'");
        }
        return dir;
    }
}
