package fr.m2m.hal.platform;

/**
 * Which platform to create: the real modules, their emulation, or the first that connects.
 */
public enum EnumPlatform {
    AUTO,
    PANTHER,
    PANTHER_EMU
}
