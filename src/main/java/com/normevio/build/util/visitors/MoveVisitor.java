package com.normevio.build.util.visitors;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

/**
 * moves the tree below src to destDir/&lt;name of src&gt;, merging into what is there; each moved
 * file is added to the moved list and each emptied source directory is removed
 *
 */
public class MoveVisitor extends SimpleFileVisitor<Path>
{
    private final Path _src;
    private final Path _target;
    private final List<Path> _moved;

    public MoveVisitor(Path src, Path destDir, List<Path> moved)
    {
        _src = src;
        // With src /a/lib and destDir /b, the target is /b/lib, and /a/lib/x/y.jar moves to
        // /b/lib/x/y.jar.
        _target = destDir.resolve(src.getFileName());
        _moved = moved;
    }

    private Path targetOf(Path p)
    {
        return _target.resolve(_src.relativize(p));
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
    {
        // createDirectories accepts an existing directory, which is what allows merging into a
        // tree that is already there.
        Files.createDirectories(targetOf(dir));
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
    {
        Path to = targetOf(file);
        // An existing file at the target is replaced; a non-empty directory there makes the move
        // throw instead.
        Files.move(file, to, StandardCopyOption.REPLACE_EXISTING);
        _moved.add(to);
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException
    {
        // Runs after every entry has moved out, so dir is empty. The root src itself is removed as
        // well.
        Files.delete(dir);
        return FileVisitResult.CONTINUE;
    }
}
