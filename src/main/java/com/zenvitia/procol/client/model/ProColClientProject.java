package com.zenvitia.procol.client.model;

import com.zenvitia.procol.common.model.ProColFile;
import com.zenvitia.procol.common.model.ProColProject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.gjt.sp.jedit.jEdit;

/**
 * The client's copy of an open project: the server's file tree, and the local folder its files are
 * downloaded to. Files on their way are kept in downloadingFiles, by their path, with the local
 * File they are written to.
 */
public class ProColClientProject extends ProColProject {
    /** Version and holder of each entry of the server's listing, by its path. */
    private Hashtable fileInfo = new Hashtable();

    public ProColClientProject(URI projectDirURI, String projectName) {
        super(projectDirURI, projectName);
        File dir = new File(projectDirURI);
        dir.mkdirs();
        // made after the folder exists, so the URI ends with a slash
        projectFilesURI = dir.toURI();
    }

    /**
     * Builds the tree from the server's listing, one ProColFile.getFileInfo entry a line, and
     * makes its folders in the project's local folder.
     */
    public synchronized void addTree(byte[] data) {
        // Each listing rebuilds the tree and the info from scratch.
        projectFilesRootNode = new DefaultMutableTreeNode(new ProColFile(projectFilesURI));
        fileInfo.clear();
        // StringTokenizer skips empty lines.
        StringTokenizer lines = new StringTokenizer(new String(data), "\n");
        while (lines.hasMoreTokens()) {
            addEntry(lines.nextToken());
        }
    }

    /**
     * Updates one entry of the tree from an UPDATE_FILE_INFO message.
     */
    public synchronized void updateFileInfo(byte[] data) {
        // Ignored while no listing has been read, or after close().
        if (projectFilesRootNode != null) {
            addEntry(new StringTokenizer(new String(data), "\n").nextToken());
            forceNotify(data);
        }
    }

    /**
     * @param path A path of the listing, relative to the project's files folder.
     * @return The entry's version and holder (empty for none), or null when not listed.
     */
    public String[] getFileInfo(String path) {
        return (String[]) fileInfo.get(path);
    }

    /**
     * Notes where a file that the server is about to send goes.
     */
    public void readyForDownload(URI relURI, URI destURI) {
        // Keyed by the same relative path that createFile and writeFile are later given.
        downloadingFiles.put(relURI.toString(), new File(destURI));
    }

    /**
     * Makes the file a path of the project is written to, with its folders.
     */
    public void createFile(String path) {
        // get, not remove, so the later writeFile still finds the destination.
        File file = destination(path, false);
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
        } catch (IOException e) {
            System.err.println("Could not create " + file + ": " + e);
        }
    }

    /**
     * Writes a file message's data, less its first line (the path), to where the path goes.
     */
    public File writeFile(String path, byte[] data) {
        File file = destination(path, true);
        // Skips the path's bytes in the platform charset plus the newline; path "a/b.txt" (7
        // bytes) means the content starts at byte 8. Data no longer than that writes an empty
        // file.
        int start = path.getBytes().length + 1;
        try {
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(data, start, Math.max(data.length - start, 0));
            out.close();
        } catch (IOException e) {
            System.err.println("Could not write " + file + ": " + e);
        }
        return file;
    }

    /**
     * Writes the file as writeFile does, and opens it in jEdit.
     */
    public void writeAndOpenFile(String path, byte[] data) {
        final File file = writeFile(path, data);
        SwingUtilities.invokeLater(() -> jEdit.openFile(jEdit.getActiveView(), file.getPath()));
    }

    /**
     * Drops the tree, the info and any pending downloads.
     */
    public synchronized void close() {
        projectFilesRootNode = null;
        fileInfo.clear();
        downloadingFiles.clear();
    }

    /** The local file a path goes to: where readyForDownload said, else its copy in the project folder. */
    private File destination(String path, boolean done) {
        File file = (File) (done ? downloadingFiles.remove(path) : downloadingFiles.get(path));
        return file != null ? file : new File(projectFilesURI.resolve(path));
    }

    private void addEntry(String line) {
        // The -1 keeps trailing empty fields, so "src/A.java\t1.0.2\t" still has three, the last
        // one empty for no holder.
        String[] fields = line.split("\t", -1);
        if (fields[0].length() == 0) {
            return; // the root of an empty project
        }
        DefaultMutableTreeNode node = projectFilesRootNode;
        String path = "";
        for (StringTokenizer names = new StringTokenizer(fields[0], "/"); names.hasMoreTokens();) {
            path += names.nextToken();
            // A name is a folder when more names follow or the entry ends in a slash. "src/util/"
            // yields "src/" and then "src/util/".
            boolean folder = names.hasMoreTokens() || fields[0].endsWith("/");
            if (folder) {
                path += "/";
            }
            DefaultMutableTreeNode child = getNodeForFile(URI.create(path));
            // A node already in the tree is reused; only a new one is added.
            if (child == null) {
                ProColFile file = new ProColFile(projectFilesURI.resolve(path));
                if (folder) {
                    // Only folders are made locally; files appear when they are created or
                    // downloaded.
                    file.mkdirs();
                }
                child = new DefaultMutableTreeNode(file);
                node.add(child);
            }
            node = child;
        }
        // Keyed by the path exactly as listed, so folders keep their trailing slash.
        fileInfo.put(fields[0], new String[] {fields.length > 1 ? fields[1] : "", fields.length > 2 ? fields[2] : ""});
    }
}
