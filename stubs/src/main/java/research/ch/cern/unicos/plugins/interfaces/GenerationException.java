/* Stand-in for UAB: the generation failure exception. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.plugins.interfaces;

/**
 * Signals that a generation failed, with an optional hint telling the user how to fix it.
 */
public class GenerationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String hint;

    /**
     * Creates the exception without a hint.
     *
     * @param message what went wrong
     */
    public GenerationException(String message) {
        this(message, null);
    }

    /**
     * Creates the exception with a hint.
     *
     * @param message what went wrong
     * @param hint how to fix it (may be null)
     */
    public GenerationException(String message, String hint) {
        super(message);
        this.hint = hint;
    }

    /**
     * Returns the hint.
     *
     * @return the hint, or null if none
     */
    public String getHint() {
        return hint;
    }
}
