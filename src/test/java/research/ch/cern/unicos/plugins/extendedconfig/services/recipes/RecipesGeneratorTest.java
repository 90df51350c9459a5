/*
 * Runs the Recipes service jobs through TestApplication on a copy of the sample application,
 * created once and reset before each test. The tests read the written files as strings: the
 * semicolon-separated import file, the HTML summary, the user instance and class files, and the
 * backup left by a resource upgrade. Occurrences are counted with split(...).length - 1.
 */
package research.ch.cern.unicos.plugins.extendedconfig.services.recipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.logging.Level;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import research.ch.cern.unicos.plugins.extendedconfig.TestApplication;

/**
 * The jobs of the Recipes service, run through the launcher on a copy of the sample application.
 */
public class RecipesGeneratorTest {

    private static TestApplication app;

    @BeforeClass
    public static void createApplication() {
        app = new TestApplication("recipes");
    }

    @Before
    public void reset() throws Exception {
        app.reset();
    }

    @Test
    public void generatesFromTheUserClassFile() throws Exception {
        app.run("generate");

        // A class line lists its fields separated by semicolons, with its DPEs joined by commas.
        // An instance line ends with dpe=value pairs joined by commas.
        String importFile = app.read("Output/Recipes/Recipes_Demo.txt");
        assertTrue(importFile.contains(
                "RecipeClass;Tank1Setpoints;Setpoints;Tank 1 temperature setpoint;SP101;SP101.ProcessOutput.MPosR\n"));
        assertTrue(importFile.contains("RecipeInstance;TanksSetpointsAndRanges;TanksSetpointsAndRanges_Initial;"
                + "Initial recipe of TanksSetpointsAndRanges;true;"
                + "SP101.ProcessOutput.MPosR=20,SP102.ProcessOutput.MPosR=35,SP102.ProcessOutput.PMaxRan=100\n"));
        // SP103 is missing from the specs, so its row leaves only the warning checked at the end.
        assertFalse(importFile.contains("SP103"));

        String html = app.read("Output/Recipes/Recipes_Demo.html");
        assertTrue(html.contains("<h2>Recipe class Tank1Setpoints</h2>\n<p>Initial recipe Tank1Setpoints_Initial, 1 value(s).</p>"));
        // The last class: its count and its three value rows, no row left of its instance header
        assertTrue(html.contains("<p>Initial recipe TanksSetpointsAndRanges_Initial, 3 value(s).</p>"));
        // n occurrences give n + 1 pieces. This count holds because the HTML does not end with the
        // searched text; split drops trailing empty strings.
        assertEquals(3, html.split("<tr><td>TanksSetpointsAndRanges_Initial</td>").length - 1);
        assertTrue(html.contains("<td>SP102</td><td>AnalogParameter</td><td>Tank 2 temperature setpoint</td>"
                + "<td>ProcessOutput.PMaxRan</td><td>100</td><td>degC</td><td>0 - 100</td>"));

        assertTrue(app.reported(Level.WARNING).contains(
                "Recipe class 'Tank1Setpoints': the device SP103 (AnalogParameter) is not in the specs"));
    }

    @Test
    public void generateRecipeInstancesActionWritesAnInitialRecipePerClass() throws Exception {
        app.run("instances", "Recipes");

        String instances = app.read("UserFiles/Recipes/RecipeInstances.xml");
        // Two classes give two initial recipes, one for each class.
        assertEquals(2, instances.split("<initialRecipe>true</initialRecipe>").length - 1);
        assertTrue(instances.contains("<instanceName>Tank1Setpoints_Initial</instanceName>"));
        assertTrue(instances.contains("<instanceName>TanksSetpointsAndRanges_Initial</instanceName>"));
        // The match includes the newline and the eight-space indentation with which the file is
        // written.
        assertTrue(instances.contains("<dpe>ProcessOutput.PMaxRan</dpe>\n        <value>100</value>"));
        // The instances job writes only the user file, not the generated output.
        assertFalse(app.file("Output/Recipes").exists());
    }

