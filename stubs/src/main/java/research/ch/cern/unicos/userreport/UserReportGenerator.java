/* Stand-in for UAB: the user report categories. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.userreport;

/**
 * Holds the categories used to tag the messages of the user report.
 */
public final class UserReportGenerator {

    /**
     * The category of a user report message.
     */
    public enum type {
        /** A problem or information about the user's data. */
        DATA,
        /** A problem or information about the program itself. */
        PROGRAM
    }

    private UserReportGenerator() {
    }
}
