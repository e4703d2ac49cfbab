package fr.m2m.acquire.captureapi.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.m2m.capture.modelacqui.AcquireUtil;
import fr.m2m.capture.modelacqui.IRafaleAcquiInfo;
import fr.m2m.hal.platform.access.acquimodel.AcquiInfo;
import fr.m2m.hal.platform.access.acquimodel.PorteAcquiInfo;
import fr.m2m.hal.platform.access.acquimodel.RafaleAcquiInfo;

import java.io.File;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;

class AcquiInfoBuilderTest {
    private static String m2kConfig() throws Exception {
        return new File(AcquiInfoBuilderTest.class.getResource("/m2k/M2kConfig.xml").toURI()).getPath();
    }

    @Test
    void anM2kConfigBuildsTheAcquiInfoItHolds() throws Exception {
        AcquiInfo info = AcquiInfoBuilder.buildAcquiInfo(M2kDataBuilder.build(m2kConfig()));
        assertFalse(info.isAcquiTemps());
        assertTrue(info.isHasTrajSecondaire());
        assertEquals(List.of(20.0, 8.0), info.getCodeurResolution());
        assertEquals(List.of(10.0, 5.0), info.getAcquiOffsets());
        assertEquals(2, info.getRafale().size());
        RafaleAcquiInfo pa = info.getRafale().get(0);
        assertEquals(2, pa.getNbTirTotal());
        assertEquals(16, pa.getNbVoiesReception());
        assertEquals(IRafaleAcquiInfo.ETypeReglage.REGLAGE_PA.ordinal(), pa.getTypeReglage());
        PorteAcquiInfo gate = pa.getPorte().get(1);
        assertEquals(1, gate.getGateId());
        assertEquals(4, gate.getCompressionFactor());
        assertEquals(2, gate.getNbEcho());
        assertFalse(gate.isSaveAscan());
        assertTrue(pa.getPorte().get(0).isDistanceHR());
        RafaleAcquiInfo tfm = info.getRafale().get(1);
        assertEquals(IRafaleAcquiInfo.ETypeReglage.REGLAGE_TFM.ordinal(), tfm.getTypeReglage());
        assertEquals(3, tfm.getTfmWidth());
        assertEquals(2, tfm.getTfmHeight());
        assertEquals(1, tfm.getPorte().get(0).getCompressionFactor());
        assertTrue(tfm.getPorte().get(0).isSaveTFM());
    }

    @Test
    void offsetsComeFromTheTrajectoriesFromVersion930On() throws Exception {
        Element root = new SAXBuilder().build(new File(m2kConfig())).getRootElement();
        root.setAttribute("versionStr", "9.2.9");
        assertArrayEquals(new double[] { 0, 0 }, new AcquireInfoAcqui(M2kData.build(m2kConfig(), root)).getAcquiOffsets());
        root.setAttribute("versionStr", "9.10");
        assertArrayEquals(new double[] { 10, 5 }, new AcquireInfoAcqui(M2kData.build(m2kConfig(), root)).getAcquiOffsets());
        assertTrue(AcquireUtil.compareVersions("9.10", "9.3.0") > 0);
    }
}
