/*
 * Serves one client connection on its own thread: run() waits on the connection's MessageFactory,
 * takes each incoming message and dispatches it by request code. Replies built in this class are
 * queued on the connection's PacketFactory. The handler is a two-state machine keyed on
 * authenticated. Before login it honours only HELLO and AUTHENTICATE and refuses everything else
 * with INVALID; a successful AUTHENTICATE unlocks the project, file, message board, to-do, bug and
 * admin requests until DISCONNECT resets the flag. Most work is delegated to ServerConnection and
 * the server's project objects, and the send*Result helpers translate generic FILE_* result codes
 * into operation-specific reply codes. The fields tokenizer, filePath, fileURI, tempURI and result
 * are overwritten by the case that uses them and are read only within that same case.
 */
package com.zenvitia.procol.server.net;

import com.zenvitia.procol.common.model.ProColUser;
import com.zenvitia.procol.common.net.MessageFactory;
import com.zenvitia.procol.common.net.PacketFactory;
import com.zenvitia.procol.common.net.ProColIncomingMessage;
import com.zenvitia.procol.common.net.ProColPacket;
import com.zenvitia.procol.common.net.RequestType;
import com.zenvitia.procol.common.util.ProColUtils;
import com.zenvitia.procol.server.RunProColServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Handler for incoming messages from ServerConnection's.
 * Performs the logic of the ProColServer state machine
 * in response to different incoming messages.
 */
public class IncomingMessageHandler extends Thread
{

    /**
     * Flag indicating authentication is completed.
     */
    protected boolean authenticated = false;

    /**
     * Temporary pointer to a packet.
     */
    protected ProColPacket tempPacket;

    /**
     * The ServerConnection implementation connected to
     * this IncomingMessageHandler, which is the data
     * source for incoming messages.
     */
    private ServerConnection connection;

    /**
     * Flag identifying if this IncomingMessageHandler is running.
     */
    private volatile boolean isRunning = false;

    /**
     * Construct a new IncomingMessageHandler that reads from the
     * message queue and writes to the packet queue of the given
     * connection.
     *
     * @param sourceConnection ServerConnection object to construct on.
     */
    public IncomingMessageHandler(ServerConnection sourceConnection)
    {
        connection = sourceConnection;

        // The connection must already hold its packet and message factories when the handler is
        // built, because both are cached here and never fetched again.
        packetFactory = connection.getPacketFactory();
        messageFactory = connection.getMessageFactory();
    }

    /**
     * Run the IncomingMessageHandler thread. This method repeatedly
     * gets the head of the incoming message queue and handles it
     * according to the ProColServer protocol. If the queue is currently
     * empty, this method will wait() until it is not empty and will again
     * handle the head of the queue.
     */
    public void run()
    {
        // The flag is raised when the thread starts. Once close() clears it, the outer loop ends
        // after the current message and the inner wait loop ends at its next one-second wake-up.
        isRunning = true;

        // The whole loop body, handleMessage included, holds the messageFactory monitor. Only the
        // wait() below releases it, so other code synchronizing on the same factory can run only
        // while this thread is waiting.
        while (isRunning)
            synchronized (messageFactory)
            {
                // The loop re-tests hasNext after every wake-up because wait() can return on
                // timeout, on notify or spuriously. The isRunning test lets close() end the wait
                // without anyone calling notify.
                while (!messageFactory.hasNext() && isRunning)
                    try
                    {
                        // wakes each second to see whether close() was called
                        messageFactory.wait(1000);
                    }
                    catch (InterruptedException e)
                    {
                    }

                // When the wait loop ended because of close(), the queue may still be empty here.
                // handleMessage returns at once on a null message, so nothing is handled or
                // answered for it.
                ProColIncomingMessage message = messageFactory.getNext();
                try
                {
                    // Any RuntimeException from the dispatch lands in the catch below instead of
                    // ending the thread. Examples are a NoSuchElementException from a missing
                    // payload line and an IllegalArgumentException from URI.create on a malformed
                    // path.
                    handleMessage(message);
                }
                catch (RuntimeException e)
                {
                    // A request with missing or malformed data is refused; the connection is still served
                    ProColServer.printErr("Error handling client request " + message + ": " + e);
                    // The refusal carries the failing request code in hex, the same form used for
                    // unknown requests; for example, a request code of 255 is sent as "ff".
                    packetFactory.addToQueue(RequestType.INVALID, Integer.toHexString(message.requestCode), PacketFactory.NORMAL_PRIORITY );
                }
            }
    }

    /**
     * Shut down the IncomingMessageHandler.
     */
    public void close()
    {
        // This only clears the flag. run() notices it after the current message, or within about a
        // second while waiting, so the thread does not stop at once and the connection itself is
        // not closed here.
        isRunning = false;
    }

