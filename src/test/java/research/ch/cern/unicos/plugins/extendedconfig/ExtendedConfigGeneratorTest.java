/*
 * JUnit tests that drive the plug-in against a copy of the sample application and check what it
 * leaves behind. One TestApplication is shared by the class and reset before each test, so every
 * test starts from the unchanged sample. Most tests run launcher commands ("instances", "Dip" or
 * "generate") and then read UnicosApplication.xml or the copied files back as plain text.
 * Parameters are checked with regular expressions over the file text, not through a parsed model.
 */
package research.ch.cern.unicos.plugins.extendedconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.FileSystemResource;

import research.ch.cern.unicos.core.CoreManager;
import research.ch.cern.unicos.plugins.extendedconfig.services.GenerationExecutorService;
import research.ch.cern.unicos.plugins.extendedconfig.services.dip.DipGenerator;
import research.ch.cern.unicos.plugins.interfaces.AGenerationPlugin;

/**
 * The plug-in's own jobs: start, insertion and upgrade of its block, generation info, transformations, editor.
 */
public class ExtendedConfigGeneratorTest {

    /**
     * Path, relative to the application folder, where the plug-in copies its rule templates.
     */
    private static final String RULES = "Resources/ExtendedConfigGenerator/rules/";

    /**
     * Static because it is built once per class, and its log handler is added once with it.
     */
    private static TestApplication app;

    @BeforeClass
    public static void createApplication() {
        app = new TestApplication("plugin");
    }

    @Before
    public void resetApplication() throws IOException {
        // Deletes the folder, copies the sample back and clears the captured log, so edits made by
        // one test never reach the next.
        app.reset();
    }

    @Test
    public void startBuildsThePluginContextUnderTheCoreOne() {
        // Loads the application through CoreManager without the launcher, so only the start of the
        // plug-in and the registration of the Dip generator are checked.
        CoreManager.loadApplication(app.file("UnicosApplication.xml"));

        assertTrue(ExtendedConfigGenerator.getPluginManager() instanceof ExtendedConfigGenerator);
        assertTrue(GenerationExecutorService.getGeneratorStatic("Dip") instanceof DipGenerator);
    }

    @Test
    public void firstStartInsertsTheBlockAndCopiesTheResources() throws Exception {
        app.run("instances", "Dip");

        assertEquals("1.0.0", parameter("Version"));
        assertTrue(app.file(RULES + "Dip_SelectInstances_Template.py").isFile());
        assertTrue(app.file("Resources/ExtendedConfigGenerator/config/Dip/AllowedPublications.xml").isFile());
    }

    @Test
    public void olderBlockIsUpgraded() throws Exception {
        // The first run inserts the current block; the next three lines then make it look older,
        // with a lower Version, a user template file and an edited rule template.
        app.run("instances", "Dip");
        // setParameter changes the first Version parameter found after the GeneralData name.
        app.setParameter("<name>GeneralData</name>", "Version", "0.9");
        app.setParameter("<name>Dip</name>", "SelectInstancesFile", "Mine.py");
        app.write(RULES + "Dip_SelectInstances_Template.py", "# changed");

        app.run("generate");

        assertEquals("1.0.0", parameter("Version"));
        assertEquals("Resources/ExtendedConfigGenerator/UserTemplates/Dip_SelectInstances_Template.py",
                     parameter("SelectInstancesFile"));
        // The rule template must equal the bundled classpath resource again, so the "# changed"
        // edit has to have been overwritten.
        assertEquals(IOUtils.resourceToString("/ExtendedConfigGenerator/rules/Dip_SelectInstances_Template.py",
                                              StandardCharsets.UTF_8), app.read(RULES + "Dip_SelectInstances_Template.py"));
    }

    @Test
    public void generationInfoIsWrittenAfterAGeneration() throws Exception {
        app.run("generate");

        // The three parameters must appear in this order, and both dates must start with four
        // digits.
        Matcher info = Pattern.compile("<name>GenerationInfo</name>\\s*<parameter>\\s*<name>InstancesConfigurationFileName</name>"
                + "\\s*<value>Specs/DemoSpecs.xml</value>\\s*</parameter>\\s*<parameter>\\s*<name>InstancesLastModified</name>"
                + "\\s*<value>\\d{4}-[^<]+</value>\\s*</parameter>\\s*<parameter>\\s*<name>LastGeneration</name>\\s*<value>\\d{4}-[^<]+</value>")
                .matcher(app.read("UnicosApplication.xml"));
        assertTrue("the Dip service's info", info.find());
        // A second find must succeed, so two matching GenerationInfo blocks are needed.
        assertTrue("the plug-in's info", info.find());
    }

    @Test
    public void transformationRunsItsTemplate() throws Exception {
        app.run("instances", "Dip");
        // The template writes the application name into Head.txt, in the parent folder of the
        // config resource; the test reads it from the application folder and expects "Demo".
        app.write("Demo.py", "import os\n\ndef GenerateHeadTail(config):\n"
                + "    folder = config.getConfigResource().getFile().getParent()\n"
                + "    open(os.path.join(folder, 'Head.txt'), 'w').write(config.getTechnicalParameter('GeneralData:ApplicationName'))\n");
        // Adds a Transformations entry named Demo whose TXT output runs Demo.py; replace throws if
        // the marker text is missing.
        app.replace("UnicosApplication.xml", "<name>Transformations</name>", "<name>Transformations</name>"
                + "<parameterList><name>Demo</name>"
                + "<parameterList><name>GeneralData</name><parameter><name>Generate</name><value>true</value></parameter></parameterList>"
                + "<parameterList><name>OutputParameters</name><parameter><name>OutputFolder</name><value>Output/Demo</value></parameter></parameterList>"
                + "<parameterList><name>OutputFormats</name><parameterList><name>TXT</name>"
                + "<parameter><name>Generate</name><value>true</value></parameter>"
                + "<parameter><name>Template</name><value>Demo.py</value></parameter>"
                + "<parameter><name>ConfigFolder</name><value>Output</value></parameter>"
                + "<parameter><name>HeadFile</name><value></value></parameter><parameter><name>TailFile</name><value></value></parameter>"
                + "<parameter><name>OutputFile</name><value>Demo.txt</value></parameter>"
                + "</parameterList></parameterList></parameterList>");

        app.run("generate");

        assertEquals("Demo", app.read("Head.txt"));
    }

    @Test
    public void fileLoadedActionAppliesTheFileAndGoesBackToTheApplication() throws Exception {
        AGenerationPlugin plugin = app.run("instances", "Dip");
        // The loaded file differs from the application only in the value "Demo", which becomes
        // "Loaded".
        app.write("Loaded.xml", app.read("UnicosApplication.xml").replace("<value>Demo</value>", "<value>Loaded</value>"));

        plugin.getGeneralEditor().loadFile(new FileSystemResource(app.file("Loaded.xml")));

        assertEquals("Loaded", CoreManager.getITechnicalParameters().getXMLConfigMapper()
                .getApplicationParameter("GeneralData:ApplicationName"));
        // Loading applies the values but leaves UnicosApplication.xml as the current config file.
        assertEquals(app.file("UnicosApplication.xml"), plugin.getGeneralEditor().getCurrentConfig().getFile());
    }

    private static String parameter(String name) throws IOException {
        // The name is put into the regex unescaped, and the group captures the value text of the
        // first parameter with that name.
        Matcher value = Pattern.compile("<name>" + name + "</name>\\s*<value>([^<]*)</value>").matcher(app.read("UnicosApplication.xml"));
        assertTrue(name, value.find());
        return value.group(1);
    }
}
