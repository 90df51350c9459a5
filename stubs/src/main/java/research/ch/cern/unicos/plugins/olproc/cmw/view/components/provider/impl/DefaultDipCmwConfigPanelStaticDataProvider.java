/* Stand-in for UAB: the default static data of the OLProc DIP/CMW config panel. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.plugins.olproc.cmw.view.components.provider.impl;

import research.ch.cern.unicos.plugins.olproc.publication.view.main.dipcmw.components.provider.IDipCmwConfigPanelStaticDataProvider;

/**
 * The default column names of the DIP/CMW configuration panel's tables.
 */
public class DefaultDipCmwConfigPanelStaticDataProvider implements IDipCmwConfigPanelStaticDataProvider {

    @Override
    public String[] getPublisherTableColumnNames() {
        return new String[] {
            "Name", "Type", "Publisher", "Server", "Device", "Property", "Publication Mode", "Period (ms)", "Buffer Size", "Description"
        };
    }

    @Override
    public String[] getDataTableColumnNames() {
        return new String[] {
            "Device Name", "Element", "Publication Name", "Data Type"
        };
    }
}
