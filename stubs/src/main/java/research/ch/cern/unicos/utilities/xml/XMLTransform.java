/* Stand-in for UAB: XML writing and XSLT transformation. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.utilities.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes XML documents to files (indented, UTF-8), either as they are or through an XSLT stylesheet.
 */
public class XMLTransform {

    private static final String INDENT_AMOUNT = "{http://xml.apache.org/xslt}indent-amount";

    private final Transformer transformer;

    private final boolean identity;

    /**
     * Creates an identity transformation (the document is written as it is).
     *
     * @throws TransformerConfigurationException if no transformer can be made
     */
    public XMLTransform() throws TransformerConfigurationException {
        this.transformer = TransformerFactory.newInstance().newTransformer();
        this.identity = true;
    }

    /**
     * Creates a transformation through an XSLT stylesheet.
     *
     * @param xslt the stylesheet
     * @throws TransformerConfigurationException if the stylesheet is invalid
     */
    public XMLTransform(InputStream xslt) throws TransformerConfigurationException {
        this.transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(xslt));
        this.identity = false;
    }

    /**
     * Sets a stylesheet parameter.
     *
     * @param name the parameter name
     * @param value the parameter value
     */
    public void setParameter(String name, Object value) {
        transformer.setParameter(name, value);
    }

    /**
     * Transforms a document into a file.
     *
     * @param doc the document (not modified)
     * @param out the output file; its parent folders are created
     * @throws TransformerException if the transformation or the writing fails
     */
    public void transform(Document doc, File out) throws TransformerException {
        Document copy = (Document) doc.cloneNode(true);
        removeIndentation(copy);
        write(new DOMSource(copy), out, isXmlOutput(copy));
    }

    /**
     * Transforms a source into a file.
     *
     * @param source the source
     * @param out the output file; its parent folders are created
     * @throws TransformerException if the transformation or the writing fails
     */
    public void transform(Source source, File out) throws TransformerException {
        if (identity && !(source instanceof DOMSource)) {
            // Read it as a document first so that its old indentation doesn't add to the new one.
            DOMResult result = new DOMResult();
            transformer.transform(source, result);
            transform((Document) result.getNode(), out);
            return;
        }
        Node node = source instanceof DOMSource ? ((DOMSource) source).getNode() : null;
        boolean xml = !(node instanceof Document) || isXmlOutput((Document) node);
        write(source, out, xml);
    }

    private void write(Source source, File out, boolean writeDeclaration) throws TransformerException {
        File parent = out.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new TransformerException("Can't create the folder " + parent);
        }
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        try {
            transformer.setOutputProperty(INDENT_AMOUNT, "2");
        } catch (IllegalArgumentException e) {
            // Not every transformer knows this property.
        }
        boolean ownDeclaration = identity && writeDeclaration;
        if (identity) {
            // The JDK's serializer puts the root element on the declaration's line: write the declaration here.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        }
        try (OutputStream stream = new FileOutputStream(out);
             Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8)) {
            if (ownDeclaration) {
                writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.lineSeparator());
            }
            transformer.transform(source, new StreamResult(writer));
        } catch (IOException e) {
            throw new TransformerException("Can't write " + out + ": " + e.getMessage(), e);
        }
    }

    /** An identity transform writes HTML (no declaration) for a document whose root is "html". */
    private static boolean isXmlOutput(Document doc) {
        Element root = doc.getDocumentElement();
        return root == null || !"html".equalsIgnoreCase(root.getNodeName());
    }

    /** Removes the whitespace-only text between elements, so that the output is indented once. */
    private static void removeIndentation(Node node) {
        Node child = node.getFirstChild();
        boolean hasElements = false;
        for (Node c = child; c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                hasElements = true;
                break;
            }
        }
        while (child != null) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && hasElements && child.getNodeValue().trim().isEmpty()) {
                node.removeChild(child);
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                removeIndentation(child);
            }
            child = next;
        }
    }
}
