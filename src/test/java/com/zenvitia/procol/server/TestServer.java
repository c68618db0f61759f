/*
 * Runs a real server for the tests. It builds a temporary home holding server, user and project
 * settings and two demo files, points user.home at it, and starts RunProColServer.startServer on a
 * thread of its own. It then polls until the server reports running. Each Client connects over TLS
 * on loopback. Requests are queued in a PacketFactory that an OutgoingMessageHandler sends. The
 * Client is itself a daemon thread that reads packets into a MessageFactory. Tests read replies
 * with expect or skipTo, both built on next, which waits up to ten seconds for a message.
 */
package com.zenvitia.procol.server;

import com.zenvitia.procol.common.net.MessageFactory;
import com.zenvitia.procol.common.net.OutgoingMessageHandler;
import com.zenvitia.procol.common.net.PacketFactory;
import com.zenvitia.procol.common.net.ProColIncomingMessage;
import com.zenvitia.procol.common.net.ProColPacket;
import com.zenvitia.procol.common.net.RequestType;
import com.zenvitia.procol.common.net.SSLCommon;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Starts the server as RunProColServer does, in a temporary user.home, and speaks to it with
 * the project's own common.net classes over TLS on loopback.
 */
public class TestServer {
    public final File home;
    public final File projects;
    public final int port;
    public final Thread thread;

