/*
 * Starts a program packaged as one jar by finding the jar this class was loaded from and copying
 * each nested jar under META-INF/lib/ to a temporary file. A class loader built over those copies
 * loads the console class by name and is handed to it. That loader also becomes the thread's
 * context loader before the command-line arguments go to the console through reflection. Each
 * caught failure prints a stack trace and exits with one of the codes below, so every step may
 * assume the previous one succeeded.
 */
package norvelor.runner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class NorvelorRunner {

    /**
     * Process exit codes passed to error, one per failure stage.
     */
    public static final int BAD_URI_SYNTAX = 1;
    public static final int COULD_NOT_OPEN_CURRENT_JAR = 2;
    public static final int COULD_NOT_OPEN_OR_MANIPULATE_FILE = 3;
    public static final int COULD_NOT_LOAD_CONSOLE = 4;
    public static final int COULD_NOT_RUN_COMMAND = 5;
    /**
     * Names looked up reflectively in the extracted jars; if they do not match there, startup
     * exits with COULD_NOT_LOAD_CONSOLE.
     */
    public static final String NORVELOR_CONSOLE = "norvelor.console.NorvelorConsole";
    public static final String SET_CONSOLE_CLASS_LOADER = "setClassLoader";
    public static final String RUN_CONSOLE_COMMAND = "runConsoleCommand";
    /**
     * Read once at class initialisation; only the text "true", in any letter case, turns logging
     * on.
     */
    public static final boolean DO_LOGGING = Boolean.valueOf(System.getProperty("norvelor.runner.logging", "false"));

    private static final int DEFAULT_BUFFER_SIZE = 4096;

    public static void main(String[] args) {

        JarFile thisJar = getCurrentJar();
        URL[] urlArray = createLibJarCopies(thisJar);
        // Closed only after every nested entry has been copied out; the class loader reads the
        // temporary copies, not this handle.
        try {
            thisJar.close();
        } catch (IOException e) {
            error(e, COULD_NOT_OPEN_OR_MANIPULATE_FILE);
        }
        log("the following number of urls will be added to the classpath: " + urlArray.length);
        for (URL url : urlArray) {
            log("adding the following url to classpath: " + url.toString());
        }
        runJob(urlArray, args);
    }

    private static JarFile getCurrentJar() {
        ProtectionDomain domain = NorvelorRunner.class.getProtectionDomain();
        // Anything at this location that JarFile cannot open ends the run with code 2.
        URL location = domain.getCodeSource().getLocation();
        File thisFile = null;
        try {
            thisFile = new File(location.toURI());
        } catch (URISyntaxException e) {
            error(e, BAD_URI_SYNTAX);
        }
        JarFile thisJar = null;
        try {
            thisJar = new JarFile(thisFile);
        } catch (IOException e) {
            error(e, COULD_NOT_OPEN_CURRENT_JAR);
        }
        return thisJar;
    }

    private static void runJob(URL[] urlArray, String[] args) {
        // This constructor delegates to the system class loader as parent, so classes on the
        // normal classpath stay visible.
        URLClassLoader urlClassLoader = new URLClassLoader(urlArray);
        Method runConsoleCommand = null;
        Object console = null;
        try {
            Class consoleClass = urlClassLoader.loadClass(NORVELOR_CONSOLE);
            // newInstance needs a public no-argument constructor on the console class.
            console = consoleClass.newInstance();
            Method setClassLoader = consoleClass.getMethod(SET_CONSOLE_CLASS_LOADER, ClassLoader.class);
            setClassLoader.invoke(console, urlClassLoader);
            runConsoleCommand = consoleClass.getMethod(RUN_CONSOLE_COMMAND, String[].class);
        } catch (Exception e) {
            error(e, COULD_NOT_LOAD_CONSOLE);
        }

        // Set so code that loads classes through the current thread's context loader finds the
        // extracted jars.
        Thread.currentThread().setContextClassLoader(urlClassLoader);

        try {
            // wrap so the array is passed as a single argument instead of being spread as varargs
            runConsoleCommand.invoke(console, new Object[] {args});
        } catch (Exception e) {
            error(e, COULD_NOT_RUN_COMMAND);
        }
    }

    private static URL[] createLibJarCopies(JarFile mainJar) {
        Enumeration<JarEntry> entries = mainJar.entries();
        List<URL> urls = new ArrayList<URL>();

        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String entryName = entry.getName();
            // Entries in subfolders also match, e.g. META-INF/lib/x/y.jar.
            boolean isJar = entryName.startsWith("META-INF/lib/") && entryName.endsWith(".jar");
            if (isJar) {
                log("Preparing to add entry " + entryName + " to the classpath");
                // Slashes become underscores so the name is a valid file prefix; createTempFile
                // adds a unique part and the .tmp suffix, so equal names do not clash.
                String temporaryFileName = entryName.replace("/", "_");
                try {
                    File jarTempFile = File.createTempFile(temporaryFileName, ".tmp");
                    // Copies are removed when the JVM exits normally.
                    jarTempFile.deleteOnExit();
                    OutputStream outputStream = new FileOutputStream(jarTempFile);
                    InputStream inputStream = mainJar.getInputStream(entry);
                    copy(inputStream, outputStream);
                    outputStream.close();
                    inputStream.close();
                    log(jarTempFile.toURI().toURL().toString());
                    urls.add(jarTempFile.toURI().toURL());
                } catch (IOException e) {
                    error(e, COULD_NOT_OPEN_OR_MANIPULATE_FILE);
                }
            }
        }

        // URL order follows the jar's entry order, which decides which copy supplies a class
        // present in two jars.
        return urls.toArray(new URL[urls.size()]);
    }

    private static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int n = 0;
        // read may fill only part of the buffer, so just the first n bytes are written; the caller
        // closes both streams.
        while (-1 != (n = inputStream.read(buffer))) {
            outputStream.write(buffer, 0, n);
        }
    }

    private static void log(String message) {
        if (DO_LOGGING) {
            System.out.println(message);
        }
    }

    /**
     * System.exit does not return, so callers may continue as if the failed step had succeeded
     * without using its null result.
     */
    private static void error(Exception exception, int exitCode) {
        exception.printStackTrace();
        System.exit(exitCode);
    }
}
