/* Stand-in for UAB: the user report logger. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.userreport;

import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The user report: one logger named "UABLogger" that prints "LEVEL: message" lines on the console
 * and counts the errors (SEVERE) and warnings it receives.
 */
public class UABLogger extends Logger {

    /** The name of the one user report logger. */
    private static final String NAME = "UABLogger";

    private static final AtomicInteger SEVERE_COUNT = new AtomicInteger();

    private static final AtomicInteger WARNING_COUNT = new AtomicInteger();

    private static final UABLogger INSTANCE = createInstance();

    private UABLogger() {
        super(NAME, null);
    }

    private static UABLogger createInstance() {
        UABLogger logger = new UABLogger();
        // Registered so that Logger.getLogger("UABLogger") finds it too (unless that name was taken before).
        LogManager.getLogManager().addLogger(logger);
        logger.setLevel(Level.ALL);
        logger.setUseParentHandlers(false);
        logger.addHandler(new ConsoleHandler());
        return logger;
    }

    /**
     * Returns the user report logger.
     *
     * @return the one UABLogger
     */
    public static UABLogger getLogger() {
        return INSTANCE;
    }

    /**
     * Returns the user report logger, whatever the name asked.
     *
     * @param name ignored: there is only one user report
     * @return the one UABLogger
     */
    public static UABLogger getLogger(String name) {
        return INSTANCE;
    }

    /**
     * Logs a message of the user report.
     *
     * @param level the message level
     * @param msg the message
     * @param type the category that tags the message (kept as the record's parameter)
     */
    public void log(Level level, String msg, UserReportGenerator.type type) {
        if (!isLoggable(level)) {
            return;
        }
        LogRecord record = new LogRecord(level, msg);
        record.setLoggerName(getName());
        record.setParameters(new Object[] {type});
        log(record);
    }

    /**
     * Logs a record and counts it when it is an error or a warning.
     *
     * @param record the record
     */
    @Override
    public void log(LogRecord record) {
        if (isLoggable(record.getLevel())) {
            if (record.getLevel().intValue() >= Level.SEVERE.intValue()) {
                SEVERE_COUNT.incrementAndGet();
            } else if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
                WARNING_COUNT.incrementAndGet();
            }
        }
        super.log(record);
    }

    /**
     * Zeroes the error and warning counters.
     */
    public static void resetCounters() {
        SEVERE_COUNT.set(0);
        WARNING_COUNT.set(0);
    }

    /**
     * Returns the number of SEVERE records since the last reset.
     *
     * @return the error count
     */
    public static int getSevereCount() {
        return SEVERE_COUNT.get();
    }

    /**
     * Returns the number of WARNING records since the last reset.
     *
     * @return the warning count
     */
    public static int getWarningCount() {
        return WARNING_COUNT.get();
    }

    /**
     * Prints INFO and higher records on the current System.out as "LEVEL: message"; never closes it.
     */
    private static final class ConsoleHandler extends Handler {

        ConsoleHandler() {
            setLevel(Level.INFO);
        }

        @Override
        public void publish(LogRecord record) {
            if (record == null || !isLoggable(record)) {
                return;
            }
            PrintStream out = System.out;
            out.println(record.getLevel().getName() + ": " + record.getMessage());
            out.flush();
        }

        @Override
        public void flush() {
            System.out.flush();
        }

        @Override
        public void close() {
            // System.out is not ours to close.
        }
    }
}
