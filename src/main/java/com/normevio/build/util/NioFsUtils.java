/*
 * Builds java.nio path operations on top of the java.io helpers: directory creation, copying URI
 * lists into a target directory while keeping their relative layout, and recursive move or delete
 * through file-tree visitors. A failed copy is logged and that file is left out of the result. A
 * failed move or delete is raised as DfBuildError.
 */
package com.normevio.build.util;

import com.normevio.build.common.DfBuildError;
import com.normevio.build.util.visitors.DeleteVisitor;
import com.normevio.build.util.visitors.MoveVisitor;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NioFsUtils extends FsUtils
{
    /**
     * The logger is bound to a resource bundle, so message strings such as "fsutil.copy.info" are
     * bundle keys.
     */
    private static final Logger _logger = Logger.getLogger(NioFsUtils.class.getName(), "com.normevio.build.messages");

    public static Path mkdir(Path basePath, String dir)
    {
        return LegacyIoFsUtils.mkdir(basePath.toFile(), dir).toPath();
    }

    public static Path mkdir(Path path)
    {
        return LegacyIoFsUtils.mkdir(path.toFile()).toPath();
    }

    @Override
    public List<URI> relocateCp(Iterable<URI> sourceUris, Path targetDir)
    {
        // With no base path, each source keeps its whole path below the root, e.g. /a/b/x.jar
        // copied into /t lands at /t/a/b/x.jar.
        return relativeCp(sourceUris, targetDir, null);
    }

    @Override
    public List<URI> relativeCp(Iterable<URI> sourceUris, Path targetDir, Path sourceRelativePath)
    {
        List<URI> toUris = new ArrayList<>();

        for (URI srcUri : sourceUris)
        {
            Path srcPath = Paths.get(srcUri).toAbsolutePath();
            Path relativeSrcPath;

            // A source under the base path keeps only the part below it, e.g. base /a, source
            // /a/b/x.jar, target /t gives /t/b/x.jar.
            if ((sourceRelativePath != null) && srcPath.startsWith(sourceRelativePath))
            {
                relativeSrcPath = sourceRelativePath.relativize(srcPath);
            }
            else
            {
                // Sources outside the base path fall back to their path from the filesystem root.
                relativeSrcPath = srcPath.getRoot().relativize(srcPath);
            }
            Path toPath = targetDir.resolve(relativeSrcPath).toAbsolutePath();
            // Files.copy does not create parent directories, so the parent is made first; an
            // unwritable parent throws DfBuildError and ends the whole loop.
            LegacyIoFsUtils.mkdir(toPath.getParent().toFile());

            try
            {
                _logger.log(Level.FINE, "fsutil.copy.info", new Object[] {srcPath, toPath});
                // REPLACE_EXISTING overwrites a file already at the target instead of failing.
                Files.copy(srcPath, toPath, StandardCopyOption.REPLACE_EXISTING);
                toUris.add(toPath.toUri());
            }
            catch (IOException e)
            {
                // The failed file is skipped and the loop goes on, so the returned list can be
                // shorter than the input.
                _logger.log(Level.SEVERE, "fsutil.copy.error", e);
            }
        }
        return toUris;
    }

    @Override
    public List<File> recursiveMove(File srcDir, File destDir)
    {
        List<Path> retval = new ArrayList<>();
        // nothing to move if the source already sits directly in the destination
        //
        if (srcDir.getParentFile().equals(destDir))
        {
            return Collections.emptyList();
        }

        // retval is handed to the visitor, and whatever it adds during the walk becomes the
        // result.
        FileVisitor<Path> rmv = new MoveVisitor(srcDir.toPath(), destDir.toPath(), retval);

        try
        {
            Files.walkFileTree(srcDir.toPath(), rmv);
        }
        catch (IOException ioe)
        {
            // An IOException that escapes the walk stops it and becomes a DfBuildError.
            throw new DfBuildError("could not move '" + srcDir + "' to '" + destDir + "': " + ioe);
        }

        return toLegacyList(retval);
    }

    @Override
    public void recursiveDelete(File dir)
    {
        FileVisitor<Path> deleteVisitor = new DeleteVisitor();

        try
        {
            // The walk is driven by DeleteVisitor; any IOException reaching here is rethrown as
            // DfBuildError.
            Files.walkFileTree(dir.toPath(), deleteVisitor);
        }
        catch (IOException e)
        {
            throw new DfBuildError("could not delete '" + dir + "': " + e);
        }
    }

    /**
     * Converts each Path to a File, keeping the input order.
     */
    public static List<File> toLegacyList(Iterable<Path> pathList)
    {
        List<File> retval = new ArrayList<>();

        for (Path p : pathList)
        {
            retval.add(p.toFile());
        }

        return retval;
    }

}
