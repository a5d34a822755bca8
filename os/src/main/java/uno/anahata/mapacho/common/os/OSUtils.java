package uno.anahata.mapacho.common.os;

/**
 * A bunch of handy utility methods for retrieving OS specific retrievals and
 * finding out what OS your program is running under.
 */
public final class OSUtils {

    private static final String SYSPROP_OS_NAME = "os.name";
    private static final String SYSPROP_OS_USER_NAME = "user.name";
    private static final String SYSPROP_OS_USER_HOME = "user.home";

    private static final String OS_NAME_UNKNOWN = "unknown";
    private static final String OS_NAME_MAC_1 = "mac";
    private static final String OS_NAME_MAC_2 = "darwin";
    private static final String OS_NAME_WINDOWS = "windows";
    private static final String OS_NAME_LINUX = "linux";

    /**
     * Checks whether executed on windows.
     */
    public static boolean isWindows() {
        return isWindows(getOsName());
    }

    /**
     * Checks whether passed OS name is Windows.
     */
    public static boolean isWindows(final String osName) {
        // Prefix match, so "Windows 10" or "Windows Server 2019" both count.
        return osName.toLowerCase().startsWith(OSUtils.OS_NAME_WINDOWS);
    }

    /**
     * Checks whether executed on Mac.
     */
    public static boolean isMac() {
        return isMac(getOsName());
    }

    /**
     * Checks whether passed OS name is Mac.
     */
    public static boolean isMac(final String osName) {
        // Prefix match on either name, so "Mac OS X" and "Darwin" both count; a null name throws
        // NullPointerException.
        return osName.toLowerCase().startsWith(OSUtils.OS_NAME_MAC_1) || osName.toLowerCase().startsWith(OSUtils.OS_NAME_MAC_2);
    }
    
    /**
     * Checks whether passed OS name is linux.
     */
    public static boolean isLinux(final String osName) {
        return osName.toLowerCase().startsWith(OSUtils.OS_NAME_LINUX);
    }
    
    /**
     * Checks whether executed on linux.
     */
    public static boolean isLinux() {
        return isLinux(getOsName());
    }

    /**
     * Return name of OS.
     */
    public static String getOsName() {
        // Falls back to "unknown" when the property is unset, so the no-argument checks return
        // false instead of throwing; the result is lowercased before any prefix test.
        return System.getProperty(OSUtils.SYSPROP_OS_NAME, OSUtils.OS_NAME_UNKNOWN).toLowerCase();
    }

    /**
     * Return user name of OS.
     */
    public static String getUserName() {
        // Returns null when the property is not set, since no default is given.
        return System.getProperties().getProperty(OSUtils.SYSPROP_OS_USER_NAME);
    }

    /**
     * Return home directory of the OS user.
     */
    public static String getUserHome() {
        return System.getProperties().getProperty(OSUtils.SYSPROP_OS_USER_HOME);
    }

    /**
     * Only static helpers, so instances are never created.
     */
    private OSUtils() {
    }
 
}