    /**
     * Handle a ProColIncomingMessage according to the ProColServer protocol. This method determines
     * what kind of operation is requested by the user and performs the request. The resulting
     * response is placed on the outgoing packet queue.
     *
     * @param aMessage Message to handle.
     */
    private void handleMessage(ProColIncomingMessage aMessage)
    {
        // Nothing is logged or answered for a null message, which covers an empty take from the
        // queue in run().
        if (aMessage == null)
            return;

        ProColServer.printInfo("Handling message: " + aMessage.toString());

        // While this flag is false the authenticated switch below cannot be reached, so no
        // project, file or board request runs without a successful AUTHENTICATE first.
        if (!authenticated)
        // unauthenticated requests
        {
            switch (aMessage.requestCode)
            {
                case RequestType.HELLO:
                    // HELLO is answered with two packets. The first is the configured greeting, or
                    // "Authenticate" when options.procol.server.hellomessage is unset. The second
                    // has whatever code checkProtocol returns for this message, with
                    // RequestType.PROTOCOL_VERSION passed as its second argument.
                    packetFactory.addToQueue(RequestType.HELLO,
                                              RunProColServer.getServer().getProperty("options.procol.server.hellomessage", "Authenticate"),
                                              PacketFactory.NORMAL_PRIORITY );

                    packetFactory.addToQueue(connection.checkProtocol(aMessage),
                                              RequestType.PROTOCOL_VERSION,
                                              PacketFactory.NORMAL_PRIORITY);
                    break;

                case RequestType.AUTHENTICATE:
                    // The payload is read as text lines, with the user name on the first line and
                    // the password on the second. For example, "dev\npw1" gives userName dev and
                    // userPass pw1, and any further lines are ignored.
                    BufferedReader inputReader = new BufferedReader(new StringReader(new String(aMessage.data)));

                    try
                    {
                        // readLine returns null when a line is missing, so a one-line payload
                        // leaves userPass null and it is passed on as is.
                        String userName = inputReader.readLine();
                        String userPass = inputReader.readLine();

                        // The server decides the result. Only AUTHENTICATION_OK changes state; any
                        // other code is simply echoed to the client together with the user name.
                        int authResult = RunProColServer.getServer().authenticateUser(userName, userPass);

                        if (authResult == RequestType.AUTHENTICATION_OK)
                        {
                          authenticated = true;
                          // The user is attached to the connection here because later requests
                          // depend on it: the project list, file writes, check-ins and board posts
                          // all read connection.getUser(). The full name comes from the user
                          // property <name>.fullname.
                          connection.setUser(new ProColUser(userName, RunProColServer.getServer().getUserProperty(userName + ".fullname")));
                        }

                        // The same send covers success and failure, so the reply code alone tells
                        // the client which one it was.
                        packetFactory.addToQueue(authResult, userName, PacketFactory.NORMAL_PRIORITY);
                    }
                    catch (IOException e)
                    {
                        // This is reached only if reading the payload lines fails; no user is set
                        // and the state stays unauthenticated.
                        packetFactory.addToQueue(RequestType.AUTHENTICATION_ERROR, PacketFactory.NORMAL_PRIORITY );
                    }

                    break;

                default:
                    ProColServer.printErr("Unknown client request: "+aMessage.toString());
                    // Any other code, including authenticated-only requests sent before login, is
                    // logged and refused with its code in hex, and the state does not change.
                    packetFactory.addToQueue(RequestType.INVALID, Integer.toHexString(aMessage.requestCode), PacketFactory.NORMAL_PRIORITY );

                    break;
            }
        }
        else
        // authenticated requests
        {
            switch (aMessage.requestCode)
            {
                case RequestType.DISCONNECT:
                    // The flag is cleared before closing, so a message still queued behind this
                    // one is treated as unauthenticated.
                    authenticated = false;
                    connection.close();
                    break;

                // Project Manager
                case RequestType.GET_PROJECT_LIST:
                    // Send all projects available for this user.
                    Vector allowedList = RunProColServer.getServer().getAllowedProjects(connection.getUser());

                    // An empty list gets its own reply code with no payload instead of an empty
                    // PROJECT_LIST.
                    if (allowedList.isEmpty())
                        packetFactory.addToQueue(RequestType.NO_PROJECTS, PacketFactory.NORMAL_PRIORITY);
                    else
                      packetFactory.addToQueue(RequestType.PROJECT_LIST, ProColUtils.vectorToString(allowedList), PacketFactory.NORMAL_PRIORITY);
                    break;

                case RequestType.OPEN_PROJECT:
                    // The payload is the project name as text. The project is opened before the
                    // tree is sent, so sendFileTree works on the project just chosen.
                    connection.openProject(new String(aMessage.data));

                    // Automatically send the filetree to the client.
                    connection.sendFileTree();
                    break;

                case RequestType.CLOSE_PROJECT:
                    connection.closeProject();
                    break;

                case RequestType.GET_PROJECT_INFO:
                    // The project is looked up by the name in the payload, independent of
                    // whichever project this connection has open.
                    packetFactory.addToQueue( RequestType.PROJECT_INFO,
                                              RunProColServer.getServer().getProject(new String(aMessage.data)).getProjectDescription(),
                                              PacketFactory.NORMAL_PRIORITY );
                    break;

                case RequestType.GET_USER_LIST:
                    // This reply and the next two use MAX_PRIORITY, while most other replies use
                    // NORMAL_PRIORITY. GET_USER_LIST and GET_PROJECT_USERS go through
                    // connection.getProject(), so they rely on an open project.
                    packetFactory.addToQueue( RequestType.USER_LIST,
                                              ProColUtils.vectorToString(connection.getProject().getUserList()),
                                              PacketFactory.MAX_PRIORITY );
                    break;

                case RequestType.GET_USER_INFO:
                    String infoName = new String(aMessage.data);
                    // A ProColUser is built from the requested name and its <name>.fullname
                    // property only to format its info. The name is not checked against any user
                    // list here.
                    packetFactory.addToQueue( RequestType.USER_INFO,
                                              new ProColUser(infoName, RunProColServer.getServer().getUserProperty(infoName + ".fullname")).getUserInfo(),
                                              PacketFactory.MAX_PRIORITY );
                    break;

                case RequestType.GET_PROJECT_USERS:
                    // The reply reuses GET_PROJECT_USERS as its own code, unlike the other queries
                    // here, which answer with a distinct code.
                    packetFactory.addToQueue( RequestType.GET_PROJECT_USERS,
                                              ProColUtils.vectorToString(connection.getProject().getAllowedUsers()),
                                              PacketFactory.MAX_PRIORITY );
                    break;

                // File Manager
                case RequestType.GET_FILE_TREE:
                    connection.sendFileTree();
                    break;

                case RequestType.DOWNLOAD_SNAPSHOT:
                    connection.sendSnapshot();
                    break;

                case RequestType.DOWNLOAD_FILE:
                    // Only the first payload line is used as the file URI, and any further lines
                    // are ignored. A payload with no non-empty line throws NoSuchElementException,
                    // which run() turns into INVALID.
                    tokenizer = new StringTokenizer(new String(aMessage.data), "\n");
                    fileURI = URI.create(tokenizer.nextToken());
                    connection.sendFiles(fileURI, RequestType.DOWNLOAD_FILE);
                    break;

                case RequestType.UPLOAD_FILE_INFO:
                    String uploadInfo = new String(aMessage.data);

                    tokenizer = new StringTokenizer(uploadInfo, "\n");
                    // The first line is the path that is echoed in the reply. addDownloadFile,
                    // however, receives the whole raw payload, so any further lines are
                    // interpreted there.
                    filePath = tokenizer.nextToken();

                    // result and filePath are shared fields that are overwritten by each file
                    // case. They are read only by the send call right after.
                    result = connection.getProject().addDownloadFile(aMessage.data, connection.getUser().getName());

                    sendUploadResult(result,filePath);

                    break;

                case RequestType.UPLOAD_FILE_WRITE:
                  ProColServer.printInfo("got file data");
                  String uploadData = new String(aMessage.data);

                  tokenizer = new StringTokenizer(uploadData, "\n");
                  // As in the info step, the first line supplies the path. writeFile receives it
                  // separately along with the full payload, header line included.
                  filePath = tokenizer.nextToken();

                  result = connection.getProject().writeFile(filePath, aMessage.data, connection.getUser().getName());

                  // The write result goes through the same upload mapping; for example, a
                  // FILE_WRITE_OK from writeFile reaches the client as UPLOAD_FILE_WRITE_OK.
                  sendUploadResult(result,filePath);

                break;

                case RequestType.CHECK_OUT_FILE:
                    tokenizer = new StringTokenizer(new String(aMessage.data), "\n");
                    // As with DOWNLOAD_FILE, only the first line names the file to check out.
                    fileURI = URI.create(tokenizer.nextToken());

                    connection.checkOutFiles(fileURI);
                    break;

                case RequestType.CHECK_IN_FILE_INFO:
                  String checkInInfo = new String(aMessage.data);

                  // Check-in repeats the upload sequence of an info step followed by a write step.
                  // It replies through sendCheckInResult, which also maps the version and
                  // not-found codes.
                  filePath = new StringTokenizer(checkInInfo, "\n").nextToken();

                  result = connection.getProject().addDownloadFile(aMessage.data, connection.getUser().getName());

                  sendCheckInResult(result,filePath);

                break;

                case RequestType.CHECK_IN_FILE:
                    // Here the whole payload, not just its first line, is parsed as the URI, so
                    // the payload must be exactly one URI with no extra lines or whitespace.
                    tempURI = URI.create(new String(aMessage.data));

                    int errorCode = connection.getProject().checkIn(tempURI, connection.getUser());

                    // checkIn's return value is sent directly as the reply code, with the original
                    // payload as data; it does not pass through sendCheckInResult.
                    packetFactory.addToQueue( errorCode,
                            new String(aMessage.data),
                            PacketFactory.NORMAL_PRIORITY );
                    break;

                case RequestType.CHECK_IN_FILE_WRITE:
                  ProColServer.printInfo("got file data");
                  String checkInData = new String(aMessage.data);

                  tokenizer = new StringTokenizer(checkInData, "\n");
                  filePath = tokenizer.nextToken();

                  result = connection.getProject().writeFile(filePath, aMessage.data, connection.getUser().getName());

                  sendCheckInResult(result,filePath);

                break;

                case RequestType.DELETE_FILE:
                    // The reply echoes the raw payload string, which is the same text that was
                    // parsed into the URI.
                    tempURI = URI.create(new String(aMessage.data));
                    result = connection.getProject().deleteFile(tempURI);

                    sendDeleteResult(result, new String(aMessage.data));
                    break;

                case RequestType.MOVE_FILE:
                    // The payload is two lines, source then destination; for example,
                    // "src/A.java\nlib/A.java". A missing second line throws
                    // NoSuchElementException, which run() handles.
                    tokenizer = new StringTokenizer(new String(aMessage.data), "\n");
                    String sfrom = tokenizer.nextToken();
                    String sto = tokenizer.nextToken();
                    URI ufrom = URI.create(sfrom);
                    URI uto = URI.create(sto);

                    result = connection.getProject().moveFile(ufrom, uto);

                    sendMoveResult(result,sfrom,sto);
                    break;

                case RequestType.RENAME_FILE:
                    tokenizer = new StringTokenizer(new String(aMessage.data), "\n");
                    String oldName = tokenizer.nextToken();
                    String newName = tokenizer.nextToken();
                    URI oldURI = URI.create(oldName);
                    URI newURI = URI.create(newName);
                    // Rename is also carried out by moveFile; only the reply mapping differs,
                    // giving RENAME_* codes instead of MOVE_*.
                    result = connection.getProject().moveFile(oldURI, newURI);

                    sendRenameResult(result,oldName,newName);
                    break;

                case RequestType.NEW_FILE:
                    String newFilePath = new String(aMessage.data);
                    URI newFileURI = URI.create(newFilePath);

                    // newFile's second argument selects a directory: false here and true for
                    // NEW_DIRECTORY below. Both answer through sendCreateResult with the path
                    // exactly as sent.
                    sendCreateResult(connection.getProject().newFile(newFileURI, false),newFilePath);

                break;

                case RequestType.NEW_DIRECTORY:
                    String newDirPath = new String(aMessage.data);
                    URI newDirURI = URI.create(newDirPath);

                    sendCreateResult(connection.getProject().newFile(newDirURI, true),newDirPath);

                break;

                case RequestType.GET_FILE_HISTORY:
                    fileURI = URI.create(new String(aMessage.data));
                    connection.sendFileHistory(fileURI);
                    break;

                    // Message Board

                case RequestType.GET_PRIVATE_MESSAGE_LIST:
                    // List requests call into the connection without queuing a reply here; any
                    // answer comes from the connection method. The public message, to-do and bug
                    // list requests below work the same way.
                    connection.getPrivateMessageList();
                    break;

                case RequestType.GET_PRIVATE_MESSAGE:
                    // The payload is the message identifier, and whatever getPrivateMessage
                    // returns is sent as the PRIVATE_MESSAGE data.
                    packetFactory.addToQueue( RequestType.PRIVATE_MESSAGE,
                                              connection.getPrivateMessage(new String(aMessage.data)),
                                              PacketFactory.NORMAL_PRIORITY );
                    break;

                case RequestType.PRIVATE_MESSAGE_ADD:
                    try
                    {
                      // The payload lines are recipient, replyTo and subject, followed by the
                      // body. StringTokenizer skips empty lines, so "dev2\n0\nHi\nline1\n\nline2"
                      // gives the body "line1\nline2", and an empty header line shifts the later
                      // fields up by one.
                      tokenizer = new StringTokenizer(new String(aMessage.data), "\n");

                      String recipient = tokenizer.nextToken();
                      String replyTo = tokenizer.nextToken();
                      String subject = tokenizer.nextToken();

                      StringBuffer buffer = new StringBuffer();

                      // remaining lines form the message text
                      while (tokenizer.hasMoreTokens())
                      {
                          buffer.append(tokenizer.nextToken());
                          // A newline is added only between tokens, so the rebuilt body never ends
                          // with a newline.
                          if (tokenizer.hasMoreTokens())  buffer.append("\n");
                      }

                      // The project's message and list files are read, changed and written back by one
                      // connection at a time
                      synchronized (connection.getProject())
                      {
                          // The result of addPrivateMessage becomes the reply code and the
                          // recipient becomes its data. The sender is the logged-in user, never a
                          // value taken from the payload.
                          packetFactory.addToQueue( connection.addPrivateMessage(connection.getUser().getName(),
                                                                                recipient,
                                                                                replyTo, subject,
                                                                                buffer.toString() ),
                                                  recipient,
                                                  PacketFactory.NORMAL_PRIORITY );
                      }
                      }
                      catch (NoSuchElementException e)
                      {
                         // A payload with fewer than three lines ends here with a failure reply at
                         // MAX_PRIORITY, before anything is locked or written.
                         packetFactory.addToQueue( RequestType.PRIVATE_MESSAGE_ADD_FAILED,
                                                 PacketFactory.MAX_PRIORITY );
                      }
                    break;

                case RequestType.PRIVATE_MESSAGE_DELETE:
                    // The same project lock is used as on the add path. The payload is the message
                    // identifier, and the returned code is the entire reply.
                    synchronized (connection.getProject())
                    {
                        packetFactory.addToQueue( connection.deletePrivateMessage(new String(aMessage.data)),
                                                  PacketFactory.NORMAL_PRIORITY );
                    }
                    break;

                case RequestType.GET_PUBLIC_MESSAGE_LIST:
                    connection.getPublicMessageList();
                    break;

                case RequestType.GET_PUBLIC_MESSAGE:
                    packetFactory.addToQueue( RequestType.PUBLIC_MESSAGE,
                                              connection.getPublicMessage(new String(aMessage.data)),
                                              PacketFactory.NORMAL_PRIORITY);
                    break;

                case RequestType.PUBLIC_MESSAGE_ADD:
                    try
                    {
                      // Public posts have no recipient line: the payload is replyTo, then subject,
                      // then the body, rebuilt the same way as for private messages.
                      tokenizer = new StringTokenizer(new String(aMessage.data), "\n");

                      String replyTo = tokenizer.nextToken();
                      String subject = tokenizer.nextToken();

                      StringBuffer buffer = new StringBuffer();

                      while (tokenizer.hasMoreTokens())
                      {
                          buffer.append(tokenizer.nextToken());
                          if (tokenizer.hasMoreTokens())  buffer.append("\n");
                      }

                      synchronized (connection.getProject())
                      {
                          // Unlike the private add, this reply carries only the result code and no
                          // data.
                          packetFactory.addToQueue( connection.addPublicMessage(connection.getUser().getName(),
                                                                              replyTo, subject,
                                                                              buffer.toString() ),
                                                    PacketFactory.NORMAL_PRIORITY );
                      }

                    }
                    catch (NoSuchElementException e)
                    {
                        packetFactory.addToQueue( RequestType.PUBLIC_MESSAGE_ADD_FAILED, PacketFactory.MAX_PRIORITY );
                    }
                    break;

                case RequestType.PUBLIC_MESSAGE_DELETE:
                    synchronized (connection.getProject())
                    {
                        packetFactory.addToQueue( connection.deletePublicMessage(new String(aMessage.data)),
                                                  PacketFactory.NORMAL_PRIORITY );
                    }
                break;

                //TODO List

                case RequestType.GET_TODO_ITEM_LIST:
                    connection.getTodoItemList();
                    break;

                case RequestType.GET_TODO_ITEM:
                    packetFactory.addToQueue( RequestType.TODO_ITEM,
                                              connection.getTodoItem(new String(aMessage.data)),
                                              PacketFactory.NORMAL_PRIORITY );
                    break;


                case RequestType.TODO_ITEM_ADD:
                    try
                    {
                      // The payload is subject, priority, assignedTo, dueDate and status, followed
                      // by the description lines. All five header fields stay text and are passed
                      // on unparsed.
                      tokenizer = new StringTokenizer(new String(aMessage.data), "\n");

                      String subject = tokenizer.nextToken();
                      String priority = tokenizer.nextToken();
                      String assignedTo = tokenizer.nextToken();
                      String dueDate = tokenizer.nextToken();
                      String status = tokenizer.nextToken();

                      StringBuffer buffer = new StringBuffer();

                      while (tokenizer.hasMoreTokens())
                      {
                          buffer.append(tokenizer.nextToken());
                          if (tokenizer.hasMoreTokens())  buffer.append("\n");
                      }

                      synchronized (connection.getProject())
                      {
                          // The logged-in user is passed as the creator, and the returned code is
                          // the whole reply.
                          packetFactory.addToQueue( connection.addTodoItem( connection.getUser().getName(),
                                                                            subject,
                                                                            priority,assignedTo,dueDate,status,
                                                                            buffer.toString() ),
                                                      PacketFactory.NORMAL_PRIORITY );
                      }

                      }
                      catch (NoSuchElementException e)
                      {
                          // Fewer than five lines fails here, before the project is locked or
                          // anything is written.
                          packetFactory.addToQueue( RequestType.TODO_ITEM_ADD_FAILED,
                                                    PacketFactory.MAX_PRIORITY );
                      }
                    break;

                case RequestType.TODO_ITEM_DELETE:
                    synchronized (connection.getProject())
                    {
                        packetFactory.addToQueue( connection.deleteTodoItem(new String(aMessage.data)),
                                                  PacketFactory.NORMAL_PRIORITY );
                    }
                    break;

                case RequestType.TODO_ITEM_UPDATE:
                    try
                    {
                      tokenizer = new StringTokenizer(new String(aMessage.data), "\n");

                      String ident = tokenizer.nextToken();
                      String subject = tokenizer.nextToken();
                      String priority = tokenizer.nextToken();
                      String assignedTo = tokenizer.nextToken();
                      String dueDate = tokenizer.nextToken();
                      String status = tokenizer.nextToken();

                      StringBuffer buffer = new StringBuffer();

                      while (tokenizer.hasMoreTokens())
                      {
                          buffer.append(tokenizer.nextToken());
                          if (tokenizer.hasMoreTokens())  buffer.append("\n");
                      }

                      synchronized (connection.getProject())
                      {
                          // The logged-in user, not a payload field, is passed as the one making
                          // the change, under the same project lock as the other to-do writes.
                          packetFactory.addToQueue( connection.updateTodoItem( connection.getUser().getName(),
                                                                            ident,
                                                                            subject,priority,assignedTo,dueDate,status,
                                                                            buffer.toString() ),
                                                      PacketFactory.NORMAL_PRIORITY );
                      }

                      }
                      catch (NoSuchElementException e)
                      {
                          packetFactory.addToQueue( RequestType.TODO_ITEM_UPDATE_FAILED,
                                                    PacketFactory.MAX_PRIORITY );
                      }
                    break;

                // Bug list

                case RequestType.GET_BUG_ITEM_LIST:
                    // The bug requests mirror the to-do requests one for one, with the same
                    // payload layouts, locking and failure replies.
                    connection.getBugItemList();
                    break;

                case RequestType.GET_BUG_ITEM:
                    packetFactory.addToQueue( RequestType.BUG_ITEM,
                                              connection.getBugItem(new String(aMessage.data)),
                                              PacketFactory.NORMAL_PRIORITY );
                    break;

                case RequestType.BUG_ITEM_ADD:
                    try
                    {
                      // Five header lines come first, then the description lines, rebuilt without
                      // empty lines.
                      tokenizer = new StringTokenizer(new String(aMessage.data), "\n");

                      String subject = tokenizer.nextToken();
                      String priority = tokenizer.nextToken();
                      String assignedTo = tokenizer.nextToken();
                      String dueDate = tokenizer.nextToken();
                      String status = tokenizer.nextToken();

                      StringBuffer buffer = new StringBuffer();

                      while (tokenizer.hasMoreTokens())
                      {
                          buffer.append(tokenizer.nextToken());
                          if (tokenizer.hasMoreTokens())  buffer.append("\n");
                      }

                      synchronized (connection.getProject())
                      {
                          packetFactory.addToQueue( connection.addBugItem( connection.getUser().getName(),
                                                                            subject,
                                                                            priority,assignedTo,dueDate,status,
                                                                            buffer.toString() ),
                                                      PacketFactory.NORMAL_PRIORITY );
                      }

                      }
                      catch (NoSuchElementException e)
                      {
                          packetFactory.addToQueue( RequestType.BUG_ITEM_ADD_FAILED,
                                                    PacketFactory.MAX_PRIORITY );
                      }
                    break;

                case RequestType.BUG_ITEM_DELETE:
                    synchronized (connection.getProject())
                    {
                        packetFactory.addToQueue( connection.deleteBugItem(new String(aMessage.data)),
                                                  PacketFactory.NORMAL_PRIORITY );
                    }
                    break;

                case RequestType.BUG_ITEM_UPDATE:
                    try
                    {
                      // The identifier comes first, followed by the same five fields as in
                      // BUG_ITEM_ADD.
                      tokenizer = new StringTokenizer(new String(aMessage.data), "\n");

                      String ident = tokenizer.nextToken();
                      String subject = tokenizer.nextToken();
                      String priority = tokenizer.nextToken();
                      String assignedTo = tokenizer.nextToken();
                      String dueDate = tokenizer.nextToken();
                      String status = tokenizer.nextToken();

                      StringBuffer buffer = new StringBuffer();

                      while (tokenizer.hasMoreTokens())
                      {
                          buffer.append(tokenizer.nextToken());
                          if (tokenizer.hasMoreTokens())  buffer.append("\n");
                      }

                      synchronized (connection.getProject())
                      {
                          // The code returned by updateBugItem is the whole reply, with no data.
                          packetFactory.addToQueue( connection.updateBugItem( connection.getUser().getName(),
                                                                            ident,
                                                                            subject,priority,assignedTo,dueDate,status,
                                                                            buffer.toString() ),
                                                      PacketFactory.NORMAL_PRIORITY );
                      }

                      }
                      catch (NoSuchElementException e)
                      {
                          packetFactory.addToQueue( RequestType.BUG_ITEM_UPDATE_FAILED,
                                                    PacketFactory.MAX_PRIORITY );
                      }
                    break;

                // Server admin functionality

                case RequestType.KILL_SERVER:
                  // Only the users named in the setting options.procol.server.admins may stop the server
                  if (Arrays.asList(RunProColServer.getServer().getProperty("options.procol.server.admins", "").split("[, ]+"))
                            .contains(connection.getUser().getName()))
                    RunProColServer.stopServer();
                  else
                    packetFactory.addToQueue(RequestType.INVALID, Integer.toHexString(aMessage.requestCode), PacketFactory.NORMAL_PRIORITY );
                  // The admin setting is split on runs of commas and spaces, so "admin1, admin2
                  // admin3" yields three names, each compared exactly with the user name. Stopping
                  // the server queues no reply here, while a user not in the list gets the same
                  // INVALID reply as an unknown request.
                  break;

                default:
                    ProColServer.printErr("Unknown client request: "+aMessage.toString());
                   // Authenticated but unrecognised codes are logged and refused the same way as
                   // before login.
                   packetFactory.addToQueue(RequestType.INVALID, Integer.toHexString(aMessage.requestCode), PacketFactory.NORMAL_PRIORITY );

                    break;
                }
        }
    }

