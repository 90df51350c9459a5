/* Stand-in for UAB: the static data of the OLProc DIP/CMW config panel. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.plugins.olproc.publication.view.main.dipcmw.components.provider;

/**
 * Gives the column names of the DIP/CMW configuration panel's tables.
 */
public interface IDipCmwConfigPanelStaticDataProvider {

    /**
     * Returns the column names of the publisher table.
     *
     * @return a new array of names
     */
    String[] getPublisherTableColumnNames();

    /**
     * Returns the column names of the data table.
     *
     * @return a new array of names
     */
    String[] getDataTableColumnNames();
}
