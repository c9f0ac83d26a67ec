package norvelor.console;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Loaded by the runner from the lib jars. The first argument names the command, a class in the
 * lib jars whose main method runs with the remaining arguments.
 */
public class NorvelorConsole {

    private ClassLoader classLoader;

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public void runConsoleCommand(String[] args) throws Exception {
        if (args.length == 0) {
            throw new IllegalArgumentException("no command given: the first argument names the class to run");
        }
        Class<?> commandClass;
        try {
            commandClass = Class.forName(args[0], true, classLoader);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("command class not found in the lib jars: " + args[0], e);
        }
        Method main = commandClass.getMethod("main", String[].class);
        main.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }
}
