/*
 * Tests the file requests of the demo project against one shared TestServer whose projects keep
 * two backups. It checks both the replies and what they leave under the project folder: files,
 * backups and .versions histories. Each test opens the project through openDemo, which has already
 * read past the replies of the opening, and disconnects its users at the end. The upload helper
 * drives a two-step upload. First comes an info request that the server accepts or refuses. Only
 * on acceptance is the content sent, from a scratch file in the temporary home. Paths that climb
 * out of the files folder with .. must fail and create nothing.
 */
package com.zenvitia.procol.server;

import com.zenvitia.procol.common.net.RequestType;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The file requests of an open project, and what they leave on disk. */
public class FilesTest {
    private static TestServer server;
    /**
     * A single scratch file in the temporary home, rewritten before each upload or check-in and
     * sent as its content.
     */
    private static File upload;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer("");
        upload = new File(server.home, "upload.txt");
    }

    /**
     * Sends UPLOAD_FILE_INFO with path, version and a "changed <content>" comment, or the path
     * alone when version is empty, then skips to the expected reply. The content is written and
     * sent only when that code is UPLOAD_FILE_INFO_OK and the reply text equals the path, and the
     * write must be confirmed with the same path. For example, upload(c, "v.txt", "1.2.3", "same",
     * FILE_VERSION_NO_OVERWRITE) sends "v.txt\n1.2.3\nchanged same" and stops at the refusal.
     */
    private static void upload(TestServer.Client client, String path, String version, String content, int expected) throws Exception {
        client.send(RequestType.UPLOAD_FILE_INFO, version.length() == 0 ? path : path + "\n" + version + "\nchanged " + content);
        if (client.skipTo(expected).equals(path) && expected == RequestType.UPLOAD_FILE_INFO_OK) {
            TestServer.write(upload, content);
            client.send(RequestType.UPLOAD_FILE_WRITE, path, upload);
            assertEquals(path, client.skipTo(RequestType.UPLOAD_FILE_WRITE_OK));
        }
    }

    @Test
    public void filesAndFoldersDownload() throws Exception {
        TestServer.Client alice = server.openDemo("alice", "secret");
        alice.send(RequestType.GET_FILE_TREE, "");
        // Each tree line is path, version and holder separated by tabs. A file never uploaded
        // shows 0.0.0 and an empty holder.
        assertTrue(alice.skipTo(RequestType.LOAD_TREE).contains("a.txt\t0.0.0\t\n"));
        alice.send(RequestType.DOWNLOAD_FILE, "a.txt");
        assertEquals("a.txt\nalpha", alice.skipTo(RequestType.DOWNLOAD_FILE));
        // Asking for a folder downloads the file inside it, with a reply that carries its path
        // within the project and then its text after a newline.
        alice.send(RequestType.DOWNLOAD_FILE, "docs");
        assertEquals("docs/b.txt\nbeta", alice.skipTo(RequestType.DOWNLOAD_FILE));
        alice.send(RequestType.DOWNLOAD_FILE, "missing.txt");
        assertEquals("missing.txt", alice.skipTo(RequestType.FILE_NOT_FOUND));
        // a request without its path is refused, and the connection is still served
        alice.send(RequestType.DOWNLOAD_FILE, "");
        assertEquals("30101", alice.skipTo(RequestType.INVALID));
        alice.send(RequestType.DOWNLOAD_SNAPSHOT, "");
        // Snapshot replies are gathered, each followed by "|", until one carrying a.txt arrives.
        // docs/b.txt must be among those gathered by then.
        String snapshot = "";
        while (!snapshot.contains("a.txt\nalpha")) {
            snapshot += alice.skipTo(RequestType.DOWNLOAD_SNAPSHOT_FILE) + "|";
        }
        assertTrue(snapshot, snapshot.contains("docs/b.txt\nbeta"));
        alice.disconnect();
    }

    @Test
    public void uploadsRecordVersionsAndRotateBackups() throws Exception {
        TestServer.Client alice = server.openDemo("alice", "secret");
        TestServer.Client bob = server.openDemo("bob", "pw");
        // a file with no version yet has the holder line alone for its history
        alice.send(RequestType.GET_FILE_HISTORY, "a.txt");
        assertEquals("Checked out by: \n", alice.skipTo(RequestType.FILE_HISTORY));
        upload(alice, "up/new.txt", "1.0.0", "one", RequestType.UPLOAD_FILE_INFO_OK);
        // bob, who also has the project open, receives a new LOAD_TREE after alice's upload,
        // showing the file at its first version.
        assertTrue(bob.skipTo(RequestType.LOAD_TREE).contains("up/new.txt\t1.0.0\t\n"));
        // Three more uploads with rising versions make four contents in all: one, two, three,
        // four.
        upload(alice, "up/new.txt", "1.0.1", "two", RequestType.UPLOAD_FILE_INFO_OK);
        upload(alice, "up/new.txt", "1.1.0", "three", RequestType.UPLOAD_FILE_INFO_OK);
        upload(alice, "up/new.txt", "2.0.0", "four", RequestType.UPLOAD_FILE_INFO_OK);
        assertEquals("four", server.read("demo/files/up/new.txt"));
        // backup.number=2 keeps the two contents before the current one
        assertEquals("three", server.read("demo/backup/up/new.txt~0"));
        assertEquals("two", server.read("demo/backup/up/new.txt~1"));
        // The first content, "one", is dropped rather than kept as a third backup.
        assertFalse(server.file("demo/backup/up/new.txt~2").exists());
        // The history keeps every upload, from the first version 1.0.0 to the comment of the last.
        String versions = server.read("demo/versions/up/new.txt.versions");
        assertTrue(versions, versions.contains("Version: 1.0.0") && versions.contains("changed four"));
        alice.send(RequestType.GET_FILE_HISTORY, "up/new.txt");
        // FILE_HISTORY returns the .versions text unchanged.
        assertEquals(versions, alice.skipTo(RequestType.FILE_HISTORY));
        bob.disconnect();
        alice.disconnect();
    }

    @Test
    public void olderOrUnchangedVersionsAreRefused() throws Exception {
        TestServer.Client alice = server.openDemo("alice", "secret");
        upload(alice, "v.txt", "1.2.3", "first", RequestType.UPLOAD_FILE_INFO_OK);
        // A version equal to the last one is refused with FILE_VERSION_NO_OVERWRITE. A lower one
        // is refused with FILE_VERSION_OLD, whether it is lower in its middle part (1.1.9) or its
        // first (0.9.9).
        upload(alice, "v.txt", "1.2.3", "same", RequestType.FILE_VERSION_NO_OVERWRITE);
        upload(alice, "v.txt", "1.1.9", "older", RequestType.FILE_VERSION_OLD);
        upload(alice, "v.txt", "0.9.9", "older", RequestType.FILE_VERSION_OLD);
        upload(alice, "v.txt", "1.3.0", "newer", RequestType.UPLOAD_FILE_INFO_OK);
        // An upload without a version is accepted and replaces the content, but adds no entry, so
        // the last Version line is still 1.3.0.
        upload(alice, "v.txt", "", "no version", RequestType.UPLOAD_FILE_INFO_OK);
        String versions = server.read("demo/versions/v.txt.versions");
        assertTrue(versions, versions.substring(versions.lastIndexOf("Version: ")).startsWith("Version: 1.3.0\n"));
        assertEquals("no version", server.read("demo/files/v.txt"));
        // A path leading out of the files folder is refused with UPLOAD_FILE_IO_ERROR, and nothing
        // appears beside that folder.
        upload(alice, "../outside.txt", "1.0.0", "escape", RequestType.UPLOAD_FILE_IO_ERROR);
        assertFalse(server.file("demo/outside.txt").exists());
        alice.disconnect();
    }
    @Test
    public void checkOutHoldsTheFileForOneUserUntilCheckedIn() throws Exception {
        TestServer.Client alice = server.openDemo("alice", "secret");
        TestServer.Client bob = server.openDemo("bob", "pw");
        // A new file starts at 0.0.0 with no holder, and bob's tree shows it at once.
        alice.send(RequestType.NEW_FILE, "co.txt");
        assertEquals("co.txt", alice.skipTo(RequestType.NEW_FILE_OK));
        assertTrue(bob.skipTo(RequestType.LOAD_TREE).contains("co.txt\t0.0.0\t\n"));
        // The check-out reply is the path plus a newline, while other users get UPDATE_FILE_INFO
        // naming alice as holder.
        alice.send(RequestType.CHECK_OUT_FILE, "co.txt");
        assertEquals("co.txt\n", alice.skipTo(RequestType.CHECK_OUT_FILE));
        assertEquals("co.txt\t0.0.0\talice\n", bob.skipTo(RequestType.UPDATE_FILE_INFO));
        // While alice holds the file, bob can neither check it out, check it in, nor delete it,
        // each refusal having its own code.
        bob.send(RequestType.CHECK_OUT_FILE, "co.txt");
        assertEquals("co.txt", bob.skipTo(RequestType.CHECK_OUT_ALREADY_CHECKED_OUT));
        bob.send(RequestType.CHECK_IN_FILE, "co.txt");
        bob.skipTo(RequestType.CHECK_IN_ALREADY_CHECKED_IN);
        bob.send(RequestType.DELETE_FILE, "co.txt");
        assertEquals("co.txt", bob.skipTo(RequestType.FILE_CHECKED_OUT));
        // Checking in clears the holder field in the update the other users receive.
        alice.send(RequestType.CHECK_IN_FILE, "co.txt");
        alice.skipTo(RequestType.CHECK_IN_FILE_OK);
        assertEquals("co.txt\t0.0.0\t\n", bob.skipTo(RequestType.UPDATE_FILE_INFO));
        // Once the file is deleted from disk, a second delete and a rename both answer
        // FILE_NOT_FOUND, and the rename reply echoes both paths.
        bob.send(RequestType.DELETE_FILE, "co.txt");
        bob.skipTo(RequestType.DELETE_FILE_OK);
        assertFalse(server.file("demo/files/co.txt").exists());
        bob.send(RequestType.DELETE_FILE, "co.txt");
        assertEquals("co.txt", bob.skipTo(RequestType.FILE_NOT_FOUND));
        bob.send(RequestType.RENAME_FILE, "co.txt\nco2.txt");
        assertEquals("co.txt\nco2.txt", bob.skipTo(RequestType.FILE_NOT_FOUND));
        // alice's next tree, as reached by skipTo, no longer lists the file.
        assertFalse(alice.skipTo(RequestType.LOAD_TREE).contains("co.txt"));
        bob.disconnect();
        alice.disconnect();
    }

    @Test
    public void checkInWithAFileWritesANewVersion() throws Exception {
        TestServer.Client alice = server.openDemo("alice", "secret");
        alice.send(RequestType.NEW_FILE, "ci.txt");
        alice.skipTo(RequestType.NEW_FILE_OK);
        alice.send(RequestType.CHECK_OUT_FILE, "ci.txt");
        alice.skipTo(RequestType.CHECK_OUT_FILE);
        // CHECK_IN_FILE_INFO carries path, new version and comment. The content follows as a
        // separate write, as with an upload.
        alice.send(RequestType.CHECK_IN_FILE_INFO, "ci.txt\n0.1.0\nedited");
        assertEquals("ci.txt", alice.skipTo(RequestType.CHECK_IN_FILE_INFO_OK));
        TestServer.write(upload, "edited text");
        alice.send(RequestType.CHECK_IN_FILE_WRITE, "ci.txt", upload);
        assertEquals("ci.txt", alice.skipTo(RequestType.CHECK_IN_FILE_WRITE_OK));
        assertEquals("edited text", server.read("demo/files/ci.txt"));
        // After the check-in, the history starts with an empty holder line.
        assertTrue(server.read("demo/versions/ci.txt.versions").startsWith("Checked out by: \n"));
        alice.disconnect();
    }

    @Test
    public void aCheckOutOutlastsTheUnloadingOfTheTree() throws Exception {
        TestServer.Client alice = server.openDemo("alice", "secret");
        alice.send(RequestType.NEW_FILE, "docs/held.txt");
        alice.skipTo(RequestType.NEW_FILE_OK);
        alice.send(RequestType.CHECK_OUT_FILE, "docs/held.txt");
        alice.skipTo(RequestType.CHECK_OUT_FILE);
        // After the last user leaves, the project's file tree root is null, so the tree has been
        // unloaded.
        alice.disconnect();
        assertNull(RunProColServer.getServer().getProject("demo").getProjectFilesRootNode());
        // The check-out outlived that unloading: bob's freshly loaded tree still names alice as
        // holder, and his own check-out is refused.
        TestServer.Client bob = server.openDemo("bob", "pw");
        bob.send(RequestType.GET_FILE_TREE, "");
        assertTrue(bob.skipTo(RequestType.LOAD_TREE).contains("docs/held.txt\t0.0.0\talice\n"));
        bob.send(RequestType.CHECK_OUT_FILE, "docs/held.txt");
        bob.skipTo(RequestType.CHECK_OUT_ALREADY_CHECKED_OUT);
        bob.disconnect();
    }

    @Test
    public void renameAndMoveTakeTheVersionsAlong() throws Exception {
        TestServer.Client alice = server.openDemo("alice", "secret");
        // Rename and then move must carry the .versions file along with the content and leave none
        // at the old path.
        upload(alice, "r.txt", "1.0.0", "renamed", RequestType.UPLOAD_FILE_INFO_OK);
        alice.send(RequestType.RENAME_FILE, "r.txt\nr2.txt");
        assertEquals("r.txt\nr2.txt", alice.skipTo(RequestType.RENAME_FILE_OK));
        alice.send(RequestType.MOVE_FILE, "r2.txt\nmoved/r3.txt");
        alice.skipTo(RequestType.MOVE_FILE_OK);
        assertEquals("renamed", server.read("demo/files/moved/r3.txt"));
        assertTrue(server.read("demo/versions/moved/r3.txt.versions").contains("Version: 1.0.0"));
        assertFalse(server.file("demo/versions/r.txt.versions").exists());
        // A folder path ending in a slash renames the whole folder, so r3.txt shows under moved2
        // at its version.
        alice.send(RequestType.RENAME_FILE, "moved/\nmoved2");
        alice.skipTo(RequestType.RENAME_FILE_OK);
        alice.send(RequestType.GET_FILE_TREE, "");
        assertTrue(alice.skipTo(RequestType.LOAD_TREE).contains("moved2/r3.txt\t1.0.0\t\n"));
        // Renaming onto an existing file fails with RENAME_FILE_EXISTS, and moving out of the
        // files folder fails with MOVE_FILE_IO_ERROR; either way the file stays where it was.
        alice.send(RequestType.RENAME_FILE, "moved2/r3.txt\ndocs/b.txt");
        alice.skipTo(RequestType.RENAME_FILE_EXISTS);
        alice.send(RequestType.MOVE_FILE, "moved2/r3.txt\n../../r3.txt");
        alice.skipTo(RequestType.MOVE_FILE_IO_ERROR);
        assertTrue(server.file("demo/files/moved2/r3.txt").exists());
        alice.disconnect();
    }

    @Test
    public void newFilesAndFoldersAreMadeOnceInsideTheFilesFolder() throws Exception {
        TestServer.Client alice = server.openDemo("alice", "secret");
        // NEW_DIRECTORY is answered with a tree listing the folder with a trailing slash, followed
        // by NEW_FILE_OK.
        alice.send(RequestType.NEW_DIRECTORY, "made");
        assertTrue(alice.skipTo(RequestType.LOAD_TREE).contains("made/\t0.0.0\t\n"));
        alice.skipTo(RequestType.NEW_FILE_OK);
        alice.send(RequestType.NEW_FILE, "made/n.txt");
        alice.skipTo(RequestType.NEW_FILE_OK);
        assertTrue(server.file("demo/files/made/n.txt").isFile());
        // A nested folder path is made with a single request.
        alice.send(RequestType.NEW_DIRECTORY, "deep/er");
        assertTrue(alice.skipTo(RequestType.LOAD_TREE).contains("deep/er/\t0.0.0\t\n"));
        alice.skipTo(RequestType.NEW_FILE_OK);
        // Making an existing file again is refused with FILE_EXISTS, and a path out of the files
        // folder with NEW_FILE_IO_ERROR, which leaves no file beside it.
        alice.send(RequestType.NEW_FILE, "made/n.txt");
        alice.skipTo(RequestType.FILE_EXISTS);
        alice.send(RequestType.NEW_FILE, "../n.txt");
        alice.skipTo(RequestType.NEW_FILE_IO_ERROR);
        assertFalse(server.file("demo/n.txt").exists());
        alice.disconnect();
    }
}
