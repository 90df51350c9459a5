/*
 * Runs the LHCLogging jobs through TestApplication on a copy of the sample application. The copy
 * is created once for the class and reset before each test, so file edits made by one test do not
 * reach the next. Each test then parses the written XML with items(), which keys every
 * lhcLoggingItem by alias/dpe in file order, and checks item fields, archives, hierarchies and the
 * warning report.
 */
package research.ch.cern.unicos.plugins.extendedconfig.services.lhclogging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import research.ch.cern.unicos.plugins.extendedconfig.TestApplication;

/**
 * The LHC logging jobs run through the launcher on a copy of the sample application.
 */
public class LHCLoggingTest {

    /**
     * The file written by generate. Here the hierarchy is written as nested node markup.
     */
    private static final String OUTPUT = "Output/LHCLogging/LHCLogging_Demo.xml";

    /**
     * The item list written by the instances job, and also by generate when it works from
     * templates. Here the hierarchy is a slash-separated path.
     */
    private static final String ITEMS = "Output/LHCLogging/LHCLoggingItems.xml";

    private static TestApplication app;

    @BeforeClass
    public static void createApplication() {
        app = new TestApplication("lhclogging");
    }

    @Before
    public void resetApplication() throws Exception {
        app.reset();
    }

    @Test
    public void generatesTheLoggedItemsOfTheUserFile() throws Exception {
        // Appends an SP101 MPosR item just before the closing root tag of the user file. The
        // expected warnings show that generate refuses it, along with the sample file's own TT102
        // MPosR item.
        app.replace("UserFiles/LHCLogging/LHCLoggingItems.xml", "</lhcLoggingItems>", "<lhcLoggingItem><log>true</log><alias>SP101</alias>"
                + "<deviceType>AnalogParam</deviceType><dpe>MPosR</dpe><hierarchy>Demo</hierarchy></lhcLoggingItem></lhcLoggingItems>");

        app.run("generate");

        // The map keeps file order, so the keySet string checks both which items were written and
        // their order; neither refused item is among them.
        Map<String, Element> items = items(OUTPUT);
        assertEquals("[TT101/.ProcessInput.PosSt, TT101/.ProcessInput.evStsReg01, LS101/.ProcessInput.PosSt, "
                + "/_unPlc_plcdemo.communication.counter]", items.keySet().toString());
        assertEquals("[_ValueArchive_7]", text(items.get("TT101/.ProcessInput.PosSt"), "archive"));
        assertEquals("[_ValueArchive_8]", text(items.get("TT101/.ProcessInput.evStsReg01"), "archive"));
        assertEquals("[_ValueArchive_6]", text(items.get("LS101/.ProcessInput.PosSt"), "archive"));
        assertEquals("[_ValueArchive_7]", text(items.get("/_unPlc_plcdemo.communication.counter"), "archive"));
        // The hierarchy element holds the node markup as escaped text, and getTextContent returns
        // it unescaped.
        assertEquals("<node name=\"Demo\"><node name=\"Tanks\"><node name=\"Temperatures\"></node></node></node>",
                     text(items.get("TT101/.ProcessInput.PosSt"), "hierarchy"));
        assertTrue(app.reported(Level.WARNING)
                .contains("The logging of the dpe 'MPosR' is not allowed for the instance: 'TT102', type: 'AnalogInput'"));
        assertTrue(app.reported(Level.WARNING)
                .contains("The logging of the dpe 'MPosR' is not allowed for the instance: 'SP101', type: 'AnalogParam'"));
    }

    @Test
    public void generatesAnItemPerAllowedElementOfEveryInstanceAndPlc() throws Exception {
        // Adds a second Siemens PLC after the first one, whose PLCName value plctwo becomes part
        // of its counter dpe and its item name.
        app.replace("UnicosApplication.xml", "</SiemensPLC>", "</SiemensPLC><SiemensPLC><name>PLC_TWO</name>"
                + "<parameter><name>PLCName</name><value>plctwo</value></parameter></SiemensPLC>");

        app.run("instances", "LHCLogging");

        Map<String, Element> items = items(ITEMS);
        assertEquals(12, items.size());
        // A PLC counter item is named PLCName:COUNTER.
        assertEquals("plctwo:COUNTER", text(items.get("/_unPlc_plctwo.communication.counter"), "name"));
        assertEquals("true", text(items.get("TT101/evStsReg01"), "log"));
        assertEquals("false", text(items.get("TT103/PosSt"), "log"));
        assertEquals("SP102:MPOSR", text(items.get("SP102/MPosR"), "name"));
        Element plc = items.get("/_unPlc_plcdemo.communication.counter");
        assertEquals("SiemensPLC", text(plc, "deviceType"));
        assertEquals("plcdemo communication counter", text(plc, "description"));
        // No warning is expected, unlike the generate test, whose user file holds refused items.
        assertEquals("", app.reported(Level.WARNING));
    }

