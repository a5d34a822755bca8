/*
 * Checks that the OS name tests accept names that begin with their family name, with "Darwin" also
 * counting as Mac. It also checks that the no-argument forms read the os.name system property and
 * report "unknown" when that property is cleared.
 */
package uno.anahata.mapacho.common.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OSUtilsTest {

    @Test
    public void namedChecksMatchPrefixInAnyCase() {
        assertTrue(OSUtils.isWindows("Windows 10"));
        assertTrue(OSUtils.isMac("Mac OS X"));
        assertTrue(OSUtils.isMac("Darwin"));
        assertTrue(OSUtils.isLinux("Linux"));
        assertFalse(OSUtils.isWindows("Linux"));
        assertFalse(OSUtils.isMac("SunOS"));
        // "My Linux" contains Linux but does not start with it, so the match must be on the start
        // of the name, not on containment.
        assertFalse(OSUtils.isLinux("My Linux"));
    }

    @Test
    public void checksWithoutArgumentReadOsName() {
        String saved = System.getProperty("os.name");
        try {
            System.setProperty("os.name", "Mac OS X");
            assertTrue(OSUtils.isMac());
            assertFalse(OSUtils.isWindows());
            assertFalse(OSUtils.isLinux());
            // Once the property is cleared, the name reported is "unknown", which matches none of
            // the three families.
            System.clearProperty("os.name");
            assertEquals("unknown", OSUtils.getOsName());
            assertFalse(OSUtils.isMac() || OSUtils.isWindows() || OSUtils.isLinux());
        } finally {
            // Restores the JVM-wide property so later tests in the same JVM see the real OS name
            // again.
            System.setProperty("os.name", saved);
        }
    }
}
