/* Stand-in for UAB: the editor's user callback. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package cern.fesa.tools.gedit;

/**
 * An action the editor runs on a user event (e.g. after a file was loaded).
 */
@FunctionalInterface
public interface IUserCallback {

    /**
     * Runs the action.
     */
    void execute();
}
