package fr.m2m.hal.fw.tools.tfm;

/**
 * The digital gains of a TFM salvo.
 */
public interface ITFMDigitalGains {
}
