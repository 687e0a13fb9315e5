/*
 * Holds the launcher's shared settings: a base download location that the download.url system
 * property can override, the remote client, cache and runtime addresses built from it, the local
 * file names, the per-user install folder, and the splash window's size and colours.
 */
package main.java;

import java.awt.Color;
import java.io.File;

public class Config {
    public static final String NAME = "GloryRSPS";
    public static final String PATH_NAME = ".glory";
    public static final String DOWNLOAD_URL = System.getProperty("download.url", "https://files.example/download/");
    public static final String CLIENT_URL = DOWNLOAD_URL + "client.jar";
    public static final String CACHE_URL = DOWNLOAD_URL + "cache.zip";
    public static final String JDK11_URL = DOWNLOAD_URL + "jdk11.zip";
    public static final String FILE_NAME = NAME + ".jar";
    public static final String CACHE_FILE_NAME = NAME + ".zip";
    public static final String JAVA_FILE_NAME = "jdk11.zip";
    /**
     * Ends with a separator so callers append file names straight onto it, as in HOME_PATH +
     * FILE_NAME.
     */
    public static String HOME_PATH = System.getProperty("user.home") + File.separator + PATH_NAME + File.separator;
    public static final int LOGO_WIDTH = 650;
    public static final int LOGO_HEIGHT = 150;
    public static final Color FOREGROUND = Color.YELLOW;
    public static final Color BACKGROUND = Color.DARK_GRAY;

}