    /**
     * This is the source of incoming messages, taken from the connection, and run() also uses it
     * as the monitor for wait().
     */
    private MessageFactory messageFactory;

    /**
     * This is the destination of every reply queued in this class; the handler only queues packets
     * and does not send them itself.
     */
    private PacketFactory packetFactory;

    /**
     * Scratch URI used by CHECK_IN_FILE and DELETE_FILE and set afresh by each of those requests.
     */
    private URI tempURI;

    /**
     * Scratch tokenizer reassigned by every case that splits a payload on newlines.
     */
    private StringTokenizer tokenizer;

    /**
     * Path from the first payload line for the upload and check-in steps, passed to the reply
     * helpers.
     */
    private String filePath;

    /**
     * Scratch URI used by the download, check-out and history requests.
     */
    private URI fileURI;

    /**
     * Generic file result code from the project, translated by a send*Result helper before it is
     * queued.
     */
    private int result;

    /**
     * Sends the check-in reply packet matching the result of the previous operation.
     * @param intRequest result code of the operation
     * @param tempname path of the file concerned
     */
    private void sendCheckInResult(int intRequest, String tempname)
    {
        // This maps generic FILE_* codes to CHECK_IN_* codes; for example, FILE_VERSION_OLD
        // becomes CHECK_IN_FILE_VERSION_OLD. A code not listed here is sent unchanged.
        if (intRequest == RequestType.FILE_OK)
        {
            intRequest = RequestType.CHECK_IN_FILE_OK;
        }
        else if (intRequest == RequestType.FILE_INFO_OK)
        {
            intRequest = RequestType.CHECK_IN_FILE_INFO_OK;
        }
        else if (intRequest == RequestType.FILE_WRITE)
        {
            intRequest = RequestType.CHECK_IN_FILE_WRITE;
        }
        else if (intRequest == RequestType.FILE_WRITE_OK)
        {
            intRequest = RequestType.CHECK_IN_FILE_WRITE_OK;
        }
        else if (intRequest == RequestType.FILE_NAME_FAILED)
        {
            intRequest = RequestType.CHECK_IN_FILE_NAME_FAILED;
        }
        else if (intRequest == RequestType.FILE_VERSION_NO_OVERWRITE)
        {
            intRequest = RequestType.CHECK_IN_FILE_VERSION_NO_OVERWRITE;
        }
        else if (intRequest == RequestType.FILE_VERSION_OLD)
        {
            intRequest = RequestType.CHECK_IN_FILE_VERSION_OLD;
        }
        else if (intRequest == RequestType.FILE_VERSION_IO_ERROR)
        {
            intRequest = RequestType.CHECK_IN_FILE_VERSION_IO_ERROR;
        }
        else if (intRequest == RequestType.FILE_NOT_FOUND)
        {
            intRequest = RequestType.CHECK_IN_FILE_NOT_FOUND;
        }
        else if (intRequest == RequestType.FILE_IO_ERROR)
        {
            intRequest = RequestType.CHECK_IN_FILE_IO_ERROR;
        }
        else if (intRequest == RequestType.FILE_NOT_EXPECTED)
        {
            intRequest = RequestType.CHECK_IN_FILE_NOT_EXPECTED;
        }
        else if (intRequest == RequestType.FILE_UNKNOWN_ERROR)
        {
            intRequest = RequestType.CHECK_IN_FILE_UNKNOWN_ERROR;
        }
        // The path goes back as data so the client can match the reply to its file.
        packetFactory.addToQueue(intRequest,tempname,PacketFactory.NORMAL_PRIORITY);
    }

