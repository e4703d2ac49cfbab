/*
 * Maps an acquisition's salvos, gates and shots to byte ranges in a file laid out as a trigger
 * record at address 0, a peak (AD) zone right after it and a data zone 65536 bytes past the AD
 * start. The data ids a salvo exposes depend on its setting type: a single id for TFM, the two
 * ATFM ids, or renumbered gate ids in which the numerization and synchro gates get fixed ids.
 * Gate-based lookups turn a data id back into a gate index with getIndicePorteFromDataId. They
 * then ask fileDataAccess for an offset inside a zone and add that zone's start. Id sets are built
 * lazily and cached per salvo, extractTrigger refills one shared trigger object on every call, and
 * frameId is accepted but never used, so every frame resolves to the same addresses.
 */
package fr.m2m.hal.access;

import fr.m2m.capture.modelacqui.IAcquiInfo;
import fr.m2m.capture.modelacqui.IPorteAcquiInfo;
import fr.m2m.capture.modelacqui.IRafaleAcquiInfo;
import fr.m2m.hal.util.ModelConstants;

import java.nio.ByteBuffer;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class AcquireFrameInfo implements IFrameInfo
{
    public static final long OFFSET_ADDRESS_DESC = 0;
    public static final long OFFSET_ADDRESS_AD = 10 * 1024 * 1024;
    public static final long OFFSET_ADDRESS_DATA = 100 * 1024 * 1024;

    /**
     * Gives offsets of each salvo, shot and gate record relative to the start of its zone, plus
     * record sizes; the address methods add adFirstAddress or dataFirstAddress to those offsets.
     */
    private final AcquireFileDataAccess fileDataAccess;

    /**
     * Salvo array read once in the constructor and indexed directly by salvoIndex, so an index
     * outside 0..length-1 throws ArrayIndexOutOfBoundsException; getSalvoIds instead re-reads
     * acquiInfo.getRafales() when used.
     */
    private final IRafaleAcquiInfo[] tabSalvo;
    private final IAcquiInfo acquiInfo;

    /**
     * Trigger record start and length in bytes, the length being the coder block size reported by
     * fileDataAccess; one record serves every frame.
     */
    private long triggerAddress;
    private int triggerSize;

    /**
     * Single instance returned by every extractTrigger call and overwritten by the next one, so a
     * caller that keeps a trigger must copy its values first.
     */
    private final AcquireTrigger trigger = new AcquireTrigger();

    /**
     * When true, the first float of the trigger record is a time, not a coder position.
     */
    private boolean acquiTemps = false;
    private double[] coderResolution;
    private double[] acquiOffset;

    /**
     * Cache of the sets built by getDataIds, keyed by salvo index, so each salvo's set is built
     * once and the same object is returned afterwards.
     */
    private final HashMap<Integer, Set<Integer>> datasIdSet = new HashMap<>();

    private long adFirstAddress;
    private long dataFirstAddress;
    
    /**
     * initAdress reads fileDataAccess and acquiInfo, so both assignments must stay before that
     * call.
     */
    public AcquireFrameInfo(AcquireFileDataAccess fileDataAccess, IAcquiInfo acquiInfo)
    {
        this.fileDataAccess = fileDataAccess;
        this.acquiInfo = acquiInfo;
        this.tabSalvo = acquiInfo.getRafales(); 
        initAdress();
    }

    /**
     * Reads the acquisition settings once and derives the zone starts; nothing recomputes them
     * later, so a change to the coder size after construction does not move the layout.
     */
    private void initAdress()
    {
        triggerSize = fileDataAccess.getCodersSize();
        triggerAddress =  OFFSET_ADDRESS_DESC;
        acquiTemps = acquiInfo.isAcquiTime();
        acquiOffset = acquiInfo.getAcquiOffsets();
        coderResolution = acquiInfo.getCodeurResolution();
        // The AD zone starts right after the trigger record: with a 16-byte coder block it starts
        // at 16, and the data zone, 65536 bytes on, at 65552.
        adFirstAddress = triggerAddress + triggerSize ;
        // zone de 64 Ko reservee avant les donnees
        dataFirstAddress = adFirstAddress + 65536L ;
    }

    /**
     * Lazily created view of the salvo ids; it holds no elements of its own and answers from
     * acquiInfo when used.
     */
    Set<Integer> salvos = null;

    /**
     * Salvo ids are the indices 0 to n-1 of acquiInfo.getRafales(), so with 3 salvos the set is
     * {0, 1, 2}.
     */
    public Set<Integer> getSalvoIds()
    {
        if (salvos == null)
        {
            salvos = new AbstractSet<Integer>()
            {

                @Override
                public Iterator<Integer> iterator() {                    
                    return new Iterator<Integer>(){
                        private int salvoIndex = 0 ;
                        // The count is fixed when the iterator is created, while size() and
                        // contains() read it afresh on each call.
                        private final int nbRafale = acquiInfo.getRafales().length; 
                        @Override
                        public boolean hasNext()
                        {
                            return salvoIndex < nbRafale;
                        }

                        @Override
                        public Integer next()
                        {
                            return salvoIndex++;
                        }
                        
                    };
                }

                @Override
                public int size() {
                    return acquiInfo.getRafales().length;
                }

                @Override
                public boolean contains(Object o) {
                    // Unboxing means a null argument throws NullPointerException and a non-Integer
                    // throws ClassCastException instead of returning false.
                    int salvo = (Integer) o ; 
                    return salvo >= 0 && salvo < size();
                }
            };
        }
        return salvos;
    }

    /**
     * The frame size equals the trigger record size whatever frameId is passed.
     */
    public long getFrameSize(int frameId) {
        return triggerSize;
    }

    public long getTriggerAddress(int frameId) {
        return triggerAddress;
    }

    public int getTriggerSize(int frameId) {
        return triggerSize;
    }

    public IFrameExtractor.ITrigger extractTrigger(int frameId, ByteBuffer triggerBuffer)
    {
        // Each coder value is a 4-byte float, so a 12-byte trigger record yields 3 floats read at
        // byte offsets 0, 4 and 8 with absolute getFloat, which leaves the buffer position
        // unchanged.
        int nbCoder = getTriggerSize(frameId) / 4 ;
        
        for(int i = 0; i  < nbCoder ; i++){
            float pos =  triggerBuffer.getFloat(4*i);
            // With time acquisition the float at index 0 goes to trigger.time and values[0] is not
            // written; every other float is scaled by the coder resolution of the same index and
            // truncated, so 12.5 with resolution 4 gives 50.
            if(acquiTemps && i== 0){
                trigger.time = pos;
            }else {
                trigger.values[i] = (int) (pos * coderResolution[i]) ;
            }
        }
        
        return trigger;        
    }

    public int getShotCount(int salvoIndex) {
        return tabSalvo[salvoIndex].getNbTirTotal();
    }

    public boolean hasGain(int salvoIndex) {
        return false;
    }

    public long getGainAddress(int frameId, int salvoIndex) {
        return -1;
    }

    public int getGainSize(int frameId, int salvoIndex) {
        return 0;
    }

    /**
     * The kind of set depends on the salvo's setting type, checked as TFM first, then ATFM, with
     * any other type treated as gate-based.
     */
    public Set<Integer> getDataIds(int salvoIndex)
    {
        Set<Integer> dataSet = datasIdSet.get(salvoIndex);
        if(dataSet != null){
            return dataSet ;
        }
        // A TFM salvo exposes a single id, 0.
        if((tabSalvo[salvoIndex].getTypeReglage() == IRafaleAcquiInfo.ETypeReglage.REGLAGE_TFM)){
            dataSet = new AbstractSet<Integer>()
            {
                private final int nbData = 1;
                @Override
                public Iterator<Integer> iterator()
                {
                    return new Iterator<Integer>()
                    {
                        private int dataId = 0 ;
                        @Override
                        public boolean hasNext()
                        {
                            return dataId <nbData;
                        }

                        @Override
                        public Integer next()
                        {
                            return dataId++;
                        }
                    };
                }

                @Override
                public int size()
                {
                    return nbData;
                }

                @Override
                public boolean contains(Object o)
                {
                    int dataId = (Integer) o ;
                    return dataId >= 0 && dataId < nbData;
                }
            };
        }else if((tabSalvo[salvoIndex].getTypeReglage() == IRafaleAcquiInfo.ETypeReglage.REGLAGE_ATFM)){

            // An ATFM salvo exposes the two ATFM gate ids, iterated profil first then specimen;
            // contains compares against those two values, not a range.
            dataSet = new AbstractSet<Integer>()
            {
                private final int nbData = 2;

                private final int[] tabDataId = { ModelConstants.ATFM_PROFIL_GATE_ID, ModelConstants.ATFM_SPECIMEN_GATE_ID }; // gateid de I et Q
                @Override
                public Iterator<Integer> iterator()
                {
                    return new Iterator<Integer>()
                    {
                        private int dataId = 0 ;
                        @Override
                        public boolean hasNext()
                        {
                            return dataId < nbData;
                        }

                        @Override
                        public Integer next()
                        {
                            return tabDataId[dataId++];
                        }
                    };
                }

                @Override
                public int size()
                {
                    return nbData;
                }

                @Override
                public boolean contains(Object o)
                {
                    int dataId = (Integer) o;
                    for (int i = 0; i < nbData; i++) 
                    {
                        if (tabDataId[i] == dataId)
                            return true;
                    }
                    return false;
                }
            };

        }else{

            // Any other salvo exposes one id per gate; the ids are filled in by init on the first
            // iterator or contains call, while size is the gate count read when the set is built.
            dataSet = new AbstractSet<Integer>()
            {
                private final int nbData = tabSalvo[salvoIndex].getPorteAcqui().length;
                int indiceGateSynchro = -1; // -1 si pas de gate synchro
                int indiceGateNumerization = -1; // -1 si pas de gate numerization
                private boolean initDone = false;
                ArrayList<Integer> listGateId = new ArrayList<>();

                // Builds listGateId once; if the salvo has no gate array it returns without
                // setting initDone, so it is retried on the next call.
                private void init()
                {
                    if (initDone)
                        return;

                    listGateId.clear();

                    IPorteAcquiInfo[] tabPorte = tabSalvo[salvoIndex].getPorteAcqui();
                    if (tabPorte == null)
                        return;

                    // Balayer toutes les portes afin de trouver où se trouve la gate
                    // numerization et gnerate synchro si il y en a une
                    for (int idxPorte = 0; idxPorte < tabPorte.length; idxPorte++)
                    {
                        if (tabPorte[idxPorte].getGateId() == ModelConstants.NUMERIZATION_GATE_ID && indiceGateNumerization < 0)
                        {
                            indiceGateNumerization = idxPorte;
                        }
                        // synchroStart is 1-based, so a gate with synchroStart 2 marks index 1 as
                        // the synchro gate; only the first gate with a positive value counts, as
                        // only the first numerization gate does.
                        if (tabPorte[idxPorte].getSynchroStart() > 0 && indiceGateSynchro < 0)
                        {
                            indiceGateSynchro = tabPorte[idxPorte].getSynchroStart() - 1;
                        }
                    }

                    // Gates are renumbered 0, 1, 2 and so on, skipping the synchro gate, which
                    // takes SYNCHRO_GATE_ID, and NUMERIZATION_GATE_ID is inserted just before the
                    // numerization gate's own entry; with 3 gates and the synchro at index 1 the
                    // list is 0, SYNCHRO_GATE_ID, 1.
                    int gateId = 0;
                    for (int idxPorte = 0; idxPorte < tabPorte.length; idxPorte++)
                    {
                        if (idxPorte == indiceGateNumerization)
                        {
                            listGateId.add(ModelConstants.NUMERIZATION_GATE_ID); // stocke la porte numérization
                        }

                        if (idxPorte != indiceGateSynchro)
                        { // renumérotation des portes hors gate synchro
                            listGateId.add(gateId);
                            gateId++;
                        } else
                        { // pour gate synchro
                            listGateId.add(ModelConstants.SYNCHRO_GATE_ID);
                        }

                    }
                    initDone = true;
                }

                @Override
                public Iterator<Integer> iterator()
                {
                    // init must run before the iterator reads listGateId.
                    init();
                    return new Iterator<Integer>()
                    {
                        private int numPorte = 0;

                        @Override
                        public boolean hasNext()
                        {
                            return numPorte < nbData;
                        }

                        @Override
                        public Integer next()
                        {
                            return listGateId.get(numPorte++);
                        }
                    };
                }

                @Override
                public int size()
                {
                    return nbData;
                }

                @Override
                public boolean contains(Object o)
                {
                    // contains builds the list too, so it answers the same whether or not the set
                    // was iterated before.
                    init();
                    int dataId = (Integer) o;
                    for (int i = 0; i < nbData; i++)
                        if (listGateId.get(i) == dataId)
                            return true;
                    return false;
                }
            };
        }
        datasIdSet.put(salvoIndex, dataSet);
        return dataSet;
    }
     
    /**
     * Turns a data id back into an index in the salvo's gate array, the reverse of the numbering
     * built in getDataIds, for use by every gate-based flag and address lookup.
     */
    public int getIndicePorteFromDataId(int salvoIndex, int dataId)
    {
        IPorteAcquiInfo[] tabPorte = tabSalvo[salvoIndex].getPorteAcqui();
        int indiceGateSynchro = -1; // -1 si pas de gate synchro
        int indiceGateNumerization = -1; // -1 si pas de gate numerization
        boolean fileCapture = false;

        // Balayer toutes les portes afin de trouver où se trouve la gate
        // numerization et gnerate synchro si il y en a une
        for (int idxPorte = 0; idxPorte < tabPorte.length; idxPorte++)
        {
            // Asking for the numerization id returns that gate's index as soon as it is met; for
            // other ids the scan only records that one exists.
            if (tabPorte[idxPorte].getGateId() == ModelConstants.NUMERIZATION_GATE_ID)
            {
                indiceGateNumerization = idxPorte;
                if (dataId == ModelConstants.NUMERIZATION_GATE_ID)
                    return idxPorte;
            }
            // The first synchro found is kept, and the scan goes on to find a gate 32 placed
            // after it.
            if (tabPorte[idxPorte].getGateId() == ModelConstants.SYNCHRO_GATE_ID && indiceGateSynchro < 0)
            {
                indiceGateSynchro = idxPorte;
                // fileCapture marks that the synchro is a gate carrying its own id, which shifts
                // every other data id by one whatever its position.
                fileCapture = true;
            } else if (tabPorte[idxPorte].getSynchroStart() > 0 && indiceGateSynchro < 0)
            {
                // Without a gate carrying the synchro id, the first positive 1-based synchroStart
                // gives the synchro index, as in getDataIds.
                indiceGateSynchro = tabPorte[idxPorte].getSynchroStart() - 1;
            }
        }
        // Any numerization gate adds 1 to every other data id, wherever it sits in the array.
        int offsetNum = 0;
        if (indiceGateNumerization >= 0)
            offsetNum = 1;

        if (indiceGateSynchro < 0)
        {
            // With no synchro gate, ids map straight across plus that offset: id 2 becomes index 3
            // when a numerization gate exists.
            return dataId + offsetNum;
        }

        // porte synchro en dataid 31, a l'indice de la porte synchro
        if (dataId == ModelConstants.SYNCHRO_GATE_ID)
            return indiceGateSynchro;
        else
        {
            if (fileCapture)
            {
                return dataId + offsetNum + 1; // car une porte en plus appelee fileCapture
            } else
            {
                // Ids before the synchro index keep their place and later ones skip over it: with
                // the synchro at index 1 and no numerization, id 0 maps to 0 and id 1 to 2,
                // matching the list built in getDataIds.
                if (dataId < indiceGateSynchro)
                    return dataId + offsetNum;
                else
                    return dataId + offsetNum + 1; // car la gate synchro n'est pas
                                                   // numerotee
            }
        }
        
    }

    @Override
    public boolean hasSignalData(int salvoIndex, int dataId)
    {
        // An id that maps past the end of the gate array throws ArrayIndexOutOfBoundsException
        // here and in the other gate-based lookups.
        int idxPorte = getIndicePorteFromDataId(salvoIndex, dataId);
        IPorteAcquiInfo porte = tabSalvo[salvoIndex].getPorteAcqui()[idxPorte];
        return porte.getSaveAscan();
    }

    public SortedSet<Integer> getSignalCompressionFactors(int salvoIndex, int dataId)
    {
        int idxPorte = getIndicePorteFromDataId(salvoIndex, dataId);
        IPorteAcquiInfo porte = tabSalvo[salvoIndex].getPorteAcqui()[idxPorte];
        int compressionFactor = porte.getCompressionFactor();
        // A gate with factor 0 takes the factor of the gate that data id 0 maps to; either way the
        // set holds one value, such as {4} when the gate says 0 and id 0's gate says 4, or {0}
        // when both say 0.
        if (compressionFactor == 0)
        {
            idxPorte = getIndicePorteFromDataId(salvoIndex, 0);
            porte = tabSalvo[salvoIndex].getPorteAcqui()[idxPorte];
            compressionFactor = porte.getCompressionFactor();
        }
        TreeSet<Integer> compressionFactors = new TreeSet<>();
        compressionFactors.add(porte.getCompressionFactor());
        return compressionFactors;
    }

    @Override
    public long getSignalDataAddress(int frameId, int salvoIndex, int dataId, int compressionFactor, int shotIndex)
    {
        int idxPorte = getIndicePorteFromDataId(salvoIndex, dataId);
        // Signal offsets are relative to the data zone and depend on salvo, shot and gate; frameId
        // and compressionFactor do not change the address.
        return dataFirstAddress + fileDataAccess.getAscanGateDataAddress(salvoIndex, shotIndex, idxPorte);
    }
    
    @Override
    public int getSignalDataSize(int frameId, int salvoIndex, int dataId, int compressionFactor, int shotIndex)
    {
        int idxPorte = getIndicePorteFromDataId(salvoIndex, dataId);
        // Sizes are lengths, so no zone start is added.
        return fileDataAccess.getAscanGateDataSize(salvoIndex, shotIndex, idxPorte);
    }

    public boolean hasPeakEchoData(int salvoIndex, int dataId)
    {
        int idxPorte = getIndicePorteFromDataId(salvoIndex, dataId);
        IPorteAcquiInfo porte = tabSalvo[salvoIndex].getPorteAcqui()[idxPorte];
        return porte.getSaveAD();
    }

    public long getPeakEchoDataAddress(int frameId, int salvoIndex, int dataId)
    {
        int idxPorte = getIndicePorteFromDataId(salvoIndex, dataId);
        // Peak echo data is addressed as one block starting at shot 0's record in the AD zone.
        return adFirstAddress + fileDataAccess.getPeakGateDataAddress(salvoIndex, 0, idxPorte);
    }

    public int getPeakEchoDataSize(int frameId, int salvoIndex, int dataId)
    {
        int idxPorte = getIndicePorteFromDataId(salvoIndex, dataId);
        int nbShot = getShotCount(salvoIndex);
        // The size covers every shot as shot 0's record size times the shot count: 16 bytes per
        // shot with 8 shots gives 128 bytes.
        return fileDataAccess.getPeakGateDataSize(salvoIndex, 0, idxPorte) * nbShot;
    }

    public boolean hasImageData(int salvoIndex, int dataId)
    {

        // Gate 0 is read before the id test, so a salvo with no gates throws even for ids that
        // would return false.
        IPorteAcquiInfo porte = tabSalvo[salvoIndex].getPorteAcqui()[0];

        // Image data exists only for id 0 and the two ATFM ids, and for them follows gate 0's TFM
        // save flag.
        if (!(dataId == 0 || dataId == ModelConstants.ATFM_PROFIL_GATE_ID || dataId == ModelConstants.ATFM_SPECIMEN_GATE_ID)) // dataid 30 et
                                                            // 29 en atfm
            return false;
        else
        {
            return porte.getSaveTFM();
        }

    }

    public int getIndiceImageFromDataId(int dataId)
    {
        // The specimen id gives image index 0 and the profil id gives 1; any other id, such as the
        // TFM id 0, is used as it is.
        if (dataId == ModelConstants.ATFM_SPECIMEN_GATE_ID)
            dataId = 0;
        if (dataId == ModelConstants.ATFM_PROFIL_GATE_ID)
            dataId = 1;

        return dataId;

    }

    public long getImageDataAddress(int frameId, int salvoIndex, int dataId)
    {

        int indexAcquire = getIndiceImageFromDataId(dataId);

        // Image records are read for shot 0 only, at an offset within the data zone.
        return dataFirstAddress + fileDataAccess.getImageGateDataAddress(salvoIndex, 0, indexAcquire);
    }

    public int getImageDataSize(int frameId, int salvoIndex, int dataId)
    {
        int indexAcquire = getIndiceImageFromDataId(dataId);
        return fileDataAccess.getImageGateDataSize(salvoIndex, 0, indexAcquire);
    }

    public boolean hasHEchoData(int salvoIndex, int dataId)
    {
        // The H and V echo flags ignore the data id and follow gate 0's TFM save flag, like
        // images.
        IPorteAcquiInfo porte = tabSalvo[salvoIndex].getPorteAcqui()[0];
        return porte.getSaveTFM();
    }

    public long getHEchoDataAddress(int frameId, int salvoIndex, int dataId)
    {
        int indexAcquire = getIndiceImageFromDataId(dataId);
        return dataFirstAddress + fileDataAccess.getEchoHGateDataAddress(salvoIndex, 0, indexAcquire);
    }

    public int getHEchoDataSize(int frameId, int salvoIndex, int dataId)
    {
        int indexAcquire = getIndiceImageFromDataId(dataId);
        return fileDataAccess.getEchoHGateDataSize(salvoIndex, 0, indexAcquire);
    }

    public boolean hasVEchoData(int salvoIndex, int dataId)
    {
        IPorteAcquiInfo porte = tabSalvo[salvoIndex].getPorteAcqui()[0];
        return porte.getSaveTFM();
    }

    public long getVEchoDataAddress(int frameId, int salvoIndex, int dataId)
    {
        int indexAcquire = getIndiceImageFromDataId(dataId);

        return dataFirstAddress + fileDataAccess.getEchoVGateDataAddress(salvoIndex, 0, indexAcquire);
    }

    public int getVEchoDataSize(int frameId, int salvoIndex, int dataId)
    {
        int indexAcquire = getIndiceImageFromDataId(dataId);
        return fileDataAccess.getEchoVGateDataSize(salvoIndex, 0, indexAcquire);
    }

    public boolean hasProfileData(int salvoIndex, int dataId)
    {

        IPorteAcquiInfo porte = tabSalvo[salvoIndex].getPorteAcqui()[0];
        boolean tfmSave = porte.getSaveTFM();
        // Profiles exist only for ATFM salvos; gate 0's flag is read before the type check, so
        // gate 0 must exist even when the answer is false.
        if (tabSalvo[salvoIndex].getTypeReglage() != IRafaleAcquiInfo.ETypeReglage.REGLAGE_ATFM)
        {
            return false;
        }

        return tfmSave;
    }

    public long getProfileDataAddress(int frameId, int salvoIndex, int dataID)
    {
        // Unlike images, the profile id is passed to fileDataAccess as given, not converted
        // through getIndiceImageFromDataId.
        return dataFirstAddress + fileDataAccess.getProfileEchoDataAddress(salvoIndex, 0, dataID);
    }

    public int getProfileDataSize(int frameId, int salvoIndex, int dataID)
    {
        return fileDataAccess.getProfileEchoDataSize(salvoIndex, 0, dataID);
    }

    public boolean hasChannelData(int salvoIndex, int dataId)
    {
        int idxPorte = getIndicePorteFromDataId(salvoIndex, dataId);
        IPorteAcquiInfo porte = tabSalvo[salvoIndex].getPorteAcqui()[idxPorte];
        return porte.getSaveAscanElem();
    }

    public int getChannelCount(int salvoId, int dataId, int shotIndex)
    {
        // The receive channel count is a salvo setting, the same for every data id and shot.
        return tabSalvo[salvoId].getNbVoiesReception();
    }

    public long getChannelDataAddress(int frameId, int salvoId, int dataId, int shotIndex, int channelIndex)
    {
        // -1 tells the caller that the mapped gate saves no per-element data.
        if (!hasChannelData(salvoId, dataId))
            return -1;

        // The data id itself, not the gate index, goes to fileDataAccess here, while
        // hasChannelData maps it to a gate to read the flag.
        return dataFirstAddress + fileDataAccess.getVoieElemGateDataAddress(salvoId, shotIndex, dataId, channelIndex);
    }

    public int getChannelDataSize(int frameId, int salvoId, int dataId, int shotIndex, int channelIndex)
    {
        // All channels of a shot get one size, so channelIndex is not used.
        return fileDataAccess.getVoieElemGateDataSize(salvoId, shotIndex, dataId);
    }  

    public long getTriggerAddress()
    {
        return triggerAddress;
    }

    public long getADFirstAddress()
    {
        return adFirstAddress;
    }

    public long getDataFirstAddress()
    {
        return dataFirstAddress;
    }

    @Override
    public boolean hasPeakData(int salvoId, int dataId)
    {
        // Same test as hasPeakEchoData: the mapped gate's AD save flag.
        int idxPorte = getIndicePorteFromDataId(salvoId, dataId);
        IPorteAcquiInfo porte = tabSalvo[salvoId].getPorteAcqui()[idxPorte];
        return porte.getSaveAD();
    }

    @Override
    public long getPeakDataAddress(int frameId, int salvoId, int dataId, int shotIndex)
    {
        int idxPorte = getIndicePorteFromDataId(salvoId, dataId);
        // Per-shot peak record, whereas getPeakEchoDataAddress always starts at shot 0.
        return adFirstAddress + fileDataAccess.getPeakGateDataAddress(salvoId, shotIndex, idxPorte);
    }

    @Override
    public int getPeakDataSize(int frameId, int salvoId, int dataId, int shotIndex)
    {
        int idxPorte = getIndicePorteFromDataId(salvoId, dataId);        
        return fileDataAccess.getPeakGateDataSize(salvoId, shotIndex, idxPorte);
    }

    public  double[] getCoderResolution(){
        // Returns the field itself, so changes made through it by a caller alter the scaling in
        // extractTrigger.
        return coderResolution;
    }

    public double[] getAcquisitionOffset(){
        return acquiOffset;
    }

    // TODO implementer ? 
    
    public boolean hasChannelSaturationData(int salvoId, int dataId) {
        // Every method from here to the end throws UnsupportedOperationException, the has checks
        // included, so a caller cannot use them to test whether such data exists.
        throw new UnsupportedOperationException();
    }

    public long getChannelSaturationDataAddress(int frameId, int salvoId, int dataId, int shotIndex)
    {
        throw new UnsupportedOperationException();
    }

    public int getChannelSaturationDataSize(int frameId, int salvoId, int dataId, int shotIndex)
    {
        throw new UnsupportedOperationException();
    }

    public boolean hasSampleSaturationData(int salvoId, int dataId) {
        throw new UnsupportedOperationException();
    }

    public long getSampleSaturationDataAddress(int frameId, int salvoId, int dataId, int shotIndex)
    {
        throw new UnsupportedOperationException(); 
    }

    public int getSampleSaturationDataSize(int frameId, int salvoId, int dataId, int shotIndex)
    {
        throw new UnsupportedOperationException(); 
    }

    public boolean hasShotStatistics(int salvoId, int shotIndex) {
        throw new UnsupportedOperationException();
    }

    public long getShotStatisticsDataAddress(int frameId, int salvoId, int dataId, int shotIndex)
    {
        throw new UnsupportedOperationException();
    }

    public int getShotStatisticsDataSize(int frameId, int salvoId, int dataId, int shotIndex)
    {
        throw new UnsupportedOperationException();        
    }

    public boolean hasFrameStatistics() {
        throw new UnsupportedOperationException();
    }

    public long getFrameStatisticsDataAddress(int frameId)
    {
        throw new UnsupportedOperationException();
    }

    public int getFrameStatisticsDataSize(int frameId) 
    {
        throw new UnsupportedOperationException();        
    }

    public boolean hasDataStatistics(int salvoId, int dataId) {
        throw new UnsupportedOperationException();
    }

    public long getDataStatisticsDataAddress(int frameId, int salvoId, int dataId)
    {
        throw new UnsupportedOperationException();
    }

    public int getDataStatisticsDataSize(int frameId, int salvoId, int dataId)
    {
        throw new UnsupportedOperationException();
    }
}