    @Test
    public void generatesFromTheTemplates() throws Exception {
        // This first run comes before the edit below, which needs the LHCLogging
        // GenerateFromTemplates parameter to be present in UnicosApplication.xml.
        app.run("instances", "LHCLogging");
        // (?s) lets .*? cross line ends, and the lazy match stops at the first
        // GenerateFromTemplates after the LHCLogging name. $1 keeps everything up to the value, so
        // only that false turns into true.
        app.write("UnicosApplication.xml", app.read("UnicosApplication.xml").replaceFirst(
                "(?s)(<name>LHCLogging</name>.*?<name>GenerateFromTemplates</name>\\s*<value>)false", "$1true"));
        for (String template : new String[] {"SelectInstances", "RenamePublicationData"}) {
            String name = "LHCLogging_" + template + "_Template.py";
            FileUtils.copyFile(app.file("Resources/ExtendedConfigGenerator/rules/" + name),
                               app.file("Resources/ExtendedConfigGenerator/UserTemplates/" + name));
        }
        // With both folders deleted, generate has to rebuild the item list and the output from the
        // templates alone; items() fails if a file is not written.
        FileUtils.deleteDirectory(app.file("Output/LHCLogging"));
        FileUtils.deleteDirectory(app.file("UserFiles/LHCLogging"));

        app.run("generate");

        assertTrue(app.reported(Level.INFO).contains("Generating LHCLogging data from Jython templates."));
        assertEquals("Demo/Tanks/Temperatures", text(items(ITEMS).get("TT101/PosSt"), "hierarchy"));
        Map<String, Element> items = items(OUTPUT);
        // Only level (LS) and temperature (TT) instances remain after the select template runs.
        assertEquals("[LS101, LS102, TT101, TT102]", aliases(items));
        assertEquals("DEMO.TT101:POSST", text(items.get("TT101/.ProcessInput.PosSt"), "name"));
        assertEquals("[_ValueArchive_7]", text(items.get("TT101/.ProcessInput.PosSt"), "archive"));
        assertEquals("<node name=\"Demo\"><node name=\"Tanks\"><node name=\"Levels\"></node></node></node>",
                     text(items.get("LS102/.ProcessInput.PosSt"), "hierarchy"));
        // Passes when no severe message mentions LHCLogging; a report with no SEVERE entries
        // passes as well.
        assertFalse(app.reported(Level.SEVERE).contains("LHCLogging"));
    }

    /** The items of a file, by alias/dpe, in order. */
    private static Map<String, Element> items(String path) throws Exception {
        // The existence check turns a missing output into a clear assertion failure instead of a
        // parse error.
        File file = app.file(path);
        assertTrue(path + " written", file.exists());
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                .getElementsByTagName("lhcLoggingItem");
        Map<String, Element> items = new LinkedHashMap<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element item = (Element) nodes.item(i);
            // If the same alias/dpe key appears twice, the later item replaces the earlier value
            // but keeps the earlier position in the map.
            items.put(text(item, "alias") + "/" + text(item, "dpe"), item);
        }
        return items;
    }

    private static String aliases(Map<String, Element> items) {
        // The aliases are sorted before distinct(), so repeated aliases are next to each other and
        // collapse into one.
        return items.values().stream().map(item -> text(item, "alias")).sorted().distinct().collect(Collectors.toList())
                .toString();
    }

    private static String text(Element item, String name) {
        // The search takes the first matching descendant at any depth. If the tag is missing,
        // item(0) returns null and the call throws a NullPointerException.
        return item.getElementsByTagName(name).item(0).getTextContent();
    }
}
