package com.zalnovio.app.core;

import java.io.File;

/**
 * Holds the folder that downloads are saved to.
 */
public final class DownloadTask {

    private static File sDownloadFolder;

    private DownloadTask() {
    }

    /**
     * The folder is process-wide; a later call replaces it for every download.
     */
    public static void setDownloadFolder(File folder) {
        sDownloadFolder = folder;
    }
}
