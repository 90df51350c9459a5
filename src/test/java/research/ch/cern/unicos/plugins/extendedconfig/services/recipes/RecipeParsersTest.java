/*
 * Writes recipe class and recipe instance files row by row with row() and rows(), and parses them
 * with RcpClassParser and RcpInstanceParser over the copy's demo specs and the recipe types. Rows
 * form a flat sequence: a header row naming a class (or a class and an instance) opens a group,
 * and each following device or value row belongs to that group. Before each test the copy is reset
 * and both the type parser and the class parser are rebuilt. Each test then checks which groups
 * survive, which rows they keep, and the single warning left by each rejected row or group.
 */
package research.ch.cern.unicos.plugins.extendedconfig.services.recipes;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import research.ch.cern.unicos.plugins.extendedconfig.TestApplication;
import research.ch.cern.unicos.plugins.extendedconfig.recipes.recipeclass.RcpClass;
import research.ch.cern.unicos.plugins.extendedconfig.recipes.recipeinstance.RcpInstance;
import research.ch.cern.unicos.plugins.extendedconfig.recipes.recipetype.RcpTypes;
import research.ch.cern.unicos.utilities.IInstancesFacade;
import research.ch.cern.unicos.utilities.XMLInstancesFacade;
import research.ch.cern.unicos.utilities.XMLtoJavaMapper;

/**
 * The rows that the recipe class and instance parsers reject, against the sample specs and recipe types.
 */
public class RecipeParsersTest {

    /**
     * The default namespace put on the root of a generated classes file.
     */
    private static final String CLASS_NS = "http://www.recipeclass.recipes.extendedconfig.plugins.unicos.cern.ch.research";

    /**
     * The default namespace put on the root of a generated instances file.
     */
    private static final String INSTANCE_NS = "http://www.recipeinstance.recipes.extendedconfig.plugins.unicos.cern.ch.research";

    private static TestApplication app;

    private IInstancesFacade specs;

    private RcpClassParser classParser;

    @BeforeClass
    public static void createApplication() {
        app = new TestApplication("recipe-parsers");
    }

    @Before
    public void reset() throws Exception {
        app.reset();
        // The specs come from the reset copy, which every test starts from again.
        specs = new XMLInstancesFacade(app.file("Specs/DemoSpecs.xml"));
        RcpTypeParser typeParser = new RcpTypeParser();
        // The recipe types come from the main resources. Their map decides which DPEs each class
        // may list.
        typeParser.parseRecipeTypes((RcpTypes) XMLtoJavaMapper.getXMLRootElementFromFile(
                "src/main/resources/ExtendedConfigGenerator/config/Recipes/RecipeTypes.xml",
                "research.ch.cern.unicos.plugins.extendedconfig.recipes.recipetype"));
        classParser = new RcpClassParser(specs, typeParser.getRecipeTypesMap());
    }

