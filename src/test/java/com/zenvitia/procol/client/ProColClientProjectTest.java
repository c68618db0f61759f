/*
 * Checks the client's project model with no network. The first test makes a real folder where one
 * file has a version and a holder, joins the file info lines of that file and of an empty folder
 * into a listing, and feeds it to addTree. It then checks each path's version and holder, the
 * tree's names and the local folders. The second test checks that a written file loses its first
 * line and goes to the announced destination, or else under the project folder.
 */
package com.zenvitia.procol.client;

import com.zenvitia.procol.client.model.ProColClientProject;
import com.zenvitia.procol.common.model.ProColFile;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The client's project model: the tree read back from the server's listing, and files written from messages. */
public class ProColClientProjectTest {

    @Test
    public void theTreeIsReadBackFromTheServersListing() throws Exception {
        File server = Files.createTempDirectory("files").toFile();
        new File(server, "docs/img").mkdirs();
        new File(server, "empty").mkdirs();
        // A name with a space shows that listing paths are percent-encoded ("a%20b.png") while the
        // tree node keeps the plain name.
        ProColFile held = new ProColFile(new File(server, "docs/img/a b.png").getPath());
        held.createNewFile();
        // The versions file sits beside the files folder, not inside it.
        held.setVersionsFile(new File(server.getParentFile(), server.getName() + ".a.versions").toURI());
        held.createNewVersion("1.2.0", "first", null);
        held.checkOut("alice");
        URI base = server.toURI();
        // Only the file and "empty" are listed; "docs" and "docs/img" come from the file's path,
        // so the root ends with two children.
        String listing = held.getFileInfo(base) + new ProColFile(new File(server, "empty").getPath()).getFileInfo(base);

        File local = new File(Files.createTempDirectory("client").toFile(), "demo");
        ProColClientProject project = new ProColClientProject(local.toURI(), "demo");
        project.addTree(listing.getBytes());
        assertArrayEquals(new String[] {"1.2.0", "alice"}, project.getFileInfo("docs/img/a%20b.png"));
        // A folder's path keeps its trailing slash; a folder never versioned reports "0.0.0" and
        // an empty holder.
        assertArrayEquals(new String[] {"0.0.0", ""}, project.getFileInfo("empty/"));
        assertEquals("a b.png", project.getFileInTree(URI.create("docs/img/a%20b.png")).getName());
        assertEquals(2, project.getProjectFilesRootNode().getChildCount());
        assertTrue(new File(local, "docs/img").isDirectory() && new File(local, "empty").isDirectory());
        // Lookup follows the whole path, so the same name one level up is not found.
        assertNull(project.getFileInTree(URI.create("docs/a%20b.png")));
    }

    @Test
    public void filesAreWrittenAfterTheHeaderLineIntoFoldersMadeAsNeeded() throws Exception {
        File home = Files.createTempDirectory("client").toFile();
        ProColClientProject project = new ProColClientProject(new File(home, "demo").toURI(), "demo");
        File target = new File(home, "not/yet/there/b.txt");
        // None of the target's parent folders exist yet.
        project.readyForDownload(URI.create("docs/b.txt"), target.toURI());
        project.createFile("docs/b.txt");
        // The first line repeats the path and is left out of the written bytes.
        project.writeFile("docs/b.txt", "docs/b.txt\nline one\nline two".getBytes());
        assertEquals("line one\nline two", new String(Files.readAllBytes(target.toPath())));
        // without a destination, the file goes to the project's own copy
        project.writeFile("a.txt", "a.txt\nalpha".getBytes());
        assertEquals("alpha", new String(Files.readAllBytes(new File(home, "demo/a.txt").toPath())));
    }
}
