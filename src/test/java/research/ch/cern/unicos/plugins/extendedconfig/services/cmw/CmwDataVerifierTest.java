/*
 * Tests the CMW config and publication verifiers directly, without running a job. Each check is
 * fed one XML element built from a string, and the result is checked together with the messages
 * logged through the shared TestApplication, which is reset before every test. The helpers config
 * and publication build complete elements and vary only the fields under test, so each rejection
 * can be traced to one field. The last test turns to XmlUtilities, which removes exact copies from
 * a whole element tree.
 */
package research.ch.cern.unicos.plugins.extendedconfig.services.cmw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import research.ch.cern.unicos.plugins.extendedconfig.TestApplication;
import research.ch.cern.unicos.plugins.extendedconfig.cmw.configs.CmwConfig;
import research.ch.cern.unicos.plugins.extendedconfig.cmw.publications.CmwPublication;
import research.ch.cern.unicos.plugins.extendedconfig.utilities.XmlUtilities;
import research.ch.cern.unicos.utilities.XMLInstancesFacade;

/**
 * The rules of the CMW configs and publications, checked by their verifiers.
 */
public class CmwDataVerifierTest {

    /**
     * Created once for the class and shared by all its tests; only its state is reset between
     * them.
     */
    private static TestApplication app;

    @BeforeClass
    public static void createApplication() {
        app = new TestApplication("cmwRules");
    }

    @Before
    public void resetApplication() throws Exception {
        app.reset();
    }

    @Test
    public void rejectsConfigsWithMissingFieldsOrADuplicatedName() throws Exception {
        CmwConfigDataVerifier verifier = new CmwConfigDataVerifier();
        Map<String, CmwConfig> configs = new HashMap<>();

        // The name is the only bad field here; config() fills in the domain, project, system and
        // accelerator.
        assertFalse(verifier.isCmwConfigValid(config("", "cfv-01"), configs));
        assertTrue(app.reported(Level.SEVERE).contains("The CMW Config name can't be null or empty."));
        assertFalse(verifier.isCmwConfigValid(config("CMW_A", ""), configs));
        assertTrue(app.reported(Level.SEVERE).contains("The fec can't be null or empty."));
        assertTrue(app.reported(Level.CONFIG).contains("Please, fill in the fec of the CMW config 'CMW_A'."));
        // The accelerator is the one field config() always sets, so it is left out of this element
        // to make it the only cause of the rejection.
        assertFalse(verifier.isCmwConfigValid(TestApplication.element("<cmwConfig configName=\"CMW_A\"><domain>CV</domain><project>P</project>"
            + "<system>S</system><fec>F</fec></cmwConfig>"), configs));
        assertTrue(app.reported(Level.SEVERE).contains("The accelerator can't be null or empty."));

        // A complete config whose name is not yet in the map passes. The map is filled by the test
        // below, not by this call, and only its key matters, so the value can be null.
        assertTrue(verifier.isCmwConfigValid(config("CMW_A", "cfv-01"), configs));
        configs.put("CMW_A", null);
        // The fec differs from the stored entry, yet the config is still refused: the duplicate
        // check compares names, not content.
        assertFalse(verifier.isCmwConfigValid(config("CMW_A", "cfv-02"), configs));
        assertTrue(app.reported(Level.WARNING).contains("The CmwConfig with name 'CMW_A' already exists."));
    }

