package fr.m2m.hal.settings.data.interfaces.base;

/**
 * One shot of a phased-array salvo.
 */
public interface ITimeslot extends ITimeslotBase {
    ITCGCurve getTCGCurve();
}
