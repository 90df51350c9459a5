/* Stand-in for UAB: the base of a plug-in's generation actions. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.plugins.interfaces;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * A toolbar or menu action of a plug-in that runs its work in {@link #mGenerationThread}.
 */
public abstract class AGenerateAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    /** The thread doing the action's work, started by the action; the host waits for it. */
    protected Thread mGenerationThread;

    /**
     * Creates the action.
     *
     * @param name the action name
     * @param icon the action icon (may be null)
     * @param tooltip the tooltip text
     */
    public AGenerateAction(String name, Icon icon, String tooltip) {
        super(name, icon);
        putValue(Action.SHORT_DESCRIPTION, tooltip);
    }
}
