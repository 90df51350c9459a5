/*
 * Supplies the column headers for the DIP/CMW configuration panel's publisher and data tables by
 * delegating to a default provider kept in a field, and changes only the publisher table's eighth
 * header; @Primary makes it the preferred bean for the provider interface.
 */
package research.ch.cern.unicos.plugins.extendedconfig.view.components.cmw.provider.impl;

import javax.inject.Named;

import org.springframework.context.annotation.Primary;

import research.ch.cern.unicos.plugins.olproc.cmw.view.components.provider.impl.DefaultDipCmwConfigPanelStaticDataProvider;
import research.ch.cern.unicos.plugins.olproc.publication.view.main.dipcmw.components.provider.IDipCmwConfigPanelStaticDataProvider;

@Named
@Primary
public class ExtendedConfigDipCmwConfigPanelStaticDataProvider implements IDipCmwConfigPanelStaticDataProvider {
  /**
   * The {@link DefaultDipCmwConfigPanelStaticDataProvider} instance.
   */
  private DefaultDipCmwConfigPanelStaticDataProvider defaultDipCmwConfigPanelStaticDataProvider = new DefaultDipCmwConfigPanelStaticDataProvider();

  @Override
  public String[] getPublisherTableColumnNames() {
    // The default headers must have at least eight entries, or the write below throws
    // ArrayIndexOutOfBoundsException.
    String[] tableColumns = defaultDipCmwConfigPanelStaticDataProvider.getPublisherTableColumnNames();

    // Rename the eighth column of the default publisher table headers
    tableColumns[7] = "Class Name";

    return tableColumns;
  }

  @Override
  public String[] getDataTableColumnNames() {
    // Data table headers pass through unchanged.
    return defaultDipCmwConfigPanelStaticDataProvider.getDataTableColumnNames();
  }
}
