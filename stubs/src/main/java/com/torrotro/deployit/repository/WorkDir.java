package com.torrotro.deployit.repository;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public class WorkDir {
    private final File dir;

    public WorkDir(File dir) {
        this.dir = dir;
    }

    public String getPath() {
        return dir.getPath();
    }

    /** Removes the folder and everything in it. */
    public void delete() {
        if (!dir.exists()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String toString() {
        return dir.getPath();
    }
}
