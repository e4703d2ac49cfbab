package fr.m2m.hal;

import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.PlatformPanther;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * The hal/ folder the build lays out, as the tests' halRoot.
 */
public final class TestHal {
    private TestHal() {
    }

    /**
     * An emulated 64x128 platform, as the builder creates it.
     */
    public static PlatformPanther emulatedPlatform(Path tmp) {
        // The cast expects the builder to return a PlatformPanther for PANTHER_EMU. No UI helper
        // is given.
        return (PlatformPanther) new CaptureHALPlatformDesktopBuilder().createPlatform(halRoot(), tmp.toFile(), tmp.toFile(), EnumPlatform.PANTHER_EMU,
                EnumMuxUS.MUX_64x128, Optional.empty());
    }

    public static File halRoot() {
        // The hal.root system property must be set, since new File(null) throws
        // NullPointerException.
        return new File(System.getProperty("hal.root"));
    }

    /**
     * A copy of the hal/ folder, for a test that writes into its halRoot.
     */
    public static File copyOfHalRoot(Path dir) throws IOException {
        Path source = halRoot().toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            // Files.walk gives each directory before its contents, so directories exist before
            // their files are copied. The first path is the source itself, which maps to dir.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Resolved from a string, so source and dir can lie on different file systems.
                Path target = dir.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    // Fails if the target already exists, so dir must not already hold these
                    // files.
                    Files.copy(path, target);
                }
            }
        }
        return dir.toFile();
    }
}
