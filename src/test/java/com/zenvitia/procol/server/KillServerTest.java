/*
 * Tests KILL_SERVER on its own TestServer, with carol as the only admin. bob's request is answered
 * with INVALID and the server keeps running. carol's request stops the server, so the thread that
 * ran startServer must end within the twenty-second join.
 */
package com.zenvitia.procol.server;

import com.zenvitia.procol.common.net.RequestType;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class KillServerTest {

    @Test
    public void killServerStopsTheServerAndItsStartReturns() throws Exception {
        TestServer server = new TestServer("options.procol.server.admins=carol\n");
        TestServer.Client bob = server.connect();
        bob.login("bob", "pw");
        bob.send(RequestType.KILL_SERVER, "");
        assertEquals("fffe0", bob.expect(RequestType.INVALID));
        assertTrue(RunProColServer.getServer().isRunning());
        TestServer.Client client = server.connect();
        client.login("carol", "pw");
        client.send(RequestType.KILL_SERVER, "");
        server.thread.join(20000);
        assertFalse(server.thread.isAlive());
        assertFalse(RunProColServer.getServer().isRunning());
    }
}
