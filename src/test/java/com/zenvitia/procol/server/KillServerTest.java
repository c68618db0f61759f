package com.zenvitia.procol.server;

import com.zenvitia.procol.common.net.RequestType;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

public class KillServerTest {

    @Test
    public void killServerStopsTheServerAndItsStartReturns() throws Exception {
        TestServer server = new TestServer("");
        TestServer.Client client = server.connect();
        client.login("carol", "pw");
        client.send(RequestType.KILL_SERVER, "");
        server.thread.join(20000);
        assertFalse(server.thread.isAlive());
        assertFalse(RunProColServer.getServer().isRunning());
    }
}
