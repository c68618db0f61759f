/*
 * Tests the connection lifecycle against one TestServer. The server is started once for the class,
 * with a hello message added to its settings. Each test opens its own client connections, sends
 * requests by code, and checks the replies. It uses expect where the reply must be the very next
 * message and skipTo where other messages may come first. The tests share the server's logged-in
 * users, so a test that logs a user in through openDemo disconnects that user at its end.
 * Otherwise a later login of that user would be answered with USER_ALREADY_LOGGED_IN.
 */
package com.zenvitia.procol.server;

import com.zenvitia.procol.common.net.RequestType;
import com.zenvitia.procol.server.net.IncomingMessageHandler;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Connecting, the protocol check, logging in and out, and killing the server. */
public class ConnectionTest {
    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        // The setting is appended to the generated server.props, and the first test reads it back
        // as the text of the HELLO reply.
        server = new TestServer("options.procol.server.hellomessage=Hello from the test\n");
    }

    @Test
    public void helloAnswersWithTheHelloMessageAndTheProtocolCheck() throws Exception {
        TestServer.Client client = server.connect();
        // An accepted protocol version draws the hello text and then a PROTOCOL_OK reply that
        // echoes the version, both as the next two messages.
        client.send(RequestType.HELLO, "0.1");
        assertEquals("Hello from the test", client.expect(RequestType.HELLO));
        assertEquals("0.1", client.expect(RequestType.PROTOCOL_OK));
        // A later version draws PROTOCOL_WARN and a still later one PROTOCOL_TOO_NEW; skipTo
        // passes over anything that comes before those codes.
        client.send(RequestType.HELLO, "0.7");
        client.skipTo(RequestType.PROTOCOL_WARN);
        client.send(RequestType.HELLO, "1.0");
        client.skipTo(RequestType.PROTOCOL_TOO_NEW);
    }

    @Test
    public void requestsBeforeLoginAreInvalid() throws Exception {
        TestServer.Client client = server.connect();
        client.send(RequestType.GET_PROJECT_LIST, "");
        // Without a login, the request is answered with INVALID, and its text is compared exactly
        // as given.
        assertEquals("20000", client.expect(RequestType.INVALID));
    }

    @Test
    public void authenticationChecksUserPasswordAndOpenSessions() throws Exception {
        TestServer.Client client = server.connect();
        // An unknown user and a wrong password get different codes.
        client.send(RequestType.AUTHENTICATE, "nobody\nsecret\n");
        client.expect(RequestType.USER_DOES_NOT_EXIST);
        client.send(RequestType.AUTHENTICATE, "alice\nwrong\n");
        client.expect(RequestType.PASSWORD_FAILED);
        // Only once openDemo has logged alice in does a correct login for her come back as already
        // logged in.
        TestServer.Client alice = server.openDemo("alice", "secret");
        client.send(RequestType.AUTHENTICATE, "alice\nsecret\n");
        client.expect(RequestType.USER_ALREADY_LOGGED_IN);
        // Disconnecting alice lets later tests log her in again.
        alice.disconnect();
    }

    /**
     * Collects every live thread that is an IncomingMessageHandler, so a test can find the handler
     * of a new connection by set difference.
     */
    private static Set<Thread> requestHandlers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof IncomingMessageHandler).collect(Collectors.toSet());
    }

    @Test
    public void aDroppedConnectionEndsItsRequestHandler() throws Exception {
        Set<Thread> before = requestHandlers();
        TestServer.Client bob = server.connect();
        bob.login("bob", "pw");
        // Exactly one handler appears between the two snapshots: the one serving bob's connection.
        Set<Thread> handler = requestHandlers();
        handler.removeAll(before);
        assertEquals(1, handler.size());
        // Closing the socket without a DISCONNECT must still end that handler within the
        // ten-second join.
        bob.drop();
        handler.iterator().next().join(10000);
        assertFalse(handler.iterator().next().isAlive());
    }

    @Test
    public void disconnectSaysGoodbyeAndLeavesTheProject() throws Exception {
        TestServer.Client alice = server.openDemo("alice", "secret");
        TestServer.Client bob = server.openDemo("bob", "pw");
        // Each user who opens the project makes the server send a fresh USER_LIST. So alice sees
        // both names, and after bob leaves she sees only her own.
        assertEquals("alice\nbob\n", alice.skipTo(RequestType.USER_LIST));
        bob.disconnect();
        assertEquals("alice\n", alice.skipTo(RequestType.USER_LIST));
        alice.disconnect();
    }
}
