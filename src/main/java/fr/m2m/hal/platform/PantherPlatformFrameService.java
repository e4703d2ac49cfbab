/*
 * Opens a recorded acquisition folder as frame access. It chooses where the acquisition
 * description comes from, opens the data files with it and wraps both in one frame access object;
 * merging and generating new data files always throw UnsupportedOperationException.
 */
package fr.m2m.hal.platform;

import fr.m2m.acquire.captureapi.model.AcquireInfoAcqui;
import fr.m2m.acquire.captureapi.model.IM2kData;
import fr.m2m.acquire.captureapi.model.M2kDataBuilder;
import fr.m2m.capture.modelacqui.IAcquiInfo;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.IPlatformFrameServices;
import fr.m2m.hal.access.AcquireFileDataAccess;
import fr.m2m.hal.access.AcquireFrameAccess;
import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.platform.access.acquiinfoimpl.PantherAcquiInfo;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Opens acquisition data folders. Folder paths are joined with the platform's separator.
 */
public class PantherPlatformFrameService implements IPlatformFrameServices
{

    @Override
    public IFrameAccess openDataFile(File dataFile) throws IOException
   {
      IFrameAccess fa = null;

      try
      {
         IAcquiInfo acquiInfo;
         // When M2kConfig.xml exists, the description is built from it and the data files are read
         // from its acq_files subfolder. Otherwise acquiInfo.xml in the folder itself supplies the
         // description, and the data is read from that same folder.
         File fileAcquire = new File(dataFile + File.separator + "M2kConfig.xml");
         acquiInfo = null;
         if (fileAcquire.exists())
         {
             IM2kData root = M2kDataBuilder.build(dataFile + File.separator + "M2kConfig.xml");
            acquiInfo = new AcquireInfoAcqui(root);
            dataFile = new File(dataFile.getPath() + File.separator + "acq_files");
         }
         else
         {
            String fileName = dataFile.getPath() + File.separator + "acquiInfo.xml";
            acquiInfo = PantherAcquiInfo.read(fileName);
         }

         AcquireFileDataAccess fileDataAccess = new AcquireFileDataAccess();
         fileDataAccess.open(dataFile.getPath());
         // The data access is opened on the chosen folder and given the description's getRafales
         // result before both are wrapped.
         fileDataAccess.initUsData(acquiInfo.getRafales());
         fa = new AcquireFrameAccess(fileDataAccess, acquiInfo);
      }
      catch (IOException e)
      {
         // Any IOException raised while reading is rethrown as Bad file format, with the original
         // kept as the cause.
         throw new IOException("Bad file format.", e);
      }

      return fa;
   }

    @Override
    public IHAL.IMergeResult mergeDataFiles(File dstDataFile, Iterable<IHAL.IMergeInput> mergeInput) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean generateNewDataFiles(File dataFile, Set<Integer> frameList) throws IOException
    {
        throw new UnsupportedOperationException();
    }
}
