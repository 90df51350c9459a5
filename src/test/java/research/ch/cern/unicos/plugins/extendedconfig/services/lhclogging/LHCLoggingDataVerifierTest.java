/*
 * Builds an allowed-element map that holds only PosSt for AnalogInput, then gives isItemValid one
 * valid item and four items that each have a single field broken. It checks both the boolean
 * result and the warning text each item leaves. The test uses its own TestApplication, so its
 * report holds only these warnings.
 */
package research.ch.cern.unicos.plugins.extendedconfig.services.lhclogging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;

import org.junit.Test;
import org.w3c.dom.Element;

import research.ch.cern.unicos.plugins.extendedconfig.TestApplication;
import research.ch.cern.unicos.plugins.extendedconfig.lhclogging.allowedloggings.AllowedLogging;
import research.ch.cern.unicos.utilities.XMLInstancesFacade;

/**
 * The checks of an LHC logging item: alias, instance, hierarchy and dpe.
 */
public class LHCLoggingDataVerifierTest {

    @Test
    public void reportsEmptyAliasUnknownInstanceEmptyHierarchyOrDpe() throws Exception {
        TestApplication log = new TestApplication("lhclogging-verifier");
        XMLInstancesFacade specs = new XMLInstancesFacade(new File("example/Specs/DemoSpecs.xml"));
        AllowedLogging posSt = new AllowedLogging();
        posSt.setDeviceType("AnalogInput");
        posSt.setElementName(".ProcessInput.PosSt");
        AllowedLoggingElements elements = new AllowedLoggingElements();
        elements.addAllowedElement(posSt);
        // The map is keyed by device type, matching the deviceType that item() writes into each
        // element.
        Map<String, AllowedLoggingElements> allowed = Collections.singletonMap("AnalogInput", elements);
        LHCLoggingDataVerifier verifier = new LHCLoggingDataVerifier();

        assertTrue(verifier.isItemValid(item("TT101", "Demo/Tanks", "PosSt"), allowed, specs));
        // An empty string means no warning was raised, so a valid item is accepted without any
        // report.
        assertEquals("", log.reported(Level.WARNING));

        // The items break, in turn: an empty alias, an alias missing from the specs, an empty
        // hierarchy and an empty dpe.
        assertFalse(verifier.isItemValid(item("", "Demo/Tanks", "PosSt"), allowed, specs));
        assertFalse(verifier.isItemValid(item("TT999", "Demo/Tanks", "PosSt"), allowed, specs));
        assertFalse(verifier.isItemValid(item("TT101", "", "PosSt"), allowed, specs));
        assertFalse(verifier.isItemValid(item("TT102", "Demo/Tanks", ""), allowed, specs));
        // Each refused item adds exactly one warning, in call order. TT999 is the one alias here
        // that the demo specs do not contain.
        assertEquals("The instance alias can't be empty.\n"
                + "The AnalogInput instance 'TT999' doesn't exist in the specs file.\n"
                + "The hierarchy type of the instance 'TT101' is empty.\n"
                + "The dpe type of the instance 'TT102' is empty.", log.reported(Level.WARNING));
    }

    /**
     * Builds a logged AnalogInput item. The values are pasted into the XML as they are, so they
     * must not contain markup characters.
     */
    private static Element item(String alias, String hierarchy, String dpe) throws Exception {
        String xml = "<lhcLoggingItem><log>true</log><alias>" + alias + "</alias><deviceType>AnalogInput</deviceType><dpe>"
                + dpe + "</dpe><hierarchy>" + hierarchy + "</hierarchy></lhcLoggingItem>";
        return TestApplication.element(xml);
    }
}