    /**
     * Sends the upload reply packet matching the result of the previous operation.
     * @param intRequest result code of the operation
     * @param temppath path of the file concerned
     */
    private void sendUploadResult(int intRequest, String temppath)
    {
        // The mapping is the same as in sendCheckInResult but to UPLOAD_* codes.
        // FILE_VERSION_NO_OVERWRITE, FILE_VERSION_OLD and FILE_NOT_FOUND are not in this list, so
        // they reach the client unchanged.
        if (intRequest == RequestType.FILE_OK)
        {
            intRequest = RequestType.UPLOAD_FILE_OK;
        }
        else if (intRequest == RequestType.FILE_INFO_OK)
        {
            intRequest = RequestType.UPLOAD_FILE_INFO_OK;
        }
        else if (intRequest == RequestType.FILE_WRITE)
        {
            intRequest = RequestType.UPLOAD_FILE_WRITE;
        }
        else if (intRequest == RequestType.FILE_WRITE_OK)
        {
            intRequest = RequestType.UPLOAD_FILE_WRITE_OK;
        }
        else if (intRequest == RequestType.FILE_NAME_FAILED)
        {
            intRequest = RequestType.UPLOAD_FILE_NAME_FAILED;
        }
        else if (intRequest == RequestType.FILE_VERSION_IO_ERROR)
        {
            intRequest = RequestType.UPLOAD_FILE_VERSION_IO_ERROR;
        }
        else if (intRequest == RequestType.FILE_IO_ERROR)
        {
            intRequest = RequestType.UPLOAD_FILE_IO_ERROR;
        }
        else if (intRequest == RequestType.FILE_NOT_EXPECTED)
        {
            intRequest = RequestType.UPLOAD_FILE_NOT_EXPECTED;
        }
        else if (intRequest == RequestType.FILE_UNKNOWN_ERROR)
        {
            intRequest = RequestType.UPLOAD_FILE_UNKNOWN_ERROR;
        }
        packetFactory.addToQueue(intRequest,temppath,PacketFactory.NORMAL_PRIORITY);
    }

