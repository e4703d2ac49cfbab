/*
 * Operations on recorded data files: opening one for frame access, merging recordings into a
 * destination file, and generating new files from frame numbers.
 */
package fr.m2m.hal;

import fr.m2m.hal.access.IFrameAccess;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Services over recorded acquisition data.
 */
public interface IPlatformFrameServices {
    IFrameAccess openDataFile(File dataFile) throws IOException;

    IHAL.IMergeResult mergeDataFiles(File dstDataFile, Iterable<IHAL.IMergeInput> mergeInput) throws IOException;

    boolean generateNewDataFiles(File dataFile, Set<Integer> frameList) throws IOException;
}
