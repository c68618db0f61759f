package com.zenvitia.procol.common.model;

import com.zenvitia.procol.common.util.EnhancedObservable;

import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A project as both ends see it: a folder of files kept as a tree of ProColFiles.
 */
public class ProColProject extends EnhancedObservable {
    /** The project's own folder. */
    protected URI projectURI;
    /** The folder holding the project's files, with a trailing slash. */
    protected URI projectFilesURI;
    /** The root of the file tree; its user object is the files folder. Null while unloaded. */
    protected DefaultMutableTreeNode projectFilesRootNode;
    /** The project's name. */
    protected String name;
    /** Files on their way, by their path relative to projectFilesURI: on the server to DownloadFile. */
    protected Hashtable downloadingFiles = new Hashtable();

    public ProColProject(URI projectDirURI, String projectName) {
        projectURI = projectDirURI;
        name = projectName;
    }

    public String getName() {
        return name;
    }

    public URI getProjectFilesURI() {
        return projectFilesURI;
    }

    public DefaultMutableTreeNode getProjectFilesRootNode() {
        return projectFilesRootNode;
    }

    /**
     * Finds the tree node of a file or folder.
     *
     * @param fileURI The path relative to projectFilesURI; a folder with or without its trailing slash.
     * @return The root for the empty path, the node found, or null when absent.
     */
    public DefaultMutableTreeNode getNodeForFile(URI fileURI) {
        // The empty path has no tokens, so the loop never runs and the root is returned; that is
        // null while the project is unloaded.
        DefaultMutableTreeNode node = projectFilesRootNode;
        // Tokenizing on "/" skips empty tokens, so "docs/img/", "docs/img" and "/docs//img" all
        // walk docs then img. getPath decodes escapes, so "a%20b.png" is matched against the name
        // "a b.png".
        StringTokenizer names = new StringTokenizer(fileURI.getPath(), "/");
        while (node != null && names.hasMoreTokens()) {
            String childName = names.nextToken();
            DefaultMutableTreeNode found = null;
            // The search stops at the first match, so if two children share a name, the earlier
            // child wins.
            for (Enumeration e = node.children(); found == null && e.hasMoreElements();) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) e.nextElement();
                // Every user object in the tree must be a ProColFile, or this cast throws. Names
                // must match exactly, including case.
                if (((ProColFile) child.getUserObject()).getName().equals(childName)) {
                    found = child;
                }
            }
            // A null here ends the walk, so a path with any missing step gives null.
            node = found;
        }
        return node;
    }

    /**
     * @param fileURI The path relative to projectFilesURI.
     * @return The ProColFile at that path in the tree, or null when absent.
     */
    public ProColFile getFileInTree(URI fileURI) {
        DefaultMutableTreeNode node = getNodeForFile(fileURI);
        // Null is passed through when no node exists at that path.
        return node == null ? null : (ProColFile) node.getUserObject();
    }
}
