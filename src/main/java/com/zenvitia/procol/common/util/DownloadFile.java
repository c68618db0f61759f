package com.zenvitia.procol.common.util;

import com.zenvitia.procol.common.model.ProColFile;

/**
 * A file whose upload was announced and whose bytes are still to come.
 */
public class DownloadFile {
    /** The file the bytes are written to. */
    public ProColFile file;
    /** The version announced for the file, empty for none. */
    public String version;
    /** The change log announced with the version. */
    public String changeLog;

    /**
     * Values are stored as given, with no copying or checking.
     */
    public DownloadFile(ProColFile file, String version, String changeLog) {
        this.file = file;
        this.version = version;
        this.changeLog = changeLog;
    }
}
