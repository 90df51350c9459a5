package research.ch.cern.unicos.plugins.extendedconfig;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import research.ch.cern.unicos.plugins.interfaces.AGenerationPlugin;
import research.ch.cern.unicos.plugins.interfaces.UabLauncher;
import research.ch.cern.unicos.userreport.UABLogger;

/**
 * A copy of the sample application (example/) run by the UAB stand-in's launcher, with what the UAB log reported.
 * The plug-in is a singleton bound to the first application folder, so a test class keeps one folder and copies the
 * sample into it again before each test.
 */
public final class TestApplication {

    /** The application folder. */
    public final File folder;

    /**
     * Every UAB log record since the last reset(), at any level.
     */
    private final List<LogRecord> report = new ArrayList<>();

    /**
     * @param name the folder of the application, below target/apps
     */
    public TestApplication(String name) {
        folder = new File("target/apps/" + name).getAbsoluteFile();
        // A handler is added for each TestApplication and never removed. Records are kept in
        // memory only.
        UABLogger.getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                report.add(record);
            }

            @Override
            public void flush() {
                // Nothing buffered
            }

            @Override
            public void close() {
                // Nothing to release
            }
        });
    }

    /**
     * Copies the sample application into the folder again, replacing what was there, and forgets the report.
     *
     * @throws IOException if the copy fails
     */
    public void reset() throws IOException {
        // deleteDirectory does nothing when the folder doesn't exist yet, for example before the
        // first test of a class.
        FileUtils.deleteDirectory(folder);
        FileUtils.copyDirectory(new File("example"), folder);
        report.clear();
    }

    /**
     * Runs the launcher on the application, e.g. run("generate") or run("instances", "Dip").
     *
     * @param command the launcher command
     * @return the plug-in
     * @throws Exception if the run fails
     */
    public AGenerationPlugin run(String... command) throws Exception {
        // The application file comes first, then the command: run("instances", "Dip") gives
        // [".../UnicosApplication.xml", "instances", "Dip"].
        String[] args = new String[command.length + 1];
        args[0] = file("UnicosApplication.xml").getPath();
        System.arraycopy(command, 0, args, 1, command.length);
        return UabLauncher.run(args);
    }

    public File file(String path) {
        return new File(folder, path);
    }

    public String read(String path) throws IOException {
        return FileUtils.readFileToString(file(path), StandardCharsets.UTF_8);
    }

    public void write(String path, String content) throws IOException {
        FileUtils.writeStringToFile(file(path), content, StandardCharsets.UTF_8);
    }

    /**
     * Replaces a text in a file of the application.
     *
     * @param path the file
     * @param text the text to replace, which must be there
     * @param replacement its replacement
     * @throws IOException if the file can't be read or written
     */
    public void replace(String path, String text, String replacement) throws IOException {
        String content = read(path);
        // Fails loudly, so a mistyped text can't leave the file silently unchanged. String.replace
        // changes every occurrence, not just the first.
        if (!content.contains(text)) {
            throw new IllegalArgumentException(path + " doesn't contain " + text);
        }
        write(path, content.replace(text, replacement));
    }

    /**
     * Sets a parameter of UnicosApplication.xml: the first parameter of that name after the given text.
     *
     * @param after the text before the parameter, e.g. "&lt;name&gt;Dip&lt;/name&gt;"
     * @param name the parameter name
     * @param value the new value
     * @throws IOException if the file can't be read or written
     */
    public void setParameter(String after, String name, String value) throws IOException {
        String content = read("UnicosApplication.xml");
        Matcher parameter = Pattern.compile("(<name>" + name + "</name>\\s*<value>)[^<]*(</value>)").matcher(content);
        // The indexOf check comes first, because find(-1) would throw IndexOutOfBoundsException
        // instead of reporting the missing text.
        int start = content.indexOf(after);
        if (start < 0 || !parameter.find(start)) {
            throw new IllegalArgumentException("No parameter " + name + " after " + after);
        }
        // Keeps the text up to the end of "<value>" (group 1) and from "</value>" (group 2) on, so
        // only the old value is replaced.
        write("UnicosApplication.xml", content.substring(0, parameter.end(1)) + value + content.substring(parameter.start(2)));
    }

    /**
     * @param level the lowest level wanted
     * @return the messages reported at that level or above, one per line
     */
    public String reported(Level level) {
        // Compared by intValue: reported(Level.CONFIG) (700) also returns INFO (800), WARNING
        // (900) and SEVERE (1000). The raw messages are returned, without parameters filled in.
        return report.stream().filter(r -> r.getLevel().intValue() >= level.intValue()).map(LogRecord::getMessage)
                .collect(Collectors.joining("\n"));
    }

    /**
     * Parses an XML text as the services parse their files (namespace aware).
     *
     * @param xml the text
     * @return its root element
     * @throws Exception if the text isn't well formed
     */
    public static Element element(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // The default factory is not namespace aware, so the elements would not match what the
        // services read.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }
}
