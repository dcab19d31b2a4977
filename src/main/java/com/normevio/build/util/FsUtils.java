package com.normevio.build.util;

import java.io.File;
import java.io.FileFilter;
import java.net.URI;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * file system functions; {@link #get()} hands out the {@link NioFsUtils} implementation
 *
 */
public abstract class FsUtils
{
    /**
     * Created when the class loads; get() always returns this same instance.
     */
    private static final FsUtils _instance = new NioFsUtils();

    public static FsUtils get()
    {
        return _instance;
    }

    /**
     * the subdirectories of dir, sorted by name
     */
    public static File[] getDirectories(File dir)
    {
        return list(dir, new FileFilter()
        {
            @Override
            public boolean accept(File f)
            {
                return f.isDirectory();
            }
        });
    }

    /**
     * the entries of dir that are not directories, sorted by name
     */
    public static File[] getFiles(File dir)
    {
        return list(dir, new FileFilter()
        {
            @Override
            public boolean accept(File f)
            {
                // isDirectory follows symlinks, so a link to a directory is left out here and
                // listed by getDirectories instead.
                return !f.isDirectory();
            }
        });
    }

    private static File[] list(File dir, FileFilter filter)
    {
        // dir must be a readable directory. Otherwise listFiles returns null and the sort below
        // throws NullPointerException.
        File[] files = dir.listFiles(filter);
        // File ordering compares path names; it is case-sensitive on Unix and ignores case on
        // Windows.
        Arrays.sort(files);
        return files;
    }

    /**
     * copy each source under targetDir at its absolute path
     */
    public abstract List<URI> relocateCp(Iterable<URI> sourceUris, Path targetDir);

    /**
     * copy each source under targetDir at its path relative to sourceRelativePath
     */
    public abstract List<URI> relativeCp(Iterable<URI> sourceUris, Path targetDir, Path sourceRelativePath);

    /**
     * move srcDir into destDir under its own name
     */
    public abstract List<File> recursiveMove(File srcDir, File destDir);

    public abstract void recursiveDelete(File dir);
}
