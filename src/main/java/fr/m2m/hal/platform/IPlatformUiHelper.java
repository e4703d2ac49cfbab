package fr.m2m.hal.platform;

/**
 * Lets the host's user interface follow a platform creation: each entry is paired with a leave.
 */
public interface IPlatformUiHelper {
    /**
     * leaveCreation is to be called with the same platform as its entryCreation.
     */
    void entryCreation(EnumPlatform platform);

    void leaveCreation(EnumPlatform platform);
}