    /**
     * Sends the move reply packet matching the result of the previous operation.
     * @param intRequest result code of the operation
     * @param fromPath source path
     * @param toPath destination path
     */
    private void sendMoveResult(int intRequest, String fromPath, String toPath)
    {
        // FILE_OK, FILE_EXISTS, FILE_IO_ERROR, FILE_NOT_ALLOWED and FILE_UNKNOWN_ERROR become
        // MOVE_* codes, and any other code passes through unchanged.
        if (intRequest == RequestType.FILE_OK)
        {
            intRequest = RequestType.MOVE_FILE_OK;
        }
        else if (intRequest == RequestType.FILE_EXISTS)
        {
            intRequest = RequestType.MOVE_FILE_EXISTS;
        }
        else if (intRequest == RequestType.FILE_IO_ERROR)
        {
            intRequest = RequestType.MOVE_FILE_IO_ERROR;
        }
        else if (intRequest == RequestType.FILE_NOT_ALLOWED)
        {
            intRequest = RequestType.MOVE_FILE_NOT_ALLOWED;
        }
        else if (intRequest == RequestType.FILE_UNKNOWN_ERROR)
        {
            intRequest = RequestType.MOVE_FILE_UNKNOWN_ERROR;
        }
        // Both paths go back in one payload, source first, matching the two-line request layout.
        packetFactory.addToQueue(intRequest,fromPath+"\n"+toPath,PacketFactory.NORMAL_PRIORITY);
    }

