/*
 * Runs the CMW jobs end to end on a copy of the sample application. Each test resets the shared
 * TestApplication, runs "generate" and checks the HTML written to Output/Cmw and the messages
 * logged. One test reads the service's private map of allowed publications by reflection. It then
 * removes a type mapping, showing that CMW output stops while DIP output is still written. The
 * last test builds the Spring context of the plugin on top of the loaded application and compares
 * the OLProc panel columns with the defaults.
 */
package research.ch.cern.unicos.plugins.extendedconfig.services.cmw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.logging.Level;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import research.ch.cern.unicos.core.CoreManager;
import research.ch.cern.unicos.plugins.extendedconfig.ExtendedConfigGenerator;
import research.ch.cern.unicos.plugins.extendedconfig.TestApplication;
import research.ch.cern.unicos.plugins.olproc.cmw.view.components.provider.impl.DefaultDipCmwConfigPanelStaticDataProvider;
import research.ch.cern.unicos.plugins.olproc.publication.view.main.dipcmw.components.provider.IDipCmwConfigPanelStaticDataProvider;

/**
 * The CMW jobs run through the UAB stand-in's launcher on a copy of the sample application.
 */
public class CmwGeneratorTest {

    private static TestApplication app;

    @BeforeClass
    public static void createApplication() {
        app = new TestApplication("cmw");
    }

    @Before
    public void resetApplication() throws Exception {
        app.reset();
    }

    @Test
    public void generatesTheValidConfigsAndPublicationsPerCmwDevice() throws Exception {
        app.run("generate");

        String html = app.read("Output/Cmw/Cmw_Demo.html");
        assertTrue(html.contains("<td>CMW_TANKS</td><td>CV</td><td>DEMO</td><td>TANKS</td>"));
        assertTrue(html.contains("<td>CMW_LEVELS</td>"));
        assertFalse(html.contains("CMW_SPARE"));
        // Each device lists all its valid publications, the invalid ones are left out
        String tanks = html.substring(html.indexOf("CMW device DEMO.TANKS"), html.indexOf("CMW device DEMO.LEVELS"));
        String levels = html.substring(html.indexOf("CMW device DEMO.LEVELS"));
        // Counts table rows. split yields one more piece than there are separators, so
        // "a<tr><td>b<tr><td>c" gives 3 pieces, that is 2 rows.
        assertEquals(3, tanks.split("<tr><td>").length - 1);
        assertTrue(tanks.contains("<td>TT101</td><td>AnalogInput</td><td>CMW_TANKS</td><td>.FEDeviceOutputs.StsReg01</td>"));
        assertTrue(tanks.contains("<td>TT102</td>"));
        assertEquals(2, levels.split("<tr><td>").length - 1);
        assertTrue(levels.contains("<td>LS101</td>"));
        // A free-data publication has no device type, so its second cell is empty.
        assertTrue(levels.contains("<td>DemoCounter</td><td></td><td>CMW_LEVELS</td><td>.value</td>"));
        // The lowercase CMW device name is rejected with a warning rather than a severe error, and
        // nothing of it reaches the page.
        assertFalse(html.contains("TT103") || html.contains("LS102") || html.contains("demo.levels"));

        String errors = app.reported(Level.SEVERE);
        assertTrue(errors.contains("The fec can't be null or empty."));
        assertTrue(errors.contains("The CMW Config 'CMW_OTHER' doesn't exist."));
        assertTrue(app.reported(Level.WARNING).contains("CMW Device (demo.levels) for LS102 cannot contain lowercase."));
    }

    @Test
    public void allowsTheCommunicatedAttributesWithTheirMappedTypes() throws Exception {
        ExtendedConfigGenerator plugin = (ExtendedConfigGenerator) app.run("generate");

        // The allowed publications write no output of their own: they are what the service was given
        Field field = Cmw.class.getDeclaredField("allowedPublicationsMap");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, CmwAllowedPublicationElements> allowed = (Map<String, CmwAllowedPublicationElements>) field
            .get(plugin.getServiceInstance("Cmw"));
        assertEquals("float", allowed.get("AnalogInput").getElementByName(".FEDeviceOutputs.PosSt").getValue());
        assertEquals("int", allowed.get("AnalogInput").getElementByName(".FEDeviceOutputs.StsReg01").getValue());
        // Elements can be found by their short name as well as by the full name with its leading
        // path.
        assertEquals("bool", allowed.get("DigitalInput").getElementByShortName("PosSt").getValue());
        assertEquals("longlongnano", allowed.get("DigitalInput").getElementByShortName("PosSt").getTime());
        // Besides those of the allowed publications file
        assertEquals("in", allowed.get("AnalogParameter").getElementByName(".FEDeviceManualRequests.MPosR").getDirection());
        assertEquals("out", allowed.get("AnalogParameter").getElementByName(".FEDeviceOutputs.PosSt").getDirection());

        // The user takes BOOL out of the mapping types: the CMW generation stops, the other services go on
        app.replace("Resources/ExtendedConfigGenerator/config/Cmw/MappingTypes.xml",
                    "<cmwMappingType><primitiveType>BOOL</primitiveType><cmwType>bool</cmwType></cmwMappingType>", "");
        // The file from the first run is deleted so that the check for its absence below reflects
        // only the second run; assertTrue also proves it was written before.
        assertTrue(app.file("Output/Cmw/Cmw_Demo.html").delete());
        app.run("generate");

        assertTrue(app.reported(Level.SEVERE).contains(
            "For device type DigitalInput element .FEDeviceOutputs.PosSt with type BOOL does not exist in type mapping."));
        assertFalse(app.file("Output/Cmw/Cmw_Demo.html").exists());
        // The DIP service runs in the same job and still writes its file.
        assertTrue(app.file("Output/Dip/Dip_Demo.html").exists());
    }

    @Test
    public void providesTheOlprocPanelColumnsWithTheClassName() throws Exception {
        // Loads the application first, because the context below uses the core beans factory as
        // its parent.
        CoreManager.loadApplication(app.file("UnicosApplication.xml"));
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
            new String[] { "spring/extended-config-generator.xml" }, CoreManager.getCoreBeansFactory())) {
            IDipCmwConfigPanelStaticDataProvider provider = context.getBean(IDipCmwConfigPanelStaticDataProvider.class);

            DefaultDipCmwConfigPanelStaticDataProvider defaults = new DefaultDipCmwConfigPanelStaticDataProvider();
            String[] publisherColumns = defaults.getPublisherTableColumnNames();
            // The expected array is the default one with only column 7 renamed; the data table
            // columns must stay equal to the defaults.
            publisherColumns[7] = "Class Name";
            assertArrayEquals(publisherColumns, provider.getPublisherTableColumnNames());
            assertArrayEquals(defaults.getDataTableColumnNames(), provider.getDataTableColumnNames());
        }
    }
}