    /** Users alice (secret), bob (pw) and carol (pw); project demo allows alice and bob. */
    public TestServer(String extraSettings) throws Exception {
        home = Files.createTempDirectory("procol").toFile();
        File serverDir = new File(home, ".procol/server");
        projects = new File(serverDir, "projects");
        // Binding to port 0 lets the system pick a free port. The port is read and the socket
        // closed before the number goes into server.props.
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        // extraSettings follows the port line, so a test can add any server option.
        write(new File(serverDir, "server.props"), "options.procol.server.port=" + port + "\n" + extraSettings);
        write(new File(serverDir, "users.props"), "alice.password=secret\nalice.fullname=Alice Liddell\n"
                + "bob.password=pw\nbob.fullname=Bob Builder\ncarol.password=pw\n");
        addProject("demo", "alice, bob");
        write(new File(projects, "demo/files/a.txt"), "alpha");
        write(new File(projects, "demo/files/docs/b.txt"), "beta");
        // Set before the server thread starts, so the server runs inside this temporary home.
        System.setProperty("user.home", home.getPath());
        thread = new Thread() {
            public void run() {
                // KillServerTest joins this thread to see this call return once the server is
                // killed.
                RunProColServer.startServer(false);
            }
        };
        thread.start();
        // Polls every 50 ms for up to 200 rounds, about ten seconds, until getServer is set and
        // running. The constructor returns either way.
        for (int i = 0; i < 200 && (RunProColServer.getServer() == null || !RunProColServer.getServer().isRunning()); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Writes <name>/<name>.props with a description, the allowed users as a comma list and
     * backup.number=2. ProjectTest calls it on a running server.
     */
    public void addProject(String name, String users) throws IOException {
        write(new File(projects, name + "/" + name + ".props"), "description=The " + name + " project\nusers.allow=" + users
                + "\nbackup.number=2\n");
    }

    /**
     * Paths are relative to the projects folder, for example "demo/files/a.txt".
     */
    public File file(String path) {
        return new File(projects, path);
    }

    public String read(String path) throws IOException {
        return new String(Files.readAllBytes(file(path).toPath()));
    }

    /**
     * Makes any missing parent folders first, then replaces the file's text.
     */
    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }

    public Client connect() throws Exception {
        return new Client();
    }

    /** Logs in and opens the demo project, reading the replies to both. */
    public Client openDemo(String user, String password) throws Exception {
        Client client = new Client();
        client.login(user, password);
        client.send(RequestType.OPEN_PROJECT, "demo");
        // the project info comes after every tree that the opening sends
        client.send(RequestType.GET_PROJECT_INFO, "demo");
        // This leaves the queue past every reply of the opening, so the test's own requests start
        // clean.
        client.skipTo(RequestType.PROJECT_INFO);
        return client;
    }

    /** A connection made of the common.net classes, as both ends use them. */
    public class Client extends Thread {
        /**
         * packets holds requests waiting to be sent. messages collects what arrives and is also
         * the lock that next waits on.
         */
        public final PacketFactory packets = new PacketFactory();
        public final MessageFactory messages = new MessageFactory();
        private final SSLSocket socket;
        private final OutgoingMessageHandler out;
        /**
         * Set by login and read by disconnect to wait until the server has let this user go.
         */
        private String user;

        Client() throws Exception {
            // The cipher suites are set up by SSLCommon on both the default factory and the new
            // socket.
            SSLCommon.allowAnonymousCipherSuites();
            socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket("127.0.0.1", port);
            SSLCommon.enableAnonymousCipherSuites(socket);
            // setDaemon must come before start, or the thread cannot be made a daemon. As a
            // daemon, a read blocked on an open connection does not keep the test JVM alive.
            out = new OutgoingMessageHandler(socket, packets);
            out.start();
            setDaemon(true);
            start();
        }

        public void run() {
            try {
                // Each packet is four ints (id, code, remaining and data length), followed by that
                // many bytes, and each is handed to messages.
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int id = in.readInt();
                    int code = in.readInt();
                    int remaining = in.readInt();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    messages.addPacket(new ProColPacket(id, code, remaining, data.length, data));
                }
            } catch (IOException e) {
                // the connection ended
            }
        }

        /** Ends the connection without a word to the server. */
        public void drop() throws IOException {
            socket.close();
        }

        public void send(int code, String data) {
            // Queued at normal priority for the OutgoingMessageHandler to send.
            packets.addToQueue(code, data, PacketFactory.NORMAL_PRIORITY);
        }

        public void send(int code, String header, File file) {
            // Queues the header text together with the content of the given file.
            packets.addToQueue(code, header, file, PacketFactory.NORMAL_PRIORITY);
        }

        /** @return The next message, or null when none came within 10 seconds. */
        public ProColIncomingMessage next() throws InterruptedException {
            synchronized (messages) {
                // Waits in 200 ms slices, so the queue is rechecked even if nothing notifies the
                // lock, until a message is ready or ten seconds have passed.
                long end = System.currentTimeMillis() + 10000;
                while (!messages.hasNext() && System.currentTimeMillis() < end) {
                    messages.wait(200);
                }
                return messages.hasNext() ? messages.getNext() : null;
            }
        }

        /** Reads the next message, which must have the given code, and returns its text. */
        public String expect(int code) throws InterruptedException {
            ProColIncomingMessage message = next();
            assertNotNull("no reply, expected " + Integer.toHexString(code), message);
            // Codes are compared as hex strings, so a failure shows both codes and the message
            // text.
            assertEquals("code of " + new String(message.data), Integer.toHexString(code), Integer.toHexString(message.requestCode));
            return new String(message.data);
        }

        /** Skips messages up to the first with the given code and returns its text. */
        public String skipTo(int code) throws InterruptedException {
            // Messages with other codes are read and discarded. If next times out, the test fails
            // with the code it was waiting for.
            for (ProColIncomingMessage message = next(); message != null; message = next()) {
                if (message.requestCode == code) {
                    return new String(message.data);
                }
            }
            throw new AssertionError("no message " + Integer.toHexString(code));
        }

        public void login(String user, String password) throws InterruptedException {
            this.user = user;
            // The client's own PROTOCOL_VERSION is sent, so PROTOCOL_OK must follow, and each of
            // the three replies must be the very next message.
            send(RequestType.HELLO, RequestType.PROTOCOL_VERSION);
            expect(RequestType.HELLO);
            expect(RequestType.PROTOCOL_OK);
            send(RequestType.AUTHENTICATE, user + "\n" + password + "\n");
            expect(RequestType.AUTHENTICATION_OK);
        }

        /** Disconnects and waits until the server has let the user go. */
        public void disconnect() throws InterruptedException {
            send(RequestType.DISCONNECT, "");
            skipTo(RequestType.GOODBYE);
            // After GOODBYE, it polls isUserLoggedIn every 50 ms for up to 100 rounds, about five
            // seconds, so a later test can log the same user in.
            for (int i = 0; i < 100 && RunProColServer.getServer().isUserLoggedIn(user); i++) {
                Thread.sleep(50);
            }
        }
    }
}
