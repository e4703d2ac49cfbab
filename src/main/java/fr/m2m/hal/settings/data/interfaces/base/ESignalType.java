package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Kind of signal a salvo records.
 */
public enum ESignalType {
    HF,
    ENVELOPE,
    RECTIFIED
}