    @Test
    public void rejectsPublicationsWithMissingFieldsOrOfAWrongInstance() throws Exception {
        CmwPublicationDataVerifier verifier = new CmwPublicationDataVerifier();
        // CMW_TANKS is the config every publication() element refers to, and it is the only known
        // one. A null value is enough for these checks, since only the name is looked up.
        Map<String, CmwConfig> configs = Collections.singletonMap("CMW_TANKS", null);
        // The specs file is what the verifier checks each alias and device type pair against.
        XMLInstancesFacade specs = new XMLInstancesFacade(app.file("Specs/DemoSpecs.xml"));

        // The baseline: every field is filled and TT101 exists as an AnalogInput, so later
        // rejections each come from one changed field.
        assertTrue(verifier.isDpeValid(publication("TT101", "AnalogInput", "float", false), configs, specs));
        assertFalse(verifier.isDpeValid(publication("TT101", "AnalogInput", "", false), configs, specs));
        assertTrue(app.reported(Level.SEVERE).contains("There is some missing data for the instance 'TT101' in the input file. "
            + "All the fields are required."));
        // Without free data the device type is required, unlike the free-data case below.
        assertFalse(verifier.isDpeValid(publication("TT101", "", "float", false), configs, specs));

        // Free data needs neither an alias nor a device type, but the other fields
        assertTrue(verifier.isDpeValid(publication("", "", "int", true), configs, specs));
        // Free data still needs a value, and the message names the two exempt fields.
        assertFalse(verifier.isDpeValid(publication("Counter", "", "", true), configs, specs));
        assertTrue(app.reported(Level.SEVERE).contains("There is some missing data for the instance 'Counter' in the input file. "
            + "All the fields except 'deviceType' and 'alias' are required."));

        // TT101 exists in the specs, but not as a DigitalInput, so the check looks up the alias
        // and device type as a pair.
        assertFalse(verifier.isDpeValid(publication("TT101", "DigitalInput", "float", false), configs, specs));
        assertTrue(app.reported(Level.SEVERE).contains(
            "The instance 'TT101' of the device type 'DigitalInput' doesn't exist in the specs file."));
    }

    @Test
    public void removesExactCopiesOfConfigsAndPublications() throws Exception {
        // The first and third configs are identical, while the second differs only in its fec. Two
        // remain afterwards, so the removal compares whole content, unlike the verifier's check by
        // name.
        Element configs = TestApplication.element("<cmwConfigs xmlns=\"http://www.configs.cmw.extendedconfig.plugins.unicos.cern.ch.research\">"
            + "<cmwConfig configName=\"CMW_A\"><fec>F</fec></cmwConfig><cmwConfig configName=\"CMW_A\"><fec>G</fec></cmwConfig>"
            + "<cmwConfig configName=\"CMW_A\"><fec>F</fec></cmwConfig></cmwConfigs>");
        XmlUtilities.getInstance().removeDuplicatedElements(configs, CmwConfig.class);
        assertEquals(2, configs.getElementsByTagName("cmwConfig").getLength());

        String publication = "<cmwPublication><alias>TT101</alias><dpe>.FEDeviceOutputs.PosSt</dpe></cmwPublication>";
        // The publications are TT101, TT102 and TT101 again, so only the second TT101 is an exact
        // copy, which leaves 2.
        Element publications = TestApplication.element("<cmwPublications xmlns=\"http://www.publications.cmw.extendedconfig.plugins.unicos.cern.ch.research\">"
            + publication + publication.replace("TT101", "TT102") + publication + "</cmwPublications>");
        XmlUtilities.getInstance().removeDuplicatedElements(publications, CmwPublication.class);
        assertEquals(2, publications.getElementsByTagName("cmwPublication").getLength());
    }

    /**
     * Builds a complete config in which only the name and the fec vary; empty strings give empty
     * elements.
     */
    private static Element config(String name, String fec) throws Exception {
        return TestApplication.element("<cmwConfig configName=\"" + name + "\"><domain>CV</domain><project>DEMO</project><system>TANKS</system>"
            + "<fec>" + fec + "</fec><accelerator>LHC</accelerator></cmwConfig>");
    }

    /**
     * Builds a publication for config CMW_TANKS in which only the alias, device type, value and
     * free-data flag vary.
     */
    private static Element publication(String alias, String deviceType, String value, boolean freeData) throws Exception {
        return TestApplication.element("<cmwPublication><alias>" + alias + "</alias><deviceType>" + deviceType + "</deviceType>"
            + "<cmwConfig>CMW_TANKS</cmwConfig><dpe>.FEDeviceOutputs.PosSt</dpe><property>Acquisition</property>"
            + "<direction>out</direction><value>" + value + "</value><time>longlongnano</time><cmwDevice>DEMO.TANKS</cmwDevice>"
            + "<freeData>" + freeData + "</freeData></cmwPublication>");
    }

}
