package demo;

/** A command for the tests: prints the sum of its arguments and the lib resource demo/which.txt. */
public class Sum {

    public static void main(String[] args) throws Exception {
        int sum = 0;
        for (String arg : args) {
            sum += Integer.parseInt(arg);
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        System.out.println("sum " + sum + " " + new String(loader.getResourceAsStream("demo/which.txt").readAllBytes()));
    }
}
