package app.config;

/**
 * Build settings. The defaults are those of a release build: the production server, no debug
 * output.
 */
public final class AppConfig {
    /** Selects the host in ServerConfig; 0 is production. */
    public static int serverType = 0;
    public static int debugMode = 0;
    public static int logLevel = 0;
    public static int mode = 0;
    public static int buildType = 0;

    public static void setBuildType(int type) {
        buildType = type;
    }
}
