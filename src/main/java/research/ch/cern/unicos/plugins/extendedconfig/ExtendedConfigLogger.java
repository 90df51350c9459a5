package research.ch.cern.unicos.plugins.extendedconfig;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;

import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;

/**
 * Customized logger able to display exception messages and reduced stack traces, without ignoring the others.
 *
 */
public final class ExtendedConfigLogger {

   private static final UABLogger UABLOGGER = UABLogger.getLogger();

   private ExtendedConfigLogger() {
      // Do nothing, because only static methods are used.
   }

   /**
    * Methods that logs the exception message, followed by a condensed version of the stack trace.
    * @param e
    * @param message
    */
   public static void log(Exception e, String message) {
      String exceptionMessage = e.getMessage();
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      String errorMessage = sw.toString();

      StringBuilder severeMessage = new StringBuilder();
      severeMessage.append(message).append(" : ").append(exceptionMessage);
      if (null != errorMessage) {
         String lineSeparator = System.getProperty("line.separator");
         String[] stackTraceLines = errorMessage.split(lineSeparator);
         for (String line : stackTraceLines) {
            if (line.matches("^\\s*at\\s*.*")) {
               // This is a stack trace line, we stop processing the trace.
               break;
            } else {
               severeMessage.append(lineSeparator).append(line);
            }
         }
      }

      UABLOGGER.log(Level.SEVERE, severeMessage.toString(), UserReportGenerator.type.PROGRAM);
      UABLOGGER.log(Level.INFO, "Here follows the full stack trace.", UserReportGenerator.type.DATA);
      UABLOGGER.log(Level.INFO, errorMessage, UserReportGenerator.type.DATA);
   }
}
