/*
 * Runs the DIP jobs through TestApplication on a copy of the sample application and checks the
 * files written under Output/Dip together with the logged messages. Each test resets the copy,
 * often edits its user files or resources with text replacements, and then runs "generate" or
 * "instances". The replacements match exact text, including its newlines and indentation, so they
 * depend on the layout of the sample files. The tests cover the XML and HTML output, the rejection
 * and removal of bad or duplicated entries, generation from Jython templates, the instances file,
 * and the recopying of newer resources.
 */
package research.ch.cern.unicos.plugins.extendedconfig.services.dip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import research.ch.cern.unicos.plugins.extendedconfig.TestApplication;

/**
 * The DIP jobs, run by the launcher on a copy of the sample application.
 */
public class DipTest {

    /**
     * The folder, relative to the application copy, that holds every file these tests read back.
     */
    private static final String OUTPUT = "Output/Dip/";

    private static TestApplication app;

    @BeforeClass
    public static void createApplication() {
        app = new TestApplication("dip");
    }

    @Before
    public void resetApplication() throws IOException {
        app.reset();
    }

    @Test
    public void generatesFromTheUserFiles() throws Exception {
        app.run("generate");

        String dip = app.read(OUTPUT + "Dip_Demo.xml");
        // The expected config line is followed directly by its first publication, so the attribute
        // order, the line break and the two-space indent must all match.
        assertTrue(dip.contains("<dipConfig name=\"DIP_TANKS\" publisher=\"DemoPublisher\" timeout=\"10\">\n"
                + "  <publication name=\"dip/demo/Tanks/Temperatures\" type=\"multiple\" tag=\"TT101\" dpe=\"TT101.ProcessInput.PosSt\" dataType=\"float\" buffer=\"0\"/>"));
        assertTrue(dip.contains("<publication name=\"dip/demo/Tank1/HighLevel\" type=\"simple\" tag=\"\" dpe=\"LS101.ProcessInput.PosSt\" dataType=\"bool\""));
        // The invalid publication is reported and left out, the one after it is still processed
        assertTrue(app.reported(Level.SEVERE).contains("The publication name is wrong: demo/Tank2/HighLevel"));
        assertFalse(dip.contains("LS102"));
        assertTrue(dip.contains("<publication name=\"dip/demo/Counter\" type=\"simple\" tag=\"\" dpe=\"DemoCounter.value\" dataType=\"int\""));

        // The HTML row shows, besides the XML data, the device number, the description and the
        // unit from the specs.
        assertTrue(app.read(OUTPUT + "Dip_Demo.html").contains("<td>dip/demo/Tanks/Temperatures</td><td>multiple</td><td>TT102</td>"
                + "<td>TT102</td><td>AnalogInput</td><td>00002</td><td>.ProcessInput.PosSt</td><td>float</td><td>Tank 2 temperature</td><td>degC</td>"));
    }

    @Test
    public void leavesOutInvalidConfigsAndFillsInAnEmptyElement() throws Exception {
        // Makes a timeout non-numeric and appends a second DIP_TANKS with another publisher, to
        // test both the rejection of a bad value and the duplicate check by name.
        app.replace("UserFiles/Dip/DipConfigs.xml", "<timeout>30</timeout>", "<timeout>abc</timeout>");
        app.replace("UserFiles/Dip/DipConfigs.xml", "</dipConfigs>",
                    "<dipConfig configName=\"DIP_TANKS\"><publisher>OtherPublisher</publisher><timeout>5</timeout></dipConfig></dipConfigs>");
        // Empties the element of the TT101 publication, which must then fall back to the default
        // element of its device type.
        app.replace("UserFiles/Dip/DipPublications.xml", "<element>PosSt</element>\n    <tag>TT101</tag>", "<element></element>\n    <tag>TT101</tag>");

        app.run("generate");

        String dip = app.read(OUTPUT + "Dip_Demo.xml");
        assertFalse(dip.contains("DIP_LEVELS") || dip.contains("OtherPublisher"));
        assertTrue(app.reported(Level.SEVERE).contains("The DIP config 'DIP_TANKS' already exists."));
        // The default element of the device type is published
        assertTrue(dip.contains("tag=\"TT101\" dpe=\"TT101.ProcessInput.PosSt\" dataType=\"float\""));
    }