    @Test
    public void generatesFromTheTemplates() throws Exception {
        app.run("instances", "Recipes"); // The first start inserts the plug-in's parameters
        String config = app.read("UnicosApplication.xml");
        // Finds the first GenerateFromTemplates that comes after the Recipes plug-in name.
        int recipes = config.indexOf("<name>GenerateFromTemplates</name>", config.indexOf("<name>Recipes</name>"));
        // Only the text from that parameter onward is searched, so the first false after it must
        // be that parameter's value.
        app.write("UnicosApplication.xml", config.substring(0, recipes) + config.substring(recipes).replaceFirst("false", "true"));
        // Copies both rule templates into UserTemplates, where generate looks for them once the
        // parameter is true.
        for (String template : new String[] {"Recipes_SelectInstances_Template.py", "Recipes_RenamePublicationData_Template.py"}) {
            app.write("Resources/ExtendedConfigGenerator/UserTemplates/" + template,
                      app.read("Resources/ExtendedConfigGenerator/rules/" + template));
        }

        app.run("generate");

        // With templates on, generate writes its own class file to Output, holding the template's
        // AllSetpoints class.
        String classes = app.read("Output/Recipes/RecipeClasses.xml");
        assertTrue(classes.contains("<className>AllSetpoints</className>"));
        assertTrue(classes.contains("<deviceLink>SP101</deviceLink>")); // set by the rename template
        assertTrue(app.read("UserFiles/Recipes/RecipeInstances.xml").contains("<instanceName>Tank2Ranges_Initial</instanceName>"));
        String importFile = app.read("Output/Recipes/Recipes_Demo.txt");
        assertTrue(importFile.contains("RecipeClass;AllSetpoints;Setpoints;Setpoints of all the tanks;SP101;"
                + "SP101.ProcessOutput.MPosR,SP102.ProcessOutput.MPosR\n"));
        assertTrue(importFile.contains("RecipeInstance;Tank2Ranges;Tank2Ranges_Initial;Initial recipe of Tank2Ranges;true;"
                + "SP102.ProcessOutput.PMinRan=0,SP102.ProcessOutput.PMaxRan=100\n"));
        assertTrue(app.read("Output/Recipes/Recipes_Demo.html").contains("<p>Initial recipe Tank2Ranges_Initial, 2 value(s).</p>"));
    }

    @Test
    public void upgradesTheUserClassFileWhenTheResourcesAreNewer() throws Exception {
        // The file is read before any run, so the upgrade's backup can be compared with the
        // untouched user file.
        String original = app.read("UserFiles/Recipes/RecipeClasses.xml");
        app.run("generate");
        // Lowers the resource version in the copy to 0.9.0; the next generate reports an upgrade
        // to 1.0.0.
        app.replace("Resources/ExtendedConfigGenerator/config/Recipes/Resources.xml", "<resourcesVersion>1.0.0", "<resourcesVersion>0.9.0");

        app.run("generate");

        assertTrue(app.reported(Level.WARNING).contains("Upgrading Recipes resources to version 1.0.0"));
        // The upgrade keeps the previous user file as a .bak copy.
        assertEquals(original, app.read("UserFiles/Recipes/RecipeClasses.xml.bak"));
        String upgraded = app.read("UserFiles/Recipes/RecipeClasses.xml");
        // Each of the two user classes gains the new access-right and domain fields, so each tag
        // is found twice.
        assertEquals(2, upgraded.split("<cBtnNewClass>expert</cBtnNewClass>").length - 1);
        assertEquals(2, upgraded.split("<iBtnSelect>operator</iBtnSelect>").length - 1);
        assertEquals(2, upgraded.split("<cDomain>").length - 1);
        assertTrue(upgraded.contains("<cDomain>DEMO</cDomain>"));
        assertTrue(upgraded.contains("<deviceAlias>SP103</deviceAlias>")); // the user's rows are kept as they are
    }
}