    @Test
    public void classParserRejectsUnknownTypesDevicesAndDpesAndDuplicatedClasses() throws Exception {
        // In order, these rows test: a device row before any class, class A of type Setpoints, an
        // accepted SP101 row, SP103 missing from the specs, SP102 under the wrong device type, a
        // PMaxRan DPE that Setpoints refuses, MPosR on an AnalogInput, class B with an unknown
        // type, and a second class A.
        app.write("classes.xml", rows("rcpClasses", "rcpClass", CLASS_NS,
                row("deviceType", "AnalogParameter", "deviceAlias", "SP102", "dpe", "ProcessOutput.MPosR"),
                row("className", "A", "typeName", "Setpoints"),
                row("deviceType", "AnalogParameter", "deviceAlias", "SP101", "dpe", "ProcessOutput.MPosR"),
                row("deviceType", "AnalogParameter", "deviceAlias", "SP103", "dpe", "ProcessOutput.MPosR"),
                row("deviceType", "DigitalInput", "deviceAlias", "SP102", "dpe", "ProcessOutput.MPosR"),
                row("deviceType", "AnalogParameter", "deviceAlias", "SP102", "dpe", "ProcessOutput.PMaxRan"),
                row("deviceType", "AnalogInput", "deviceAlias", "TT101", "dpe", "ProcessOutput.MPosR"),
                row("className", "B", "typeName", "Unknown"),
                row("deviceType", "AnalogParameter", "deviceAlias", "SP102", "dpe", "ProcessOutput.MPosR"),
                row("className", "A", "typeName", "SetpointsAndRanges"),
                row("deviceType", "AnalogParameter", "deviceAlias", "SP102", "dpe", "ProcessOutput.MPosR")));

        // The parser reads the file from its path, so the rows written just above must already be
        // on disk.
        classParser.parseRecipeClasses(app.file("classes.xml").getPath());

        Map<String, RcpClassExt> classes = classParser.getRecipeClassMap();
        // Neither B nor the second A is stored, and the first A keeps its Setpoints type.
        assertEquals("[A]", classes.keySet().toString());
        assertEquals("Setpoints", classes.get("A").getTypeName());
        assertEquals("[SP101.ProcessOutput.MPosR]", names(classes.get("A").getDevices()));
        // Rejections are reported in file order. The rows under a rejected class (B's SP102, the
        // second A's SP102) leave no warning of their own. SP102 exists in the specs, yet it is
        // refused as a DigitalInput, so the specs lookup uses both the type and the alias.
        assertEquals("Recipe class 'null': the device row of SP102 comes before any class: it is ignored.\n"
                + "Recipe class 'A': the device SP103 (AnalogParameter) is not in the specs: the row is ignored.\n"
                + "Recipe class 'A': the device SP102 (DigitalInput) is not in the specs: the row is ignored.\n"
                + "Recipe class 'A': the DPE 'ProcessOutput.PMaxRan' of SP102 is not allowed by the recipe type 'Setpoints': "
                + "the row is ignored.\n"
                + "Recipe class 'A': the DPE 'ProcessOutput.MPosR' of TT101 is not allowed by the recipe type 'Setpoints': "
                + "the row is ignored.\n"
                + "Recipe class 'B': the recipe type 'Unknown' is unknown: the class and its devices are ignored.\n"
                + "Recipe class 'A': the class is already defined: the class and its devices are ignored.",
                app.reported(Level.WARNING));
    }

