/*
 * Checks AcquiInfo built from the M2kConfig.xml test resource: its two salvoes, their gates, and
 * the coder resolutions and offsets. Offsets are read only from version 9.3.0 on, and the version
 * compare is numeric. When a config has no ReperePiece, the piece frame is rebuilt from a
 * butt-weld description in a sibling M2kConfig_files folder. weldFrame edits a parsed copy of the
 * resource in memory, writes it with a weld file under the temp folder, and builds from that copy,
 * so the resource itself is never changed.
 */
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AcquiInfoBuilderTest {
    @TempDir
    Path tmp;

    /**
     * The builders take a file path, so the classpath resource is turned into one. If the resource
     * is absent, getResource returns null and this fails with a NullPointerException.
     */
    private static String m2kConfig() throws Exception {
        return new File(AcquiInfoBuilderTest.class.getResource("/m2k/M2kConfig.xml").toURI()).getPath();
    }

    @Test
    void anM2kConfigBuildsTheAcquiInfoItHolds() throws Exception {
        // Every expected number below is a value held in the resource.
        AcquiInfo info = AcquiInfoBuilder.buildAcquiInfo(M2kDataBuilder.build(m2kConfig()));
        assertFalse(info.isAcquiTemps());
        assertTrue(info.isHasTrajSecondaire());
        assertEquals(List.of(20.0, 8.0), info.getCodeurResolution());
        assertEquals(List.of(10.0, 5.0), info.getAcquiOffsets());
        // Two salvoes: the first is phased-array and the second is TFM.
        assertEquals(2, info.getRafale().size());
        RafaleAcquiInfo pa = info.getRafale().get(0);
        assertEquals(2, pa.getNbTirTotal());
        assertEquals(16, pa.getNbVoiesReception());
        // The salvo type is held as an int, so it is compared with the enum's ordinal.
        assertEquals(IRafaleAcquiInfo.ETypeReglage.REGLAGE_PA.ordinal(), pa.getTypeReglage());
        // The second gate of the PA salvo, whose id is 1.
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
        // The resource is parsed separately so versionStr can be changed in memory and the edited
        // root passed to M2kData.build.
        Element root = new SAXBuilder().build(new File(m2kConfig())).getRootElement();
        // Below 9.3.0, offsets come out as zeros. With 9.10, the trajectory offsets 10 and 5 are
        // read.
        root.setAttribute("versionStr", "9.2.9");
        assertArrayEquals(new double[] { 0, 0 }, new AcquireInfoAcqui(M2kData.build(m2kConfig(), root)).getAcquiOffsets());
        root.setAttribute("versionStr", "9.10");
        assertArrayEquals(new double[] { 10, 5 }, new AcquireInfoAcqui(M2kData.build(m2kConfig(), root)).getAcquiOffsets());
        // Shows the compare is per number: 9.10 is above 9.3.0 because 10 is above 3, where a
        // plain string compare would put it lower.
        assertTrue(AcquireUtil.compareVersions("9.10", "9.3.0") > 0);
    }

    /**
     * The piece frame of an M2kConfig without ReperePiece, rebuilt from a butt weld of the given
     * geometry in its M2kConfig_files folder.
     */
    private IM2kData.IControle.IReperePiece weldFrame(String typeGeometrie) throws Exception {
        // The resource is parsed afresh on each call, so every geometry starts from an unmodified
        // tree.
        Element root = new SAXBuilder().build(new File(m2kConfig())).getRootElement();
        Element controle = root.getChild("ConfigurationDeControle").getChild("ReglagesUs").getChild("Controle");
        // Without ReperePiece, the frame has to come from the weld file written below.
        controle.removeChild("ReperePiece");
        // Fixes the mechanical reference column and zeroes the offsets and probe positions on the
        // control and on every salvo before the frame is derived.
        controle.setAttribute("indiceMechanicalReferenceColonne", "1").setAttribute("offsetCartoColonne", "0").setAttribute("offsetCartoLigne", "0");
        for (Element rafale : controle.getChild("ControleZone").getChildren("Rafale")) {
            for (String name : List.of("probePositionX", "probePositionY", "probePositionZ", "offsetCartoColonne", "offsetCartoLigne")) {
                rafale.setAttribute(name, "0");
            }
        }
        // Each geometry gets its own folder under the temp directory, so the three calls in one
        // test do not overwrite each other.
        Path folder = Files.createDirectories(tmp.resolve(typeGeometrie).resolve("M2kConfig_files"));
        // A butt weld describing the plane, curved and longitudinal geometries. typeGeometrie
        // picks which one applies, and both sides share a thickness of 8.
        Files.writeString(folder.resolve("M2kConfig.xml"), "<Civa><Piece typeGeom=\"Soudure\"><Soudure typeSoudure=\"SoudureBAB\"><SoudureBAB>"
                + "<ConfigurationSoudure typeGeometrie=\"" + typeGeometrie + "\"><GeometriePlan lengthLeft=\"40\" largeur=\"30\"/>"
                + "<GeometrieCourbe lengthLeft=\"40\" lengthRight=\"50\" rayonInt=\"100\" angleSolide=\"60\"/>"
                + "<GeometrieLongitudinal longueur=\"200\" rayonInt=\"100\" angleSolide=\"60\"/></ConfigurationSoudure>"
                + "<EpaisseurDelardage symetrieEpaisseur=\"Identiques\"><EpaisseursIdentiques epaisseur=\"8\"/></EpaisseurDelardage>"
                + "</SoudureBAB></Soudure></Piece><ModeleControle><Configuration typeConfiguration=\"0\" typeSensOrientation=\"positif\"/></ModeleControle></Civa>");
        // The config sits beside its M2kConfig_files folder, inside the same geometry folder.
        File file = tmp.resolve(typeGeometrie).resolve("M2kConfig.xml").toFile();
        Files.writeString(file.toPath(), new XMLOutputter().outputString(root.getDocument()));
        // Builds from the written copy and returns only its piece frame.
        return M2kDataBuilder.build(file.getPath()).getControle().getReperePiece();
    }

    @Test
    void aButtWeldGivesThePieceFrameOfItsGeometry() throws Exception {
        // A plane weld gives a Cartesian frame with an X coefficient of 1.
        IM2kData.IControle.IReperePiece plane = weldFrame("plan");
        assertEquals(M2kData.Controle.ReperePiece.TypeCoord.CARTESIEN.ordinal(), plane.getTypeCoord());
        assertEquals(1, plane.getCoeffXDefault());

        // radius: inner 100 plus thickness 8
        IM2kData.IControle.IReperePiece curved = weldFrame("courbe");
        // A curved weld puts the origin at the centre and reverses X.
        assertEquals(IM2kData.IControle.IReperePiece.TYPEORIGINE_CENTER, curved.getTypeOrigine());
        assertTrue(curved.getReverseX());
        assertEquals(108, curved.getRayonPiece());

        // A longitudinal weld is cylindrical and keeps X unreversed. Its radius and R offset are
        // both 108.
        IM2kData.IControle.IReperePiece longitudinal = weldFrame("longitudinal");
        assertEquals(M2kData.Controle.ReperePiece.TypeCoord.CYLINDRIQUE.ordinal(), longitudinal.getTypeCoord());
        assertFalse(longitudinal.getReverseX());
        assertEquals(108, longitudinal.getRayonPiece());
        assertEquals(108, longitudinal.getOffsetR());
    }
}
