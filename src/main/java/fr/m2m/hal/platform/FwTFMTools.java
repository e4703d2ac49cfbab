/*
 * Converts a requested TFM image area, given by height and width plus either a resolution factor
 * or a pixel step, into a coarse grid of time-of-flight points per axis and the pixel count each
 * axis gets when 8 pixel intervals fill the gap between neighbouring points. The static INTERPOLE
 * flag switches between that mode and a mode with one point per pixel. computeTofXMax keeps the
 * area's aspect ratio by solving a quadratic. The limits come from the injected FwTFMProperties,
 * and computeTFMAreaPropertiesInternal packs the counts into TFMAreaProperties.
 */
package fr.m2m.hal.platform;

import fr.cea.impact.core.utils.SecondDegreResolver;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;
import fr.m2m.hal.fw.tools.tfm.ITFMAreaProperties;
import fr.m2m.hal.fw.tools.tfm.ITFMDigitalGains;
import fr.m2m.hal.platform.fw.generic.tfm.TFMAreaProperties;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.multi2000.deviceextend.PantherDevice;

import java.io.File;
import java.nio.ByteBuffer;

public class FwTFMTools implements IFwTFMTools
   {
      /**
       * Mutable and static, so changing it switches the mode for every instance at once.
       */
      public static boolean INTERPOLE = true;

      protected static final int REFERENCE_TOF_COUNT = 1024;

      private final FwTFMProperties fwTFMProperties;
      private final PantherDevice pantherDevice;
      /**
       * Created on the first getPlatformTools call and then reused.
       */
      private PlatformTools tools;

      public FwTFMTools(FwTFMProperties fwProperties, PantherDevice device)
         {
            this.pantherDevice = device;
            this.fwTFMProperties = fwProperties;
         }

      @Override
      public IPlatformTools getPlatformTools()
         {
            if (this.tools == null)
            {
               this.tools = new PlatformTools(this.pantherDevice);
            }
            return this.tools;
         }

      @Override
      public ITFMAreaProperties computeTFMAreaProperties(double height, double width, double resolutionFactor)
         {
            if (INTERPOLE)
            {
               int tofCountMax = this.fwTFMProperties.getTFMTofCountMax();
               // Le calcul est réalisé en fonction du maximum de tof
               // Le factor est un rapport, 1 = 1024 tof
               int expectedTofCount = (int) Math.round(resolutionFactor * FwTFMTools.REFERENCE_TOF_COUNT);
               // Clamping here keeps the later split within the device's tof capacity.
               if (expectedTofCount > tofCountMax)
               {
                  expectedTofCount = tofCountMax;
               }
               int tofXCount = computeTofXMax(height, width, expectedTofCount);
               // Integer division, so tofX times tofZ may fall a little below the expected count.
               // With a factor of 1 and a square area, 1024 gives 32 by 32 points and 249 by 249
               // pixels.
               int tofZCount = expectedTofCount / tofXCount;
               return computeTFMAreaPropertiesInternal(tofXCount, tofZCount, tofCountMax);
            }

            // One tof per pixel, so the tof counts equal the pixel counts and no cap applies. A
            // factor of 1 gives 1025 pixels per axis.
            int nbPixelX = (int) Math.round(resolutionFactor * 1024.0) + 1;
            int nbPixelY = (int) Math.round(resolutionFactor * 1024.0) + 1;
            TFMAreaProperties area = new TFMAreaProperties(nbPixelX, nbPixelY, nbPixelX, nbPixelY, Integer.MAX_VALUE);
            return area;
         }

      @Override
      public ITFMAreaProperties computeTFMAreaOptimizedProperties(double height, double width, double step)
         {
            if (INTERPOLE)
            {
               int tfmPixelCountMin = computeTFMPixelCountMin();

               double pixelXCountExpected = width / step;
               double pixelZCountExpected = height / step;

               // Inverts the pixel formula, rounding up so the grid covers at least the requested
               // pixels. A width of 10 with a step of 1 gives ceil(2.125) = 3 tofs, which is 17
               // pixels.
               int tofXCount = (int) Math.ceil((pixelXCountExpected - 1) / 8.0 + 1);
               int tofZCount = (int) Math.ceil((pixelZCountExpected - 1) / 8.0 + 1);

               ITFMAreaProperties area = computeTFMAreaPropertiesInternal(tofXCount, tofZCount, this.fwTFMProperties.getTFMTofCountMax());

               // If the grid is smaller than the smallest allowed resolution, it is rebuilt from
               // that minimum using the area's aspect ratio.
               if (area.getPixelX() * area.getPixelZ() < tfmPixelCountMin)
               {
                  double pixelXMin = computeTofXMax(height, width, tfmPixelCountMin);
                  double pixelZMin = tfmPixelCountMin / pixelXMin;

                  // Adding 1.5 and then truncating rounds to the nearest tof count instead of
                  // rounding up.
                  tofXCount = (int) ((pixelXMin - 1) / 8.0 + 1.5);
                  tofZCount = (int) ((pixelZMin - 1) / 8.0 + 1.5);

                  area = computeTFMAreaPropertiesInternal(tofXCount, tofZCount, this.fwTFMProperties.getTFMTofCountMax());
               }

               return area;
            }

            int nbPixelX = (int) Math.round(width / step) + 1;
            int nbPixelY = (int) Math.round(height / step) + 1;
            TFMAreaProperties area = new TFMAreaProperties(nbPixelX, nbPixelY, nbPixelX, nbPixelY, Integer.MAX_VALUE);
            return area;
         }

      @Override
      public int getCountOfPixelForImage(int countOfTof)
         {
            if (INTERPOLE)
            {
               // Assumes a square grid. For 1024 tofs this gives 32, then 249 pixels per axis and
               // 62001 pixels.
               int tofX = (int) Math.sqrt(countOfTof);
               int pixelX = getCountOfPixel(tofX);
               return pixelX * pixelX;
            }
            return countOfTof;
         }

      protected static int getCountOfPixel(int countOfTof)
         {
            // Each gap between two adjacent tofs holds 8 pixel intervals, so 32 tofs span 249
            // pixels. getCountOfTof is the integer inverse.
            return 8 * (countOfTof - 1) + 1;
         }

      protected static int getCountOfTof(int countOfPixel)
         {
            return (countOfPixel - 1) / 8 + 1;
         }

      protected static int computeTofXMax(double height, double width, int expectedTofCount)
         {
            int tofXCount;
            // Solves x² = (width/height)·N, so x/(N/x) matches width/height. With a width of twice
            // the height and N = 1024, x = 45.25, so the result is 45 and the caller gets tofZ =
            // 22.
            SecondDegreResolver sdr = new SecondDegreResolver(1.0, 0.0, -width / height * expectedTofCount);
            if (sdr.getCountOfRealSolution() == 1)
            {
               tofXCount = (int) sdr.getX1();
            }
            else if (sdr.getCountOfRealSolution() == 2)
            {
               tofXCount = (int) (sdr.getX1() > sdr.getX2() ? sdr.getX1() : sdr.getX2());
            }
            else
            {
               throw new HALInternalException("Can not find count of TOF X !");
            }

            // The upper bound N/2 keeps N/tofX at 2 or more. The lower bound keeps at least 2
            // points on X.
            if (tofXCount > expectedTofCount / 2)
            {
               return expectedTofCount / 2;
            }
            else if (tofXCount < 2)
            {
               return 2;
            }
            return tofXCount;
         }

      protected int computeTFMPixelCountMin()
         {
            // Calcul du minimum de pixels a partir du plus petit facteur de resolution
            double tfmResolutionFactorMin = Double.MAX_VALUE;
            for (Double d : this.fwTFMProperties.getTFMResolutionFactorList())
            {
               if (d < tfmResolutionFactorMin)
               {
                  tfmResolutionFactorMin = d;
               }
            }
            // The minimum factor is treated as a square grid. A factor of 0.25 gives 256 tofs, 16
            // per axis, 121 pixels per axis and 14641 pixels in all.
            int tofMin = (int) Math.sqrt(tfmResolutionFactorMin * FwTFMTools.REFERENCE_TOF_COUNT);
            int pixelMin = getCountOfPixel(tofMin);
            return pixelMin * pixelMin;
         }

      public static ITFMAreaProperties computeTFMAreaPropertiesInternal(int countOfTofX, int countOfTofZ, int countOfTofMax)
         {
            int pixelZCount = getCountOfPixel(countOfTofZ);
            int pixelXCount = getCountOfPixel(countOfTofX);

            return new TFMAreaProperties(countOfTofX, countOfTofZ, pixelXCount, pixelZCount, countOfTofMax);
         }

      @Override
      public ByteBuffer convertCivaTofToFWTof(ByteBuffer civaTof, int tofGridCountMax, int tofPerGridCountMax, ISalvoTFM salvo)
         {
            throw new UnsupportedOperationException();
         }

      @Override
      public void exportCivaTofToCSV(File csvFile, ByteBuffer civaTof, ISalvoTFM salvo)
         {
            throw new UnsupportedOperationException();
         }

      @Override
      public void exportFwTofToCSV(File csvFile, ByteBuffer fwTof, int tofGridCountMax, int tofPerGridCountMax, ISalvoTFM salvo)
         {
            throw new UnsupportedOperationException();
         }

      @Override
      public ITFMDigitalGains computeTFMDigitalGains(double digitalGain1, double digitalGain2, boolean boostEnabled, boolean isPCI)
         {
            throw new UnsupportedOperationException();
         }
   }
