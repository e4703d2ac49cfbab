/*
 * Declares what the TFM firmware's tools compute on top of the shared platform tools: the pixel
 * grid of a TFM area from its height and width with a resolution factor or a step, the pixel count
 * of an image from a time-of-flight count, conversion and CSV export of a salvo's time-of-flight
 * tables, and the TFM digital gains.
 */
package fr.m2m.hal.fw.tools.tfm;

import fr.m2m.hal.fw.tools.IFwTools;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import java.io.File;
import java.nio.ByteBuffer;

/**
 * Tools of the TFM firmware: TFM areas and times of flight.
 */
public interface IFwTFMTools extends IFwTools {
    ITFMAreaProperties computeTFMAreaProperties(double height, double width, double resolutionFactor);

    ITFMAreaProperties computeTFMAreaOptimizedProperties(double height, double width, double step);

    int getCountOfPixelForImage(int countOfTof);

    ByteBuffer convertCivaTofToFWTof(ByteBuffer civaTof, int tofGridCountMax, int tofPerGridCountMax, ISalvoTFM salvo);

    void exportCivaTofToCSV(File csvFile, ByteBuffer civaTof, ISalvoTFM salvo);

    void exportFwTofToCSV(File csvFile, ByteBuffer fwTof, int tofGridCountMax, int tofPerGridCountMax, ISalvoTFM salvo);

    ITFMDigitalGains computeTFMDigitalGains(double digitalGain1, double digitalGain2, boolean boostEnabled, boolean isPCI);
}
