/*
 * Checks that a Laser built over the demo specs, with its allowed-alarm rules loaded from the
 * resource file, keeps only the alarms whose element is allowed for the instance's device type. It
 * also checks that AllowedLaserElements refuses an element name with nothing after its dot. Both
 * tests read the warnings from the shared TestApplication report.
 */
package research.ch.cern.unicos.plugins.extendedconfig.services.laser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.logging.Level;

import org.junit.Test;

import research.ch.cern.unicos.plugins.extendedconfig.TestApplication;
import research.ch.cern.unicos.plugins.extendedconfig.laser.allowedalarms.AllowedAlarm;
import research.ch.cern.unicos.utilities.IInstancesFacade;
import research.ch.cern.unicos.utilities.XMLInstancesFacade;
import research.ch.cern.unicos.utilities.XMLtoJavaMapper;

/**
 * The rules the LASER alarms rest on: which elements may raise an alarm.
 */
public class LaserRulesTest {

    /** Only its report is used. */
    private final TestApplication app = new TestApplication("laser-rules");

    @Test
    public void anAlarmNotAllowedForTheDeviceTypeIsReportedAndNotAdded() throws Exception {
        // The specs are read from the example folder, not from a copy, so this test writes nothing
        // to them.
        Laser laser = new Laser(new XMLInstancesFacade(new File("example/Specs/DemoSpecs.xml")));
        // The allowed alarms are set before any alarm is added; the warnings checked below come
        // from testing each added alarm against these rules.
        laser.setAllowedData(XMLtoJavaMapper.getXMLRootElementFromFile(
                "src/main/resources/ExtendedConfigGenerator/config/Laser/AllowedAlarms.xml",
                "research.ch.cern.unicos.plugins.extendedconfig.laser.allowedalarms", new ObjectFactoryExt()));
        IInstancesFacade specs = laser.getInstances();

        // Of these three alarms, StsReg01 on the AnalogInput TT101 and MPosR on the
        // AnalogParameter SP101 break the rules, and only PosSt on TT102 is kept.
        laser.addLaserAlarm("StsReg01", specs.findInstanceByName("TT101"), "F", 1, 1);
        laser.addLaserAlarm("MPosR", specs.findInstanceByName("SP101"), "F", 1, 1);
        laser.addLaserAlarm("PosSt", specs.findInstanceByName("TT102"), "F", 1, 1);
        laser.generateTrees();

        // There is one warning per refused alarm, joined by newlines in the order the alarms were
        // added.
        assertEquals("The alarm of the element 'StsReg01' is not allowed in the device type 'AnalogInput'\n"
                     + "The alarm of the element 'MPosR' is not allowed in the device type 'AnalogParameter'",
                     app.reported(Level.WARNING));
        assertEquals("TT102", laser.getJXPathContext().getValue("laserItem[1]/alias"));
        // XPath count() yields a Double, so the expected value is 1.0 rather than 1.
        assertEquals(1.0, laser.getJXPathContext().getValue("count(laserItem)"));
    }

    @Test
    public void anElementNameWithoutShortNameIsReported() {
        AllowedAlarm alarm = new AllowedAlarmExt();
        alarm.setDeviceType("AnalogInput");
        // The name ends with a dot and has nothing after it, which is the case the warning below
        // calls wrong.
        alarm.setElementName("ProcessInput.");
        AllowedLaserElements elements = new AllowedLaserElements();

        elements.addAllowedElement(alarm);

        // The whole report is the failure message, so a failed check shows every warning that was
        // raised.
        assertTrue(app.reported(Level.WARNING), app.reported(Level.WARNING).contains(
                "The element name 'ProcessInput.' defined in the 'AnalogInput' device type is wrong."));
        // A name that is reported as wrong is also not stored.
        assertFalse(elements.containsElementByName("ProcessInput."));
    }
}
