/*
 * Turns completed incoming messages into client actions on a dedicated thread. run() waits on the
 * client's shared MessageFactory, using it as a monitor, until a message is ready, then hands it
 * to handleMessage while still holding that monitor. Error messages go to a ClientErrorHandler
 * thread started in the constructor. Other messages either drive ProColClient and its project or
 * open GUI dialogs, and any request code not handled here is passed to observers through
 * forceNotify. close() stops the loop and marks the user as no longer authenticated.
 */
package com.zenvitia.procol.client.net;

import com.zenvitia.procol.client.gui.LoginFrame;
import com.zenvitia.procol.client.gui.ProColClientDockable;
import com.zenvitia.procol.client.util.ClientErrorHandler;
import com.zenvitia.procol.common.net.MessageFactory;
import com.zenvitia.procol.common.net.ProColIncomingMessage;
import com.zenvitia.procol.common.net.RequestType;
import com.zenvitia.procol.common.util.EnhancedObservable;
import com.zenvitia.procol.common.util.ProColUtils;

import java.net.URI;
import java.util.StringTokenizer;

public class IncomingMessageHandler extends EnhancedObservable implements Runnable {
    /**
     * Written by close() on another thread and read by the loop, so volatile makes the change
     * visible without locking.
     */
    private volatile boolean isRunning = true;
    private ProColClient client;
    private MessageFactory messageFactory;

    /**
     * Scratch field overwritten by each file message; it holds the first line of that message's
     * data.
     */
    private String filePath;
    /**
     * Filled only by getProtocolVersions when PROTOCOL_OK or PROTOCOL_WARN arrives; until then
     * each is 0.
     */
    private int clientMajorVersion, clientMinorVersion, serverMajorVersion, serverMinorVersion = 0;

    private ClientErrorHandler errorHandler;

    /**
     * Requires the client's MessageFactory to exist already, since it is fetched once here and
     * used as the wait monitor for the life of this handler.
     */
    public IncomingMessageHandler(ProColClient proColClient) {
        client = proColClient;
        messageFactory = client.getMessageFactory();
        errorHandler = new ClientErrorHandler(client);
        // The error handler runs on its own thread from construction onward, so errors queued by
        // handleMessage are processed apart from this loop.
        new Thread(errorHandler,"ClientErrorHandler").start();
    }

    public void run() {
        isRunning = true;
        while (isRunning) {
            synchronized (messageFactory) {
                // The loop condition also checks isRunning, so a shutdown request ends the wait
                // even when no message ever arrives.
                while (!messageFactory.hasNext() && isRunning) {
                    try {
                        // wakes each second to see whether close() was called
                        messageFactory.wait(1000);
                    } catch (InterruptedException e) {
                        // ignore errors and keep on waiting
                    }
                }
                //We can get here if an error occurred in setup
                //or we were told to shutdown
                handleMessage(messageFactory.getNext());
            }
        }
        // Reached only after close() has cleared isRunning; any message still waiting is not
        // handled.
        System.out.println("Ending IMH run");
    }

    /**
     * The loop notices this within about one second, because the wait is bounded. The user is
     * marked unauthenticated immediately.
     */
    public void close() {
        isRunning = false;
        client.getUser().setAuthenticated(false);
    }