    /**
     * Sends the rename reply packet matching the result of the previous operation.
     * @param intRequest result code of the operation
     * @param fromPath source path
     * @param toPath destination path
     */
    private void sendRenameResult(int intRequest, String fromPath, String toPath)
    {
        // The mapping matches sendMoveResult but yields RENAME_* codes, because both requests run
        // moveFile.
        if (intRequest == RequestType.FILE_OK)
        {
            intRequest = RequestType.RENAME_FILE_OK;
        }
        else if (intRequest == RequestType.FILE_EXISTS)
        {
            intRequest = RequestType.RENAME_FILE_EXISTS;
        }
        else if (intRequest == RequestType.FILE_IO_ERROR)
        {
            intRequest = RequestType.RENAME_FILE_IO_ERROR;
        }
        else if (intRequest == RequestType.FILE_NOT_ALLOWED)
        {
            intRequest = RequestType.RENAME_FILE_NOT_ALLOWED;
        }
        else if (intRequest == RequestType.FILE_UNKNOWN_ERROR)
        {
            intRequest = RequestType.RENAME_FILE_UNKNOWN_ERROR;
        }
        packetFactory.addToQueue(intRequest,fromPath+"\n"+toPath,PacketFactory.NORMAL_PRIORITY);
    }

    /**
     * Sends the delete reply packet matching the result of the previous operation.
     * @param intRequest result code of the operation
     * @param data path of the file concerned
     */
    private void sendDeleteResult(int intRequest, String data)
    {
        // Only four codes are mapped here. FILE_EXISTS, which the move helpers handle, is not
        // among them and would pass through unchanged.
        if (intRequest == RequestType.FILE_OK)
        {
            intRequest = RequestType.DELETE_FILE_OK;
        }
        else if (intRequest == RequestType.FILE_IO_ERROR)
        {
            intRequest = RequestType.DELETE_FILE_IO_ERROR;
        }
        else if (intRequest == RequestType.FILE_NOT_ALLOWED)
        {
            intRequest = RequestType.DELETE_FILE_NOT_ALLOWED;
        }
        else if (intRequest == RequestType.FILE_UNKNOWN_ERROR)
        {
            intRequest = RequestType.DELETE_FILE_UNKNOWN_ERROR;
        }
        packetFactory.addToQueue(intRequest,data,PacketFactory.NORMAL_PRIORITY);
    }

    /**
     * Sends the create reply packet matching the result of the previous operation.
     * @param intRequest result code of the operation
     * @param data path of the file or folder concerned
     */
    private void sendCreateResult(int intRequest, String data)
    {
        // One helper serves both files and directories, so NEW_FILE_* codes also answer
        // NEW_DIRECTORY requests.
        if (intRequest == RequestType.FILE_OK)
        {
            intRequest = RequestType.NEW_FILE_OK;
        }
        else if (intRequest == RequestType.FILE_IO_ERROR)
        {
            intRequest = RequestType.NEW_FILE_IO_ERROR;
        }
        else if (intRequest == RequestType.FILE_NOT_ALLOWED)
        {
            intRequest = RequestType.NEW_FILE_NOT_ALLOWED;
        }
        else if (intRequest == RequestType.FILE_UNKNOWN_ERROR)
        {
            intRequest = RequestType.NEW_FILE_UNKNOWN_ERROR;
        }
        // The data is the path as the client sent it, not the parsed URI.
        packetFactory.addToQueue(intRequest,data,PacketFactory.NORMAL_PRIORITY);
    }


}
