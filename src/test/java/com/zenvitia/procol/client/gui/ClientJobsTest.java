/*
 * Runs each client job against a real server from jEdit, in name order, with all the state static
 * and shared, so each test builds on the ones before it. The first test connects, logs in as alice
 * and opens "demo"; later tests use that tree and local copy, and the last one closes, reconnects
 * and kills the server. Dialogs the plugin opens are read or answered through JEditHost, and work
 * done on other threads is polled with waitFor. A second user, bob, talks to the server directly
 * to watch what alice's jobs change and to make changes alice must see.
 */
package com.zenvitia.procol.client.gui;

import com.zenvitia.procol.client.model.ProColClientUser;
import com.zenvitia.procol.client.net.ProColClient;
import com.zenvitia.procol.common.model.ProColFile;
import com.zenvitia.procol.common.net.RequestType;
import com.zenvitia.procol.server.RunProColServer;
import com.zenvitia.procol.server.TestServer;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.gjt.sp.jedit.View;
import org.gjt.sp.jedit.jEdit;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Each client job through ProColClient and the plugin's classes, in jEdit, against the real server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientJobsTest {
    /**
     * Started once for the class; its options make alice an admin.
     */
    private static TestServer server;
    private static View view;
    /**
     * The dockable's own client, not a new one, so the jobs go through the plugin's classes.
     */
    private static ProColClient client;
    /**
     * Alice's local copy of "demo", under the test server's home.
     */
    private static File local;

    @BeforeClass
    public static void start() throws Exception {
        // The options text makes alice an admin of the server.
        server = new TestServer("options.procol.server.admins=alice\n");
        // No edit server, as only the client dockable is used.
        view = JEditHost.start(false);
        // The dockable is built on the event thread; it sets the static client and panel these
        // tests read.
        SwingUtilities.invokeAndWait(() -> new ProColClientDockable(view, "floating"));
        client = ProColClientDockable.client;
        local = new File(server.home, ".procol/client/projects/demo");
    }

    /**
     * Polls up to 200 times, 50 ms apart, so about 10 seconds, then fails naming what was awaited.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Gives the one-node selection the tree would give, failing first if the path is not in the
     * tree.
     */
    private static TreePath[] select(String path) {
        DefaultMutableTreeNode node = client.getProject().getNodeForFile(URI.create(path));
        assertNotNull(path, node);
        return new TreePath[] {new TreePath(node.getPath())};
    }

    private static String notices() {
        return ProColClientDockable.proColPanel.userPanel.notices.getText();
    }

    @Test
    public void a_connectLogInAndOpenAProject() throws Exception {
        client.setUser(new ProColClientUser(null));
        // Connects under a user with no name, before the login.
        assertTrue(client.connectToServer("127.0.0.1", server.port));
        // Registers the panel with the client's message handler, so dialogs and notices show.
        client.getIMH().addObserver(ProColClientDockable.proColPanel);
        JEditHost.closeDialogs();
        // the login frame calls this
        client.setUser(new ProColClientUser("alice"));
        client.authenticateUser("alice", "wrong");
        assertTrue(JEditHost.dialogText().contains("PASSWORD FAILED"));
        JEditHost.closeDialogs();
        client.setUser(new ProColClientUser("alice"));
        client.authenticateUser("alice", "secret");
        waitFor("the project list", () -> client.isAuthenticated());
        // The dialog after the project list is accepted unchanged, which opens "demo" as the tree
        // check shows.
        JEditHost.answer(null, "OK");
        waitFor("the tree", () -> client.getProject() != null && client.getProject().getFileInfo("docs/b.txt") != null);
        // b.txt has never been versioned.
        assertEquals("0.0.0", client.getProject().getFileInfo("docs/b.txt")[0]);
        assertTrue(new File(local, "docs").isDirectory());
        waitFor("the user list", () -> client.getUserList().contains("alice"));
    }

    @Test
    public void b_projectAndUserInfoAreShown() throws Exception {
        client.getProjectInfo();
        assertTrue(JEditHost.dialogText().contains("The demo project"));
        JEditHost.closeDialogs();
        client.getUserInfo("bob");
        assertTrue(JEditHost.dialogText().contains("Bob Builder"));
        JEditHost.closeDialogs();
    }

    @Test
    public void c_filesFoldersAndSnapshotsDownload() throws Exception {
        File out = new File(server.home, "out/new");
        // A folder download to a destination that does not exist yet.
        client.sendFileRequest(URI.create("docs/"), out.toURI(), RequestType.DOWNLOAD_FILE);
        // The length check waits for all 4 bytes, not just the file.
        waitFor("the folder", () -> new File(out, "b.txt").exists() && new File(out, "b.txt").length() == 4);
        assertEquals("beta", new String(Files.readAllBytes(new File(out, "b.txt").toPath())));
        // Run later because the job opens a modal dialog; its default button is then pressed.
        SwingUtilities.invokeLater(() -> client.downloadSnapshot());
        JEditHost.answer(null, null);
        waitFor("the snapshot", () -> new File(local, "a.txt").length() == 5);
    }

    @Test
    public void d_checkOutOpensTheFileAndUpdateChecksItIn() throws Exception {
        // Check out opens the local copy in jEdit and makes alice the holder.
        client.checkOutFile(select("a.txt"));
        File copy = new File(local, "a.txt");
        waitFor("the file open in jEdit", () -> jEdit.getBuffer(copy.getPath()) != null);
        waitFor("the holder in the tree", () -> "alice".equals(client.getProject().getFileInfo("a.txt")[1]));
        TestServer.Client bob = server.openDemo("bob", "pw");
        bob.send(RequestType.GET_FILE_TREE, "");
        // Bob's listing shows the same holder, in the line form path, version and holder split by
        // tabs.
        assertTrue(bob.skipTo(RequestType.LOAD_TREE).contains("a.txt\t0.0.0\talice\n"));
        TestServer.write(copy, "alpha 2");
        // Opens the upload dockable for the changed copy; its upload checks the file in.
        SwingUtilities.invokeAndWait(() -> client.updateFile(new ProColFile(copy.getPath())));
        UploadPanel panel = (UploadPanel) view.getDockableWindowManager().getDockableWindow("procol.client.dockable.upload");
        SwingUtilities.invokeAndWait(() -> panel.upload());
        // The check-in raises the version from "0.0.0" to "0.0.1" and clears the holder.
        waitFor("the new version", () -> "0.0.1".equals(client.getProject().getFileInfo("a.txt")[0]));
        assertEquals("", client.getProject().getFileInfo("a.txt")[1]);
        assertEquals("alpha 2", server.read("demo/files/a.txt"));
        client.getFileHistory("a.txt");
        assertTrue(JEditHost.dialogText().contains("Version: 0.0.1"));
        JEditHost.closeDialogs();
        bob.disconnect();
    }

    @Test
    public void e_aFolderUploadKeepsItsSubfolders() throws Exception {
        File folder = new File(server.home, "up");
        TestServer.write(new File(folder, "img/c.txt"), "gamma");
        // Run later because the folder chooser is modal and must be answered from this thread.
        SwingUtilities.invokeLater(() -> client.uploadDirs());
        JEditHost.chooseFolder(folder.getPath());
        UploadPanel panel = (UploadPanel) view.getDockableWindowManager().getDockableWindow("procol.client.dockable.upload");
        SwingUtilities.invokeAndWait(() -> panel.upload());
        // The file appears before its bytes do, so its contents are awaited separately.
        waitFor("the uploaded folder", () -> server.file("demo/files/up/img/c.txt").exists());
        waitFor("the file's bytes", () -> "gamma".equals(server.read("demo/files/up/img/c.txt")));
    }

    @Test
    public void f_newFilesAndFoldersAreRenamedAndDeleted() throws Exception {
        SwingUtilities.invokeLater(() -> client.newFile(null));
        JEditHost.answer("notes.txt", "OK");
        SwingUtilities.invokeLater(() -> client.newDir(null));
        JEditHost.answer("dir1", "OK");
        waitFor("the new folder", () -> client.getProject().getNodeForFile(URI.create("dir1/")) != null);
        assertTrue(server.file("demo/files/notes.txt").isFile());
        // A folder is selected by its path with the trailing slash.
        SwingUtilities.invokeLater(() -> client.renameFile(select("dir1/")));
        JEditHost.answer("dir2", "OK");
        waitFor("the renamed folder", () -> server.file("demo/files/dir2").isDirectory());
        TestServer.Client bob = server.openDemo("bob", "pw");
        // Bob holds notes.txt, so alice's delete below is refused with "FILE CHECKED OUT" and the
        // file stays.
        bob.send(RequestType.CHECK_OUT_FILE, "notes.txt");
        bob.skipTo(RequestType.CHECK_OUT_FILE);
        waitFor("the holder", () -> "bob".equals(client.getProject().getFileInfo("notes.txt")[1]));
        SwingUtilities.invokeLater(() -> client.deleteFile(select("notes.txt")));
        JEditHost.answer(null, "Yes");
        assertTrue(JEditHost.dialogText().contains("FILE CHECKED OUT"));
        JEditHost.closeDialogs();
        assertTrue(server.file("demo/files/notes.txt").exists());
        // docs/b.txt is held by nobody, so its delete goes through.
        SwingUtilities.invokeLater(() -> client.deleteFile(select("docs/b.txt")));
        JEditHost.answer(null, "Yes");
        waitFor("the deleted file", () -> !server.file("demo/files/docs/b.txt").exists());
        bob.disconnect();
    }

    @Test
    public void g_messagesAndNoticesArrive() throws Exception {
        TestServer.Client bob = server.openDemo("bob", "pw");
        client.addPrivateMessage("bob", "Lunch", "At noon?");
        bob.skipTo(RequestType.NEW_PRIVATE_MESSAGE);
        String stored = server.read("demo/privmsg/bob");
        // The message is kept in bob's file under keys numbered from 1.
        assertTrue(stored, stored.contains("1.replyto=alice") && stored.contains("1.subject=Lunch") && stored.contains("1.message=At noon?"));
        // Each message or item is sent as newline-separated fields; all four kinds must reach
        // alice's notices.
        bob.send(RequestType.PRIVATE_MESSAGE_ADD, "alice\nbob\nRe: Lunch\nYes");
        bob.send(RequestType.PUBLIC_MESSAGE_ADD, "bob\nNews\nRelease");
        bob.send(RequestType.TODO_ITEM_ADD, "Test\nhigh\nalice\n12/24/26\nopen\nAll");
        bob.send(RequestType.BUG_ITEM_ADD, "Crash\nhigh\nalice\n12/24/26\nopen\nTrace");
        waitFor("the notices", () -> notices().contains("private message") && notices().contains("public message")
                && notices().contains("todo list") && notices().contains("bug list"));
        bob.disconnect();
    }

    /**
     * True when no live thread has exactly this name.
     */
    private static boolean noThread(String name) {
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(name));
    }

    /** Logs in as alice on a new connection, as the dockable and the login frame do. */
    private static void logInAgain() throws Exception {
        // the last connection's reader closes the client when it ends, so it must end first
        waitFor("the last reader", () -> noThread("ProColClient"));
        client.setUser(new ProColClientUser(null));
        assertTrue(client.connectToServer("127.0.0.1", server.port));
        client.getIMH().addObserver(ProColClientDockable.proColPanel);
        client.setUser(new ProColClientUser("alice"));
        client.authenticateUser("alice", "secret");
        waitFor("the login", () -> client.isAuthenticated());
    }

    @Test
    public void h_closeDisconnectAndKillTheServer() throws Exception {
        TestServer.Client bob = server.openDemo("bob", "pw");
        client.closeProject();
        // Closing the project leaves only bob in demo's user list.
        assertEquals("bob\n", bob.skipTo(RequestType.USER_LIST));
        client.disconnect();
        waitFor("the disconnect", () -> !client.isConnected());
        logInAgain();
        client.joinProject("demo");
        // Joining again puts alice after bob.
        assertEquals("bob\nalice\n", bob.skipTo(RequestType.USER_LIST));
        client.disconnect();
        assertEquals("bob\n", bob.skipTo(RequestType.USER_LIST));
        waitFor("the disconnect", () -> !client.isConnected());
        // Disconnect before a login closes the client, and its message handler ends
        waitFor("the last reader", () -> noThread("ProColClient"));
        assertTrue(client.connectToServer("127.0.0.1", server.port));
        // Closing a client that never logged in ends its message handler thread.
        client.close();
        waitFor("the message handler", () -> noThread("IMH"));
        logInAgain();
        // Alice is an admin, so the remote kill stops the server; its thread is given up to 20
        // seconds to end.
        client.killServerRemotely();
        server.thread.join(20000);
        assertFalse(RunProColServer.getServer().isRunning());
    }
}
