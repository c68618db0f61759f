package com.zenvitia.procol.common.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A file of a project, with its versions and its check-out holder kept in a versions file.
 *
 * The versions file is plain text: its first line names the holder ("Checked out by: " and the
 * user, nothing after it when the file is checked in), then comes one entry a version, the last
 * one being the current version.
 */
public class ProColFile extends File {
    private static final String HOLDER = "Checked out by: ";
    private static final String VERSION = "Version: ";

    /** The file holding this file's versions and holder; null for none. */
    private File versionsFile;

    public ProColFile(String pathname) {
        super(pathname);
    }

    public ProColFile(URI uri) {
        super(uri);
    }

    public void setVersionsFile(URI versionsURI) {
        versionsFile = new File(versionsURI);
    }

    /**
     * @return The versions file, written with its holder line first if this file has none yet.
     */
    public File getVersionsFile() {
        // A file without one gets the bare holder line "Checked out by: ", meaning not held.
        if (versionsFile != null && !versionsFile.exists()) {
            writeVersionsFile(readVersionsFile());
        }
        return versionsFile;
    }

    /**
     * @return The current version as "x.y.z", "0.0.0" before any version.
     */
    public String getVersion() {
        return version(readVersionsFile());
    }

    private static String version(Vector lines) {
        String version = "0.0.0";
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // The last Version line wins, which is the current version.
            if (line.startsWith(VERSION)) {
                version = line.substring(VERSION.length());
            }
        }
        return version;
    }

    /**
     * @return The major, minor and patch numbers of the current version.
     */
    public int[] getVersionAsArray() {
        int[] version = new int[3];
        StringTokenizer tokens = new StringTokenizer(getVersion(), ".");
        // Missing parts stay 0, so "1.2" gives {1, 2, 0}. A part that is not a number throws
        // NumberFormatException.
        for (int i = 0; i < 3 && tokens.hasMoreTokens(); i++) {
            version[i] = Integer.parseInt(tokens.nextToken());
        }
        return version;
    }

    /**
     * Records a new version in the versions file.
     *
     * @param version The new version number; an empty one keeps the current number.
     * @param changeLog What changed, any number of lines.
     * @param owner The user holding the file, or null.
     * @return false on an I/O error.
     */
    public synchronized boolean createNewVersion(String version, String changeLog, String owner) {
        Vector lines = readVersionsFile();
        // A blank line separates the version entries.
        lines.add("");
        // version(lines) reads the lines before the new entry, so an empty version repeats the
        // current number.
        lines.add(VERSION + (version.length() == 0 ? version(lines) : version));
        // Local time, with a two-digit year.
        lines.add("Date: " + new SimpleDateFormat("MM/dd/yy HH:mm:ss").format(new Date()));
        lines.add("Owner: " + (owner == null ? "" : owner));
        lines.add("Change log:");
        // Empty lines of the change log are dropped. Each line is indented two spaces.
        StringTokenizer logLines = new StringTokenizer(changeLog, "\n");
        while (logLines.hasMoreTokens()) {
            lines.add("  " + logLines.nextToken());
        }
        return writeVersionsFile(lines);
    }

    /**
     * @return false when the file is already checked out, or on an I/O error.
     */
    public synchronized boolean checkOut(String user) {
        // Fails when anyone holds the file, the same user included.
        return !isCheckedOut() && setOwner(user);
    }

    /**
     * @return false unless the user holds the file, or on an I/O error.
     */
    public synchronized boolean checkIn(String user) {
        // The user must not be null. Checking in leaves the bare holder line.
        return user.equals(getOwner()) && setOwner("");
    }

    public boolean isCheckedOut() {
        return getOwner() != null;
    }

    /**
     * @return The user holding the file, null when none.
     */
    public String getOwner() {
        return owner(readVersionsFile());
    }

    private static String owner(Vector lines) {
        // readVersionsFile always puts a holder line first, so the substring cannot fail.
        String owner = ((String) lines.firstElement()).substring(HOLDER.length()).trim();
        return owner.length() == 0 ? null : owner;
    }

    /**
     * One entry of a file tree listing: the path relative to base (a folder keeps its trailing
     * slash), the version and the holder (empty for none), separated by tabs, on one line.
     *
     * @param base The folder the path is relative to.
     * @return The entry, ending with a new line.
     */
    public String getFileInfo(URI base) {
        Vector lines = readVersionsFile();
        String owner = owner(lines);
        // An unheld file gives "src/Main.java\t1.2.3\t\n". A folder has a trailing slash only
        // while it exists on disk, as File.toURI adds it only then.
        return base.relativize(toURI()).toString() + "\t" + version(lines) + "\t" + (owner == null ? "" : owner) + "\n";
    }

    /**
     * @return The entries of this folder as ProColFiles, null if this is not a folder.
     */
    public ProColFile[] listProColFiles() {
        File[] files = listFiles();
        if (files == null) {
            return null;
        }
        ProColFile[] proColFiles = new ProColFile[files.length];
        for (int i = 0; i < files.length; i++) {
            // The new ProColFiles have no versions file, so they read as version "0.0.0", not
            // held, until setVersionsFile is called.
            proColFiles[i] = new ProColFile(files[i].getPath());
        }
        return proColFiles;
    }

    private boolean setOwner(String user) {
        Vector lines = readVersionsFile();
        // Replaces only the holder line; the version entries are kept.
        lines.setElementAt(HOLDER + user, 0);
        return writeVersionsFile(lines);
    }

    /** @return The versions file's lines, the holder line first (empty for none) even before the file exists. */
    private Vector readVersionsFile() {
        Vector lines = new Vector();
        if (versionsFile != null && versionsFile.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(versionsFile));
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        lines.add(line);
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // On a read error, the lines read so far are kept.
                System.err.println("IOException reading versions file " + versionsFile + ": " + e);
            }
        }
        if (lines.isEmpty() || !((String) lines.firstElement()).startsWith(HOLDER)) {
            lines.insertElementAt(HOLDER, 0);
        }
        return lines;
    }

    private boolean writeVersionsFile(Vector lines) {
        // Without a versions file, nothing is recorded and every change reports false.
        if (versionsFile == null) {
            return false;
        }
        try {
            versionsFile.getParentFile().mkdirs();
            FileWriter writer = new FileWriter(versionsFile);
            try {
                for (int i = 0; i < lines.size(); i++) {
                    writer.write(lines.elementAt(i) + "\n");
                }
            } finally {
                writer.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
