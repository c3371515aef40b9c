/*
 * Holds the launcher's version string, shown by VersionInfoDialog.
 */
package health.novamap.launcher;

public class VersionInfo {

    public static final String version = "1.0.3";

}
