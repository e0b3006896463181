/*
 * Classifies the OS by substring matches on the lower-cased os.name property, read once at class
 * load.
 */
package lorlaRia;

public class OSUtils {

    private static final String osName = System.getProperty("os.name").toLowerCase();

    public static boolean isWindows() {
        return osName.contains("win");
    }

    public static boolean isUnixOrLinux() {
        return osName.contains("nix") || osName.contains("nux") || osName.contains("aix");
    }
}
