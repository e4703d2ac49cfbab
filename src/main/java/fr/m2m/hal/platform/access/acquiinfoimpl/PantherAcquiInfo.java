/*
 * Reads and writes the acquisition description as XML through JAXB, and answers IAcquiInfo from
 * the bound AcquiInfo. Each salvo is wrapped in a PantherRafaleAcquiInfo view, the flags pass
 * straight through, and the coder-resolution and acquisition-offset lists are copied into
 * primitive arrays. read and write each build a fresh JAXBContext per call and turn any
 * JAXBException into an IOException, so callers handle a single failure type for both parsing and
 * file errors.
 */
package fr.m2m.hal.platform.access.acquiinfoimpl;

import fr.m2m.capture.modelacqui.IAcquiInfo;
import fr.m2m.capture.modelacqui.IRafaleAcquiInfo;
import fr.m2m.hal.platform.access.acquimodel.AcquiInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

/**
 * {@link IAcquiInfo} over the acquiInfo.xml file that a Panther recording carries.
 */
public class PantherAcquiInfo implements IAcquiInfo {
    /**
     * Name of the root element that write produces; marshalling through a JAXBElement gives the
     * output this root.
     */
    private static final QName ROOT = new QName("acquiInfo");

    private final AcquiInfo acquiInfo;

    public PantherAcquiInfo(AcquiInfo acquiInfo) {
        this.acquiInfo = acquiInfo;
    }

    /**
     * Reads an acquiInfo.xml file.
     */
    public static PantherAcquiInfo read(String fileName) throws IOException {
        try {
            // Unmarshalling with a declared type binds the root element to AcquiInfo whatever that
            // element is named.
            JAXBElement<AcquiInfo> root = JAXBContext.newInstance(AcquiInfo.class).createUnmarshaller()
                    .unmarshal(new StreamSource(new File(fileName)), AcquiInfo.class);
            return new PantherAcquiInfo(root.getValue());
        } catch (JAXBException e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes an acquiInfo.xml file.
     */
    public static void write(AcquiInfo acquiInfo, File file) throws IOException {
        try {
            Marshaller marshaller = JAXBContext.newInstance(AcquiInfo.class).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.marshal(new JAXBElement<>(ROOT, AcquiInfo.class, acquiInfo), file);
        } catch (JAXBException e) {
            throw new IOException(e);
        }
    }

    @Override
    public IRafaleAcquiInfo[] getRafales() {
        // New wrappers are built on every call, in list order, each reading the same bound salvo
        // object rather than a copy of it.
        return acquiInfo.getRafale().stream().map(PantherRafaleAcquiInfo::new).toArray(IRafaleAcquiInfo[]::new);
    }

    @Override
    public boolean isAcquiTime() {
        return acquiInfo.isAcquiTemps();
    }

    @Override
    public boolean hasTrajSecondaire() {
        return acquiInfo.isHasTrajSecondaire();
    }

    @Override
    public double[] getCodeurResolution() {
        return toArray(acquiInfo.getCodeurResolution());
    }

    @Override
    public double[] getAcquiOffsets() {
        return toArray(acquiInfo.getAcquiOffsets());
    }

    private static double[] toArray(List<Double> values) {
        // Unboxes each value into a new array, so changes to the array do not reach the bound
        // list; a null entry would throw NullPointerException.
        return values.stream().mapToDouble(Double::doubleValue).toArray();
    }
}
