/* Stand-in for UAB: the host's part of a plug-in run, for the command line and the tests. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.plugins.interfaces;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.logging.Level;

import javax.swing.Action;

import research.ch.cern.unicos.core.CoreManager;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;

/**
 * Loads an application and runs the ExtendedConfigGenerator plug-in on it as UAB would:
 * {@code <UnicosApplication.xml> generate} or {@code <UnicosApplication.xml> instances <Service>}.
 */
public final class UabLauncher {

    private static final String PLUGIN_CLASS = "research.ch.cern.unicos.plugins.extendedconfig.ExtendedConfigGenerator";

    private static final String USAGE = "Usage: UabLauncher <path of UnicosApplication.xml> generate\n"
            + "       UabLauncher <path of UnicosApplication.xml> instances <Service>   (Service: Dip, LHCLogging, Laser, Recipes)";

    private UabLauncher() {
    }

    /**
     * Runs the launcher from the command line; prints the usage when arguments are missing.
     *
     * @param args the arguments (see {@link #run(String...)})
     * @throws Exception if the run fails
     */
    public static void main(String[] args) throws Exception {
        if (args == null || args.length < 2) {
            System.err.println(USAGE);
            return;
        }
        run(args);
    }

    /**
     * Loads the application and runs the plug-in.
     *
     * @param args {@code <UnicosApplication.xml> generate} or {@code <UnicosApplication.xml> instances <Service>}
     * @return the plug-in
     * @throws IllegalArgumentException for an unknown command or service (usage printed on System.err)
     * @throws Exception if the application or the plug-in can't be loaded
     */
    public static AGenerationPlugin run(String... args) throws Exception {
        if (args == null || args.length < 2) {
            throw usage("Missing arguments");
        }
        String command = args[1];
        boolean generate = "generate".equals(command);
        if (!generate && !"instances".equals(command)) {
            throw usage("Unknown command: " + command);
        }
        if (!generate && args.length < 3) {
            throw usage("Missing service name");
        }

        UABLogger.resetCounters();
        CoreManager.loadApplication(new File(args[0]));
        AGenerationPlugin plugin = loadPlugin();
        plugin.initialize(true);
        plugin.initializeGeneralEditor();
        plugin.setEditorToolbar();
        plugin.setEditorMenubar();

        if (generate) {
            runGeneration(plugin);
        } else {
            runInstances(plugin, args[2]);
        }
        return plugin;
    }

    private static void runGeneration(AGenerationPlugin plugin) {
        UABLogger logger = UABLogger.getLogger();
        try {
            plugin.generate();
            plugin.updateGenerationInfo();
        } catch (GenerationException e) {
            logger.log(Level.SEVERE, e.getMessage(), UserReportGenerator.type.PROGRAM);
            if (e.getHint() != null) {
                logger.log(Level.CONFIG, e.getHint(), UserReportGenerator.type.PROGRAM);
            }
        }
        System.out.println("Generation finished: " + UABLogger.getSevereCount() + " error(s), "
                + UABLogger.getWarningCount() + " warning(s).");
    }

    private static void runInstances(AGenerationPlugin plugin, String service) throws InterruptedException {
        AGenerateAction action = findAction(plugin, service);
        if (action == null) {
            throw usage("Unknown service: " + service);
        }
        action.actionPerformed(null);
        Thread thread = action.mGenerationThread;
        if (thread != null) {
            thread.join();
        }
    }

    /** The first toolbar action whose compacted lower-case name contains the service name (or it without a final "s"). */
    private static AGenerateAction findAction(AGenerationPlugin plugin, String service) {
        String wanted = service.toLowerCase(Locale.ROOT).replace(" ", "");
        String singular = wanted.endsWith("s") ? wanted.substring(0, wanted.length() - 1) : wanted;
        if (singular.isEmpty()) {
            return null;
        }
        for (AGenerateAction action : plugin.getGeneralEditor().getToolbarActions()) {
            Object name = action.getValue(Action.NAME);
            String compact = String.valueOf(name).toLowerCase(Locale.ROOT).replace(" ", "");
            if (compact.contains(wanted) || compact.contains(singular)) {
                return action;
            }
        }
        return null;
    }

    private static AGenerationPlugin loadPlugin() throws Exception {
        Class<?> pluginClass;
        try {
            pluginClass = Class.forName(PLUGIN_CLASS, true, UabLauncher.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            ClassLoader context = Thread.currentThread().getContextClassLoader();
            if (context == null) {
                throw e;
            }
            pluginClass = Class.forName(PLUGIN_CLASS, true, context);
        }
        try {
            return (AGenerationPlugin) pluginClass.getMethod("getPluginManager").invoke(null);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw e;
        }
    }

    private static IllegalArgumentException usage(String problem) {
        System.err.println(problem);
        System.err.println(USAGE);
        return new IllegalArgumentException(problem);
    }
}
