/* Stand-in for UAB: the runner of the Jython templates. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.templateshandling;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;

/**
 * Runs a function of a Jython template file, each run in a fresh interpreter. Templates can import the
 * Java classes of the host and of the plug-in, and the Python modules beside the templates run so far.
 */
public final class GenerationProcessor {

    private static final GenerationProcessor INSTANCE = new GenerationProcessor();

    private static final Logger LOGGER = Logger.getLogger(GenerationProcessor.class.getName());

    private static boolean jythonInitialized;

    private GenerationProcessor() {
    }

    /**
     * Returns the one generation processor.
     *
     * @return the instance
     */
    public static GenerationProcessor getInstance() {
        return INSTANCE;
    }

    /**
     * Runs a template function.
     *
     * @param templatePath the template file path
     * @param function the name of the Python function to call
     * @param params the function's arguments (each converted with Py.java2py)
     * @return true on success; false when the file or function is missing or the template fails (logged SEVERE)
     */
    public boolean processUnicosTemplate(String templatePath, String function, Object[] params) {
        if (templatePath == null) {
            report("No template file given for the function " + function, null);
            return false;
        }
        return processUnicosTemplate(new File(templatePath), function, params);
    }

    /**
     * Runs a template function.
     *
     * @param template the template file
     * @param function the name of the Python function to call
     * @param params the function's arguments (each converted with Py.java2py)
     * @return true on success; false when the file or function is missing or the template fails (logged SEVERE)
     */
    public boolean processUnicosTemplate(File template, String function, Object[] params) {
        if (template == null || !template.isFile()) {
            report("The template file doesn't exist: " + (template == null ? null : template.getAbsolutePath()), null);
            return false;
        }
        File file = template.getAbsoluteFile();
        String folder = file.getParent();
        TemplatesProcessor.getInstance().addPath(folder);

        PythonInterpreter interpreter = null;
        PrintWriter out = new PrintWriter(System.out);
        PrintWriter err = new PrintWriter(System.err);
        try {
            interpreter = newInterpreter(folder, out, err);
            interpreter.set("__file__", file.getPath());
            interpreter.execfile(file.getPath());
            PyObject callable = interpreter.get(function);
            if (callable == null || !callable.isCallable()) {
                report("The template " + file + " has no function '" + function + "'", null);
                return false;
            }
            Object[] values = params == null ? new Object[0] : params;
            PyObject[] args = new PyObject[values.length];
            for (int i = 0; i < values.length; i++) {
                args[i] = Py.java2py(values[i]);
            }
            callable.__call__(args);
            return true;
        } catch (PyException e) {
            report("Error in the template " + file + " (function '" + function + "'):\n" + e.toString().trim(), e);
            return false;
        } catch (RuntimeException | LinkageError e) {
            report("The template " + file + " (function '" + function + "') can't be run: " + e, e);
            return false;
        } finally {
            if (interpreter != null) {
                interpreter.close();
            }
            out.flush();
            err.flush();
        }
    }

    /**
     * A fresh interpreter whose sys.path has the template's folder first, then the templates path. Its output
     * goes to writers (not streams) so that printing unicode text doesn't fail on an ASCII stream.
     */
    private static PythonInterpreter newInterpreter(String templateFolder, Writer out, Writer err) {
        ClassLoader loader = GenerationProcessor.class.getClassLoader();
        initializeJython(loader);
        PySystemState state = new PySystemState();
        state.setClassLoader(loader);
        PyList path = state.path;
        List<String> folders = TemplatesProcessor.getInstance().getPath();
        folders.remove(templateFolder);
        folders.add(0, templateFolder);
        for (int i = folders.size() - 1; i >= 0; i--) {
            PyString entry = Py.newStringOrUnicode(folders.get(i));
            if (path.__contains__(entry)) {
                path.remove(entry);
            }
            path.insert(0, entry);
        }
        PythonInterpreter interpreter = new PythonInterpreter(null, state);
        interpreter.setOut(out);
        interpreter.setErr(err);
        return interpreter;
    }

    private static synchronized void initializeJython(ClassLoader loader) {
        if (jythonInitialized) {
            return;
        }
        Properties properties = new Properties();
        properties.setProperty("python.import.site", "false");
        properties.setProperty("python.cachedir.skip", "true");
        PySystemState.initialize(System.getProperties(), properties, new String[0], loader);
        jythonInitialized = true;
    }

    private static void report(String message, Throwable cause) {
        UABLogger.getLogger().log(Level.SEVERE, message, UserReportGenerator.type.PROGRAM);
        if (cause != null) {
            LOGGER.log(Level.FINE, message, cause);
        }
    }
}
