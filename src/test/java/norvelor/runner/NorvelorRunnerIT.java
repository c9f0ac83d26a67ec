/*
 * Runs the built norvelor.jar in a separate JVM, the way a user would, and checks the combined
 * output and exit code. app() copies the jar into the temp dir and adds one lib jar per name under
 * META-INF/lib/, in argument order; each holds demo.Sum and a which.txt with that name. run()
 * launches java from java.home and returns "exit code, space, output". The failure test fixes the
 * exit codes each failure is expected to give.
 */
package norvelor.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.spi.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the built norvelor.jar, or a copy with test lib jars under META-INF/lib/, as a user does. */
class NorvelorRunnerIT {

    private static final String JAR = "target/norvelor.jar";

    @TempDir
    Path dir;

    @Test
    void runsCommandWithArgumentsAndLibResource() throws Exception {
        // 10 + 30 + 2 gives 42, and "first" is read from the only lib's which.txt.
        assertEquals("0 sum 42 first\n", run("-jar", app("first"), "demo.Sum", "10", "30", "2"));
    }

    @Test
    void firstLibInEntryOrderWins() throws Exception {
        // zeta is added before alpha, so it must win even though alpha sorts first by name.
        assertEquals("0 sum 0 zeta\n", run("-jar", app("zeta", "alpha"), "demo.Sum"));
    }

    @Test
    void leavesNoTempCopiesAfterRunOrErrorExit() throws Exception {
        Path tmp = Files.createDirectory(dir.resolve("tmp"));
        String app = app("first");
        assertEquals("0 sum 0 first\n", run("-Djava.io.tmpdir=" + tmp, "-jar", app, "demo.Sum"));
        assertEquals(0, Files.list(tmp).count());
        // A failing command still must leave the temp directory empty.
        assertExit(5, "-Djava.io.tmpdir=" + tmp, "-jar", app, "demo.Nope");
        assertEquals(0, Files.list(tmp).count());
    }

    @Test
    void logsLibEntriesOnlyWhenPropertyIsTrue() throws Exception {
        String app = app("first");
        String logged = run("-Dnorvelor.runner.logging=TRUE", "-jar", app, "demo.Sum");
        // The expected classpath count of 2 is the console jar plus first.jar.
        assertTrue(logged.contains("entry META-INF/lib/norvelor-console.jar ") && logged.contains("entry META-INF/lib/first.jar ")
                && logged.contains("classpath: 2\n") && logged.endsWith("sum 0 first\n"), logged);
        assertEquals("0 sum 0 first\n", run("-jar", app, "demo.Sum"));
        // Only "TRUE" is expected to turn logging on; "yes" must not.
        assertEquals("0 sum 0 first\n", run("-Dnorvelor.runner.logging=yes", "-jar", app, "demo.Sum"));
    }

    @Test
    void exitsWithTheCodeOfEachFailure() throws Exception {
        assertExit(5, "-jar", JAR);
        assertExit(5, "-jar", JAR, "demo.Nope");
        String noLib = dir.resolve("nolib.jar").toString();
        // The e flag sets the runner as the entry point, but this jar has no META-INF/lib/
        // entries.
        jar("cfe", noLib, NorvelorRunner.class.getName(), "-C", "target/classes", "norvelor/runner");
        assertExit(4, "-jar", noLib, "demo.Sum");
        assertExit(3, "-Djava.io.tmpdir=/nonexistent", "-jar", JAR, "demo.Sum");
        // Here the runner is started from the classes directory, not from a jar.
        assertExit(2, "-cp", "target/classes", NorvelorRunner.class.getName(), "demo.Sum");
    }

    /** A copy of norvelor.jar with one lib jar per name, in that entry order, each holding demo.Sum and the name. */
    private String app(String... libs) throws Exception {
        // The copy always targets app.jar, and Files.copy throws if that file exists, so app()
        // works only once per test's fresh @TempDir.
        Path app = Files.copy(Path.of(JAR), dir.resolve("app.jar"));
        Files.createDirectories(dir.resolve("META-INF/lib"));
        List<String> update = new ArrayList<>(List.of("uf", app.toString()));
        for (String lib : libs) {
            Path demo = Files.createDirectories(dir.resolve(lib + "/demo"));
            Files.copy(Path.of("target/test-classes/demo/Sum.class"), demo.resolve("Sum.class"));
            Files.writeString(demo.resolve("which.txt"), lib);
            String entry = "META-INF/lib/" + lib + ".jar";
            jar("cf", dir.resolve(entry).toString(), "-C", dir.resolve(lib).toString(), "demo");
            // -C dir stores each lib under its path relative to dir, that is
            // META-INF/lib/name.jar.
            update.addAll(List.of("-C", dir.toString(), entry));
        }
        jar(update.toArray(new String[0]));
        return app.toString();
    }

    private static void jar(String... args) {
        assertEquals(0, ToolProvider.findFirst("jar").orElseThrow().run(System.out, System.err, args));
    }

    private static void assertExit(int code, String... args) throws Exception {
        String result = run(args);
        // The trailing space stops code 5 from matching an exit code of 50.
        assertTrue(result.startsWith(code + " "), result);
    }

    /** Exit code, a space, then stdout and stderr. */
    private static String run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read before waitFor so the child cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        return process.waitFor() + " " + output;
    }
}
