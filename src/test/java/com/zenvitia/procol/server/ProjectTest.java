/*
 * Tests the project list and the project and user requests on a TestServer with dynamic project
 * loading turned on. carol is a known user whom demo does not allow, so her project list is empty.
 * She reaches a project only once one that allows her is written into the projects folder while
 * the server runs. Opening a project answers with the user list and then the file tree.
 */
package com.zenvitia.procol.server;

import com.zenvitia.procol.common.net.RequestType;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The project list and the project and user requests, with projects loaded dynamically. */
public class ProjectTest {
    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer("options.procol.server.projects.dynamicload=true\n");
    }

    @Test
    public void projectListHoldsTheProjectsThatAllowTheUser() throws Exception {
        TestServer.Client carol = server.connect();
        carol.login("carol", "pw");
        carol.send(RequestType.GET_PROJECT_LIST, "");
        carol.expect(RequestType.NO_PROJECTS);
        TestServer.Client alice = server.connect();
        alice.login("alice", "secret");
        alice.send(RequestType.GET_PROJECT_LIST, "");
        // alice is allowed in demo only, so the list holds that one name.
        assertEquals("demo\n", alice.expect(RequestType.PROJECT_LIST));
    }

    @Test
    public void openProjectSendsTheTreeAndTheUserList() throws Exception {
        TestServer.Client alice = server.connect();
        alice.login("alice", "secret");
        alice.send(RequestType.OPEN_PROJECT, "demo");
        assertEquals("alice\n", alice.skipTo(RequestType.USER_LIST));
        // The tree lists docs/b.txt before a.txt, each as path, version and empty holder.
        assertEquals("docs/b.txt\t0.0.0\t\na.txt\t0.0.0\t\n", alice.skipTo(RequestType.LOAD_TREE));
        alice.send(RequestType.GET_PROJECT_INFO, "demo");
        assertEquals("The demo project", alice.skipTo(RequestType.PROJECT_INFO));
        alice.send(RequestType.GET_PROJECT_USERS, "");
        // The reply comes under the request's own code and lists every user the project allows,
        // including bob, who has not opened it yet.
        assertEquals("alice\nbob\n", alice.expect(RequestType.GET_PROJECT_USERS));
        alice.send(RequestType.GET_USER_INFO, "bob");
        String info = alice.expect(RequestType.USER_INFO);
        // The user info carries bob's name and the full name given in users.props.
        assertTrue(info, info.contains("bob") && info.contains("Bob Builder"));
        TestServer.Client bob = server.openDemo("bob", "pw");
        // Closing the project sends the remaining user the shortened user list.
        alice.send(RequestType.CLOSE_PROJECT, "");
        assertEquals("bob\n", bob.skipTo(RequestType.USER_LIST));
        bob.disconnect();
        alice.disconnect();
    }

    @Test
    public void aProjectAddedWhileRunningIsFoundWhenLoadedDynamically() throws Exception {
        // The project file is written only now, after the server has started, and the open below
        // must still find it.
        server.addProject("late", "carol");
        TestServer.Client carol = server.connect();
        carol.login("carol", "pw");
        carol.send(RequestType.OPEN_PROJECT, "late");
        assertEquals("carol\n", carol.skipTo(RequestType.USER_LIST));
        carol.send(RequestType.GET_USER_LIST, "");
        assertEquals("carol\n", carol.skipTo(RequestType.USER_LIST));
        carol.disconnect();
    }
}
