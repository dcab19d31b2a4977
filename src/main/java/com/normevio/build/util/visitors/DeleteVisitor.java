/*
 * Deletes the tree handed to Files.walkFileTree, each file as it is visited and each directory
 * afterwards.
 */
package com.normevio.build.util.visitors;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * deletes every file and directory of the tree it walks
 *
 */
public class DeleteVisitor extends SimpleFileVisitor<Path>
{
    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
    {
        Files.delete(file);
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException
    {
        // Runs only after every entry of dir has been visited and deleted, so the directory is
        // empty when it is deleted here.
        Files.delete(dir);
        return FileVisitResult.CONTINUE;
    }
}
