/*
 * Runs the LASER jobs through TestApplication on a copy of the sample application. The tests
 * either edit the user alarms file and run "generate", or run "instances", and each then reads
 * Laser_Demo.xml or LaserAlarms.xml back with the items helper. That helper turns every laserItem
 * into one sorted "a|b|c" string, so the expectations don't depend on the order of the file. The
 * last test switches the service to Jython templates, appends a duplicate alarm to one template
 * and checks both the warning and the 7 items written.
 */
package research.ch.cern.unicos.plugins.extendedconfig.services.laser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import research.ch.cern.unicos.plugins.extendedconfig.TestApplication;

/**
 * The LASER jobs run through the launcher on a copy of the sample application.
 */
public class LaserGeneratorTest {

    /**
     * The generated alarm list for the application.
     */
    private static final String OUTPUT = "Output/Laser/Laser_Demo.xml";

    /**
     * The alarms file that is written with the Laser output.
     */
    private static final String LASER_FILE = "Output/Laser/LaserAlarms.xml";

    private static TestApplication app;

    @BeforeClass
    public static void createApplication() {
        app = new TestApplication("laser");
    }

    @Before
    public void resetApplication() throws IOException {
        app.reset();
    }

    @Test
    public void generatesTheItemsToGenerateOfTheUserFile() throws Exception {
        // Appends two items meant to be refused: TT101 under the misspelled device type
        // AnalogInpt, and TT199, which the specs don't contain.
        app.replace("UserFiles/Laser/LaserAlarms.xml", "</laserItems>", "<laserItem><generate>true</generate><alias>TT101</alias>"
                + "<deviceType>AnalogInpt</deviceType><dpe>PosSt</dpe></laserItem><laserItem><generate>true</generate><alias>TT199</alias>"
                + "<deviceType>AnalogInput</deviceType><dpe>PosSt</dpe><description>#SCADADeviceGraphics:Unit#</description></laserItem></laserItems>");

        app.run("generate");

        // Only the items from the user file that are to be generated and valid remain, with the
        // element written as its full path and the type in capitals.
        assertEquals(Arrays.asList(
                "LS101|1|.ProcessInput.PosSt|BOOLEAN|Tank 1 high level reached",
                "LS102|0|.ProcessInput.PosSt|BOOLEAN|Tank 2 high level lost",
                "TT101|1|.ProcessInput.PosSt|FLOAT|Tank 1 temperature above 85 degC"),
                     items(OUTPUT, "alias", "range", "dpe", "alarmType", "description"));
        // The warnings text is also the failure message, so a failure shows what was logged; no
        // warning may mention LASER in any case.
        assertFalse(app.reported(Level.WARNING), app.reported(Level.WARNING).toUpperCase().contains("LASER"));
        assertTrue(app.reported(Level.WARNING).contains("The alarm of the element 'PosSt' is not allowed in the device type 'AnalogInpt'"));
        assertTrue(app.reported(Level.WARNING).contains("The instance 'TT199' of the device type 'AnalogInput' doesn't exist in the specs file."));
    }

    @Test
    public void instancesListTheRangesOfEveryAllowedAlarmOfEveryInstance() throws Exception {
        // The ranges listed for each instance come from the specs, in the form explained below.
        app.run("instances", "Laser");

        // TT102 has no HH threshold and range 2 is neither alarm-off nor tied to a specs field; TT103 is a SPARE;
        // LS101 raises its alarm on TRUE, LS102 on FALSE.
        assertEquals(Arrays.asList(
                "LS101|0|OFF|true|PosSt|DEMO_LS101_LEVEL|Tank 1 high level cleared",
                "LS101|1|ON|true|PosSt|DEMO_LS101_LEVEL|Tank 1 high level reached",
                "LS102|0|ON|true|PosSt|DEMO_LS102_LEVEL|Tank 2 high level lost",
                "LS102|1|OFF|true|PosSt|DEMO_LS102_LEVEL|Tank 2 high level back",
                "TT101|0|OFF|true|PosSt|DEMO_TT101_TEMP|Tank 1 temperature normal",
                "TT101|1|ON|true|PosSt|DEMO_TT101_TEMP|Tank 1 temperature above 85 degC",
                "TT102|0|OFF|true|PosSt|DEMO_TT102_TEMP|Tank 2 temperature normal",
                "TT103|0|OFF|false|PosSt|DEMO_TT103_TEMP|SPARE normal",
                "TT103|1|ON|false|PosSt|DEMO_TT103_TEMP|SPARE above 85 degC"),
                     items(LASER_FILE, "alias", "range", "state", "generate", "dpe", "name", "description"));
        // The instances run must log no warning at all.
        assertEquals("", app.reported(Level.WARNING));
    }

