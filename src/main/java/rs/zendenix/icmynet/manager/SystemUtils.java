package rs.zendenix.icmynet.manager;

import java.io.File;

/**
 * Facts about the machine the program runs on, and the folders it keeps its files in under its
 * home folder (setting {@link Settings#HOME}).
 */
public final class SystemUtils {

    private SystemUtils() {
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /** "&lt;home&gt;/&lt;module&gt;/&lt;folder&gt;", without a trailing separator. */
    public static String getFolderInElreRioHome(String module, String folder) {
        return new File(new File(Settings.get(Settings.HOME), module), folder).getPath();
    }
}
