/*
 * Checks DipPublicationDataVerifier on free-data publications that isValid passes in one at a
 * time. JUnit 4 creates a new instance for each test method, so each test starts with the two
 * configs and two empty lists. Within a test the order of calls matters, because isValid records
 * each accepted name and later calls are checked against the names recorded before them.
 */
package research.ch.cern.unicos.plugins.extendedconfig.services.dip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;
import org.w3c.dom.Element;

import research.ch.cern.unicos.plugins.extendedconfig.TestApplication;
import research.ch.cern.unicos.plugins.extendedconfig.dip.configs.DipConfig;
import research.ch.cern.unicos.plugins.extendedconfig.utilities.XmlUtilities;

/**
 * The rules of the DIP publications, on free-data publications of the DIP configs 'DIP_DEMO' (prefix "dip/") and
 * 'DIP_BARE' (no prefix).
 */
public class DipRulesTest {

    private final DipPublicationDataVerifier verifier = new DipPublicationDataVerifier();

    /**
     * Filled in the constructor with the two configs named in the class comment; a name not in
     * this map is rejected.
     */
    private final Map<String, DipConfig> configs = new HashMap<>();

    public DipRulesTest() {
        configs.put("DIP_DEMO", config("DIP_DEMO", "dip/"));
        configs.put("DIP_BARE", config("DIP_BARE", ""));
    }

    /**
     * Handed to the verifier on every call; the test never writes to it.
     */
    private final List<String> singlePublications = new ArrayList<>();

    /**
     * Grows by one name for each accepted publication, so it holds only accepted names, in order.
     */
    private final List<String> publicationNames = new ArrayList<>();

    @Test
    public void publicationNameStartsWithDipHasAtMost119AllowedCharacters() throws Exception {
        // With the "dip/" prefix the name becomes "dip/demo/Tank_1/(T=1.5)+$", so slashes,
        // underscores, parentheses, '=', '.', '+' and '$' are all accepted.
        assertTrue(isValid(publication("DIP_DEMO", "demo/Tank_1/(T=1.5)+$", "", "0")));
        // DIP_BARE adds no prefix, so the name itself must begin with "dip/", as in the next call.
        assertFalse(isValid(publication("DIP_BARE", "demo/bare", "", "0")));
        assertTrue(isValid(publication("DIP_BARE", "dip/demo/bare", "", "0")));
        // 115 characters plus the 4 of "dip/" make 119, which is accepted; the 116 below make 120,
        // which is rejected.
        assertTrue(isValid(publication("DIP_DEMO", StringUtils.repeat("a", 115), "", "0")));
        assertFalse(isValid(publication("DIP_DEMO", StringUtils.repeat("b", 116), "", "0")));
        // A space and a '#' are each outside the allowed characters.
        assertFalse(isValid(publication("DIP_DEMO", "demo/tank 1", "", "0")));
        assertFalse(isValid(publication("DIP_DEMO", "demo/tank#1", "", "0")));
    }

    @Test
    public void bufferMustBeAnInteger() throws Exception {
        // 1.5 is refused as a buffer, while a whole number such as 25 is accepted.
        assertFalse(isValid(publication("DIP_DEMO", "demo/a", "", "1.5")));
        assertTrue(isValid(publication("DIP_DEMO", "demo/b", "", "25")));
    }

    @Test
    public void dipConfigMustExist() throws Exception {
        assertFalse(isValid(publication("DIP_OTHER", "demo/a", "", "0")));
    }

    @Test
    public void singlePublicationIsTheOnlyOneOfItsName() throws Exception {
        // A name first accepted without a tag is a single publication, and any later use of the
        // name is rejected, with or without a tag.
        assertTrue(isValid(publication("DIP_DEMO", "demo/single", "", "0")));
        assertFalse(isValid(publication("DIP_DEMO", "demo/single", "", "0")));
        assertFalse(isValid(publication("DIP_DEMO", "demo/single", "tag", "0")));

        // Tagged publications may share a name, but an untagged one can't join them afterwards.
        assertTrue(isValid(publication("DIP_DEMO", "demo/multiple", "tag1", "0")));
        assertTrue(isValid(publication("DIP_DEMO", "demo/multiple", "tag2", "0")));
        assertFalse(isValid(publication("DIP_DEMO", "demo/multiple", "", "0")));
    }

    @Test
    public void duplicatedPublicationsAreRemoved() throws Exception {
        // The first and third items are identical, while the second differs only in its tag.
        Element root = TestApplication.element("<dipPublications xmlns=\"http://www.publications.dip.extendedconfig.plugins.unicos.cern.ch.research\">"
                + item("DIP_DEMO", "demo/a", "t1", "0") + item("DIP_DEMO", "demo/a", "t2", "0") + item("DIP_DEMO", "demo/a", "t1", "0")
                + "</dipPublications>");

        XmlUtilities.getInstance().removeDuplicatedElements(root, DipPublicationExt.class);

        assertEquals(2, root.getElementsByTagName("dipPublication").getLength());
        // The item left at index 1 is the t2 one, so the first occurrence is kept, the later copy
        // is removed and the order is preserved.
        assertEquals("t2", ((Element) root.getElementsByTagName("dipPublication").item(1)).getElementsByTagName("tag").item(0).getTextContent());
    }

    /** Checks a publication as Dip does, recording its name when it is valid. */
    private boolean isValid(Element publication) {
        boolean valid = verifier.isDpeValid(publication, configs, singlePublications, publicationNames, null, null);
        if (valid) {
            // Read right after the check, so it gives the name of the publication just verified.
            publicationNames.add(verifier.getPublicationName());
        }
        return valid;
    }

    private static DipConfig config(String name, String prefix) {
        DipConfig config = new DipConfig();
        config.setConfigName(name);
        config.setPublicationPrefix(prefix);
        return config;
    }

    private static Element publication(String config, String name, String tag, String buffer) throws Exception {
        return TestApplication.element(item(config, name, tag, buffer));
    }

    /**
     * All items share alias Counter, an empty device type, element .value, type int and free data,
     * so only the config, name, tag and buffer vary between them.
     */
    private static String item(String config, String name, String tag, String buffer) {
        return "<dipPublication><alias>Counter</alias><deviceType></deviceType><dipConfig>" + config + "</dipConfig>"
                + "<publicationName>" + name + "</publicationName><element>.value</element><tag>" + tag + "</tag>"
                + "<buffer>" + buffer + "</buffer><transformationType>int</transformationType><freeData>true</freeData></dipPublication>";
    }
}