    @Test
    public void leavesOutANamelessPublicationAndRemovesACopyWithoutTag() throws Exception {
        String publications = "UserFiles/Dip/DipPublications.xml";
        // Blanks the name of the TT102 publication only; the trailing "<tag>TT102" keeps the match
        // from hitting the TT101 entry.
        app.replace(publications, "<publicationName>Tanks/Temperatures</publicationName>\n    <element>PosSt</element>\n    <tag>TT102",
                    "<publicationName></publicationName>\n    <element>PosSt</element>\n    <tag>TT102");
        String ls101 = "<publicationName>dip/demo/Tank1/HighLevel</publicationName>\n    <element>PosSt</element>";
        // Drops the empty tag element from LS101, and the copy appended below has no tag element
        // either, so the two compare equal and the warning shows the tag as null.
        app.replace(publications, ls101 + "\n    <tag></tag>", ls101);
        app.replace(publications, "</dipPublications>", "<dipPublication><alias>LS101</alias><deviceType>DigitalInput</deviceType>"
                + "<dipConfig>DIP_LEVELS</dipConfig>" + ls101 + "<buffer>0</buffer><transformationType></transformationType>"
                + "<freeData>false</freeData></dipPublication></dipPublications>");

        app.run("generate");

        String dip = app.read(OUTPUT + "Dip_Demo.xml");
        assertTrue(app.reported(Level.SEVERE).contains("There is some missing data for the instance 'TT102'"));
        assertFalse(dip.contains("TT102"));
        assertTrue(app.reported(Level.WARNING).contains("The duplicated element 'DipPublication: LS101: null' has been removed."));
        // Two pieces mean LS101 occurs exactly once in the output.
        assertEquals(2, dip.split("LS101").length);
    }

    @Test
    public void generatesFromTheTemplates() throws Exception {
        // The instances run comes first. The rule templates are then copied into UserTemplates,
        // where the service takes them once GenerateFromTemplates is set to true.
        app.run("instances", "Dip");
        for (String template : new String[] {"Dip_SelectInstances_Template.py", "Dip_RenamePublicationData_Template.py"}) {
            FileUtils.copyFile(app.file("Resources/ExtendedConfigGenerator/rules/" + template),
                               app.file("Resources/ExtendedConfigGenerator/UserTemplates/" + template));
        }
        app.setParameter("<name>Dip</name>", "GenerateFromTemplates", "true");

        app.run("generate");

        assertTrue(app.read(OUTPUT + "DipConfigs.xml").contains("<dipConfig configName=\"DIP_DEMO\">"));
        // The tag is written in lowercase when generating from the templates.
        assertTrue(app.read(OUTPUT + "DipPublications.xml").contains("<tag>tt101</tag>"));
        assertTrue(app.read(OUTPUT + "Dip_Demo.xml").contains(
                "<publication name=\"dip/demo/Levels\" type=\"multiple\" tag=\"ls102\" dpe=\"LS102.ProcessInput.PosSt\" dataType=\"bool\""));
        assertTrue(app.read(OUTPUT + "Dip_Demo.html").contains("<h2>DIP config DIP_DEMO</h2>"));
    }

    @Test
    public void instancesFileListsTheDefaultElementOfEveryInstance() throws Exception {
        app.run("instances", "Dip");

        String instances = app.read(OUTPUT + "DipPublications.xml");
        // Counts 7 publications, one default element for each instance.
        assertEquals(7, instances.split("<dipPublication>").length - 1);
        for (String alias : new String[] {"TT101", "TT102", "TT103", "LS101", "LS102"}) {
            assertTrue(alias, instances.contains("<alias>" + alias + "</alias>\n        <deviceType>"));
        }
        // The config and the publication name are left empty for the user, and the element is the
        // default one of the device type, here MPosR.
        assertTrue(instances.contains("<alias>SP102</alias>\n        <deviceType>AnalogParameter</deviceType>\n"
                + "        <dipConfig></dipConfig>\n        <publicationName></publicationName>\n        <element>MPosR</element>"));
    }

    @Test
    public void newerResourcesAreCopiedIntoTheApplication() throws Exception {
        app.run("instances", "Dip");
        // Marks the copied resources as older and deletes one of their files; the next run copies
        // them again, which restores the version and the HTML head.
        app.replace("Resources/ExtendedConfigGenerator/config/Dip/Resources.xml", "<resourcesVersion>1.0.0", "<resourcesVersion>0.9");
        FileUtils.forceDelete(app.file("Resources/ExtendedConfigGenerator/config/Dip/HTML/Head.txt"));

        app.run("generate");

        assertTrue(app.read("Resources/ExtendedConfigGenerator/config/Dip/Resources.xml").contains("<resourcesVersion>1.0.0"));
        assertTrue(app.read(OUTPUT + "Dip_Demo.html").startsWith("<!DOCTYPE html>"));
    }
}