    @Test
    public void instanceParserRejectsUnknownClassesDevicesAndDpesNotInTheClass() throws Exception {
        // The sample class file supplies the Tank1Setpoints and TanksSetpointsAndRanges classes
        // that the instances below refer to.
        classParser.parseRecipeClasses(app.file("UserFiles/Recipes/RecipeClasses.xml").getPath());
        app.reset(); // Forgets the report of the faulty row of the sample classes
        // In order, these rows test: a value row before any instance, instance I1 with an accepted
        // SP101 row, SP102 not in its class, SP199 missing from the specs, an instance of an
        // unknown class, instance I3 with rows that omit the device, and a second
        // Tank1Setpoints/I1.
        app.write("instances.xml", rows("rcpInstances", "rcpInstance", INSTANCE_NS,
                row("deviceType", "AnalogParameter", "deviceAlias", "SP101", "dpe", "ProcessOutput.MPosR", "value", "20"),
                row("className", "Tank1Setpoints", "instanceName", "I1"),
                row("deviceType", "AnalogParameter", "deviceAlias", "SP101", "dpe", "ProcessOutput.MPosR", "value", "21"),
                row("deviceType", "AnalogParameter", "deviceAlias", "SP102", "dpe", "ProcessOutput.MPosR", "value", "22"),
                row("deviceType", "AnalogParameter", "deviceAlias", "SP199", "dpe", "ProcessOutput.MPosR", "value", "23"),
                row("className", "Unknown", "instanceName", "I2"),
                row("deviceType", "AnalogParameter", "deviceAlias", "SP101", "dpe", "ProcessOutput.MPosR", "value", "24"),
                row("className", "TanksSetpointsAndRanges", "instanceName", "I3"),
                row("deviceType", "AnalogParameter", "deviceAlias", "SP102", "dpe", "ProcessOutput.MPosR", "value", "25"),
                row("dpe", "ProcessOutput.PMaxRan", "value", "90"),
                row("dpe", "ProcessOutput.PMinRan", "value", "10"),
                row("className", "Tank1Setpoints", "instanceName", "I1")));

        // The instance parser checks each value row against the classes the class parser kept.
        RcpInstanceParser parser = new RcpInstanceParser(specs, classParser.getRecipeClassMap());
        parser.parseRecipeInstances(app.file("instances.xml").getPath());

        Map<String, RcpInstanceExt> instances = parser.getRecipeInstanceMap();
        // Instances are keyed className/instanceName.
        assertEquals("[Tank1Setpoints/I1, TanksSetpointsAndRanges/I3]", instances.keySet().toString());
        // Only the value-21 row survives in I1; the value-20 row came before any instance header.
        assertEquals("[SP101.ProcessOutput.MPosR]", names(instances.get("Tank1Setpoints/I1").getValues()));
        // The device left out of a value row is the one of the previous row
        assertEquals("[SP102.ProcessOutput.MPosR, SP102.ProcessOutput.PMaxRan]",
                     names(instances.get("TanksSetpointsAndRanges/I3").getValues()));
        // SP102 exists in the specs, so in I1 it is refused for its DPE not being in the class. In
        // I3 the device-less PMinRan row is tied to SP102 from the row before it, and is refused
        // the same way.
        assertEquals("Recipe instance 'null': the value row of SP101 comes before any instance: it is ignored.\n"
                + "Recipe instance 'Tank1Setpoints/I1': the DPE 'ProcessOutput.MPosR' of SP102 is not in the recipe class: "
                + "the row is ignored.\n"
                + "Recipe instance 'Tank1Setpoints/I1': the device SP199 (AnalogParameter) is not in the specs: the row is ignored.\n"
                + "Recipe instance 'Unknown/I2': its recipe class is unknown: the instance and its values are ignored.\n"
                + "Recipe instance 'TanksSetpointsAndRanges/I3': the DPE 'ProcessOutput.PMinRan' of SP102 is not in the recipe "
                + "class: the row is ignored.\n"
                + "Recipe instance 'Tank1Setpoints/I1': the instance is already defined: the instance and its values are ignored.",
                app.reported(Level.WARNING));
    }

    private static String rows(String root, String row, String namespace, String... rows) {
        // Wraps the rows in the root element with the default namespace and renames each <row>
        // placeholder. For example, rows("r", "rcpClass", ns, "<row><a>1</a></row>") gives <r
        // xmlns="ns"><rcpClass><a>1</a></rcpClass></r>.
        return "<" + root + " xmlns=\"" + namespace + "\">" + String.join("", rows).replace("<row>", "<" + row + ">")
               .replace("</row>", "</" + row + ">") + "</" + root + ">";
    }

    private static String row(String... fields) {
        StringBuilder row = new StringBuilder("<row>");
        // Fields come as name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        // For example, row("dpe", "X", "value", "9") gives
        // <row><dpe>X</dpe><value>9</value></row>, with values pasted in unescaped.
        for (int i = 0; i < fields.length; i += 2) {
            row.append('<').append(fields[i]).append('>').append(fields[i + 1]).append("</").append(fields[i]).append('>');
        }
        return row.append("</row>").toString();
    }

    private static String names(List<? extends Object> rows) {
        List<String> names = new ArrayList<>();
        for (Object row : rows) {
            // Lists each row as alias.dpe. A row that is neither an RcpClass nor an RcpInstance
            // fails the cast with a ClassCastException.
            names.add(row instanceof RcpClass ? ((RcpClass) row).getDeviceAlias() + "." + ((RcpClass) row).getDpe()
                                              : ((RcpInstance) row).getDeviceAlias() + "." + ((RcpInstance) row).getDpe());
        }
        return names.toString();
    }
}