    @Test
    public void generatesFromTheTemplates() throws Exception {
        app.run("generate");
        String xml = app.read("UnicosApplication.xml");
        // Finds the first GenerateFromTemplates after the Laser service's name and flips the first
        // "false" after it. This relies on that parameter's value being the next "false" in the
        // file.
        int at = xml.indexOf("GenerateFromTemplates", xml.indexOf("<name>Laser</name>"));
        app.write("UnicosApplication.xml", xml.substring(0, at) + xml.substring(at).replaceFirst("false", "true"));
        for (String template : new String[] {"Laser_SelectInstances_Template.py", "Laser_RenamePublicationData_Template.py"}) {
            FileUtils.copyFile(app.file("Resources/ExtendedConfigGenerator/rules/" + template),
                               app.file("Resources/ExtendedConfigGenerator/UserTemplates/" + template));
        }
        // The alarms of TT101 are added a second time
        FileUtils.writeStringToFile(app.file("Resources/ExtendedConfigGenerator/UserTemplates/Laser_SelectInstances_Template.py"),
                "    laser.addLaserAlarm(\"PosSt\", specs.findInstanceByName(\"TT101\"), \"DEMO_TEMPERATURE\", 1, 10)\n", "UTF-8", true);
        // Deletes the whole output so that everything read afterwards comes from the template run.
        FileUtils.deleteDirectory(app.file("Output"));

        app.run("generate");

        assertTrue(app.reported(Level.INFO), app.reported(Level.INFO).contains("Generating Laser data from Jython templates."));
        assertTrue(app.reported(Level.WARNING).contains("The alarm of the instance: 'TT101', element: 'PosSt' is already defined."));
        List<String> written = items(LASER_FILE, "alias", "range", "dpe", "faultFamily", "faultCode", "description");
        // The repeated TT101 alarms are only warned about, so still 7 items are written, the same
        // count as the dpe check below.
        assertEquals(7, written.size());
        assertTrue(written.toString(), written.contains("LS101|1|PosSt|DEMO_LEVEL|20|DEMO_LS101_LEVEL: Tank 1 high level reached"));
        assertTrue(written.toString(), written.contains("TT103|0|PosSt|DEMO_TEMPERATURE|10|DEMO_TT103_TEMP: SPARE normal"));
        assertEquals(7, items(OUTPUT, "dpe").stream().filter(".ProcessInput.PosSt"::equals).count());
        assertFalse(app.reported(Level.SEVERE), app.reported(Level.SEVERE).contains("Laser"));
    }

    /** The laserItem elements of a file (which must be well-formed), each as its fields' texts joined by '|', sorted. */
    private static List<String> items(String path, String... fields) throws Exception {
        File file = app.file(path);
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("laserItem");
        List<String> items = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            List<String> values = new ArrayList<>();
            for (String field : fields) {
                values.add(((Element) nodes.item(i)).getElementsByTagName(field).item(0).getTextContent());
            }
            items.add(String.join("|", values));
        }
        // Sorting makes the lists comparable whatever order the file has.
        Collections.sort(items);
        return items;
    }
}
