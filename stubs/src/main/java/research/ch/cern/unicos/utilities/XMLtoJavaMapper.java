/* Stand-in for UAB: JAXB reading of XML files. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.utilities;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;

/**
 * Reads XML files into JAXB objects. Failures are logged and give null.
 */
public final class XMLtoJavaMapper {

    /** The JAXB RI property giving the object factory used to create the items. */
    private static final String OBJECT_FACTORY_PROPERTY = "com.sun.xml.bind.ObjectFactory";

    private static final Logger LOGGER = Logger.getLogger(XMLtoJavaMapper.class.getName());

    private XMLtoJavaMapper() {
    }

    /**
     * Reads a file.
     *
     * @param path the file path
     * @param contextPath the JAXB context path (packages holding an ObjectFactory or jaxb.index)
     * @param objectFactory optional object factories (e.g. a subclassed ObjectFactory making subclassed items)
     * @return the root object (a JAXBElement is unwrapped), or null on failure
     */
    public static Object getXMLRootElementFromFile(String path, String contextPath, Object... objectFactory) {
        return unmarshal(new StreamSource(new File(path)), path, contextPath, objectFactory);
    }

    /**
     * Reads a stream.
     *
     * @param in the stream
     * @param contextPath the JAXB context path
     * @return the root object (a JAXBElement is unwrapped), or null on failure
     */
    public static Object getXMLRootElementFromStream(InputStream in, String contextPath) {
        return unmarshal(new StreamSource(in), "stream", contextPath);
    }

    /**
     * Reads a character stream.
     *
     * @param in the reader
     * @param contextPath the JAXB context path
     * @return the root object (a JAXBElement is unwrapped), or null on failure
     */
    public static Object getXMLRootElementFromReader(Reader in, String contextPath) {
        return unmarshal(new StreamSource(in), "reader", contextPath);
    }

    private static Object unmarshal(Source source, String what, String contextPath, Object... objectFactory) {
        try {
            JAXBContext context = JAXBContext.newInstance(contextPath, XMLtoJavaMapper.class.getClassLoader());
            Unmarshaller unmarshaller = context.createUnmarshaller();
            if (objectFactory != null && objectFactory.length > 0) {
                unmarshaller.setProperty(OBJECT_FACTORY_PROPERTY, objectFactory.length == 1 ? objectFactory[0] : objectFactory);
            }
            Object result = unmarshaller.unmarshal(source);
            return result instanceof JAXBElement ? ((JAXBElement<?>) result).getValue() : result;
        } catch (JAXBException | RuntimeException e) {
            String message = "The XML data (" + what + ") can't be read with the JAXB context " + contextPath + ": "
                    + (e.getMessage() != null ? e.getMessage() : String.valueOf(e.getCause()));
            UABLogger.getLogger().log(Level.SEVERE, message, UserReportGenerator.type.PROGRAM);
            LOGGER.log(Level.SEVERE, message, e);
            return null;
        }
    }
}