    /**
     * Runs inside the synchronized block on messageFactory, so the monitor stays held during every
     * GUI call below. A null result from getNext, such as after a shutdown wake-up, is ignored.
     */
    private void handleMessage(ProColIncomingMessage message) {
        if (message == null) {
            return;
        }
        System.out.println("Handling message: " + message.toString() + " " + message.isError());
        if (message.isError()) {
            errorHandler.addErrorMessage(message);

        } else {
            switch (message.requestCode) {

            case RequestType.HELLO:
                // The server answers the client's HELLO with HELLO, and its data becomes the text
                // given to the login window.
                new LoginFrame(new String(message.data));
                break;

            case RequestType.PROTOCOL_OK:
                getProtocolVersions(message);
                break;

            case RequestType.PROTOCOL_WARN:
                ProColClientDockable.displayError("Connection Warning",
                        "The server communication protocol does not match your client.\n" +
                        "The session will continue, however it is recommended that you install the newest version,\n" +
                        "or contact the server administrator to upgrade to the newest version.\n" +
                        "Server protocol: "  + (new String(message.data)) + "\n" +
                        "Client protocol: "  + RequestType.PROTOCOL_VERSION);
                // After warning, the session continues and the versions are parsed just as for
                // PROTOCOL_OK.
                getProtocolVersions(message);
                break;

            case RequestType.GOODBYE:
                client.close();
                break;

            case RequestType.USER_LIST:
                client.setUserList(ProColUtils.dataStringToVector(message.data));
                break;

            case RequestType.NO_PROJECTS:
                // Having no accessible projects ends the session: the message is shown first, then
                // the connection is closed.
                ProColClientDockable.displayError("No Projects", client.getUser().getName() + " is not authorized to access any projects on this server.");
                client.close();
                break;

            case RequestType.LOAD_TREE:
                // Delivers the project tree; ProColClient.addTree also ends the "Opening Project"
                // progress started by joinProject.
                client.addTree(message.data);
                break;

            case RequestType.NEW_PUBLIC_MESSAGE:
                ProColClientDockable.proColPanel.userPanel.newPublicMessage();
                forceNotify(message);
                break;

            case RequestType.NEW_BUG_ITEM:
                ProColClientDockable.proColPanel.userPanel.newBugListItem();
                forceNotify(message);
                break;

            case RequestType.NEW_TODO_ITEM:
                ProColClientDockable.proColPanel.userPanel.newTodoListItem();
                forceNotify(message);
                break;

            case RequestType.NEW_PRIVATE_MESSAGE:
                ProColClientDockable.proColPanel.userPanel.newPrivateMessage();
                forceNotify(message);
                break;

            case RequestType.USER_INFO:
                ProColClientDockable.displayInfo("User Info", new String(message.data));
                break;

            case RequestType.DOWNLOAD_SNAPSHOT_FILE:
                // The first newline-terminated token of the data is the project-relative path.
                // Empty data makes nextToken throw NoSuchElementException.
                filePath = new StringTokenizer(new String(message.data),"\n").nextToken();
                // Registers the download target before writing: path "src/A.java" resolved against
                // a snapshot URI of file:/home/u/snap/ gives file:/home/u/snap/src/A.java.
                // URI.create throws on a path containing characters illegal in a URI, such as
                // spaces.
                client.getProject().readyForDownload(URI.create(filePath),client.getSnapshotURI().resolve(filePath));
                client.getProject().createFile(filePath);
                // The full data, including the path line, is passed on; writeFile receives it
                // unchanged.
                client.getProject().writeFile(filePath,message.data);
                break;

            case RequestType.DOWNLOAD_FILE:
                filePath = new StringTokenizer(new String(message.data),"\n").nextToken();
                client.getProject().createFile(filePath);
                client.getProject().writeFile(filePath,message.data);
                break;

            case RequestType.CHECK_OUT_FILE:
                filePath = new StringTokenizer(new String(message.data),"\n").nextToken();
                System.out.println("FILEPATH: " + filePath);
                client.getProject().createFile(filePath);
                // Same as DOWNLOAD_FILE, except the written file is also opened.
                client.getProject().writeAndOpenFile(filePath,message.data);
                break;

            case RequestType.UPDATE_FILE_INFO:
                client.getProject().updateFileInfo(message.data);
                break;

            default: // handled by observers
                forceNotify(message);

            } // end switch
        }
    }

    /**
     * Splits each version on "." and parses the first two tokens. For example, "2.5" gives major 2
     * and minor 5. A version with fewer than two parts throws NoSuchElementException, and a
     * non-numeric part throws NumberFormatException.
     */
    private void getProtocolVersions(ProColIncomingMessage message) {
        StringTokenizer st = new StringTokenizer(RequestType.PROTOCOL_VERSION,".");
        clientMajorVersion = Integer.parseInt(st.nextToken());
        clientMinorVersion = Integer.parseInt(st.nextToken());
        st = new StringTokenizer((new String(message.data)),".");
        serverMajorVersion = Integer.parseInt(st.nextToken());
        serverMinorVersion = Integer.parseInt(st.nextToken());
    }
}
