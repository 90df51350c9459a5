/* Stand-in for UAB: copies of classpath resource folders. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Copies the files of a resource folder (a folder on disk or inside a jar) to a folder on disk.
 */
public final class ClassPathResourcesCopier {

    private ClassPathResourcesCopier() {
    }

    /**
     * Copies every file below the source folder whose extension is one of the given ones, keeping the
     * relative paths and overwriting existing files.
     *
     * @param source the source folder: a {@code file:} URI or a {@code jar:file:...!/folder/} URI
     * @param destFolder the destination folder (created if needed)
     * @param extensions the extensions copied, without the dot (case ignored)
     * @throws IOException if the source can't be read or a file can't be written
     */
    public static void copyResources(URI source, String destFolder, String[] extensions) throws IOException {
        File dest = new File(destFolder);
        String scheme = source.getScheme();
        if ("file".equalsIgnoreCase(scheme)) {
            copyFromFolder(Paths.get(source), dest, extensions);
        } else if ("jar".equalsIgnoreCase(scheme)) {
            copyFromJar(source, dest, extensions);
        } else {
            throw new IOException("Unsupported resource location: " + source);
        }
    }

    private static void copyFromFolder(Path folder, File dest, String[] extensions) throws IOException {
        if (Files.isRegularFile(folder)) {
            if (hasExtension(folder.getFileName().toString(), extensions)) {
                copy(Files.newInputStream(folder), new File(dest, folder.getFileName().toString()));
            }
            return;
        }
        if (!Files.isDirectory(folder)) {
            throw new IOException("The resource folder doesn't exist: " + folder);
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            if (hasExtension(file.getFileName().toString(), extensions)) {
                Path relative = folder.relativize(file);
                copy(Files.newInputStream(file), new File(dest, relative.toString()));
            }
        }
    }

    private static void copyFromJar(URI source, File dest, String[] extensions) throws IOException {
        String spec = source.getRawSchemeSpecificPart();
        int separator = spec.indexOf("!/");
        if (separator < 0) {
            throw new IOException("Not a jar entry location: " + source);
        }
        File jar;
        try {
            jar = new File(new URI(spec.substring(0, separator)));
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IOException("Invalid jar location: " + source, e);
        }
        String prefix = decode(spec.substring(separator + 2));
        if (!prefix.isEmpty() && !prefix.endsWith("/")) {
            prefix += "/";
        }
        try (JarFile jarFile = new JarFile(jar)) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                if (entry.isDirectory() || !name.startsWith(prefix) || !hasExtension(name, extensions)) {
                    continue;
                }
                copy(jarFile.getInputStream(entry), new File(dest, name.substring(prefix.length())));
            }
        }
    }

    private static String decode(String rawPath) throws IOException {
        try {
            return new URI("jar:/" + rawPath).getPath().substring(1);
        } catch (URISyntaxException e) {
            throw new IOException("Invalid jar entry: " + rawPath, e);
        }
    }

    private static boolean hasExtension(String fileName, String[] extensions) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || extensions == null) {
            return false;
        }
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        for (String wanted : extensions) {
            if (wanted != null && extension.equals(wanted.toLowerCase(Locale.ROOT).replaceFirst("^\\.", ""))) {
                return true;
            }
        }
        return false;
    }

    private static void copy(InputStream in, File out) throws IOException {
        StreamCopier.copy(in, out);
    }
}
