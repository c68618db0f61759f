package com.zenvitia.procol.server.net;

import com.zenvitia.procol.common.model.ProColUser;
import com.zenvitia.procol.common.net.MessageFactory;
import com.zenvitia.procol.common.net.PacketFactory;
import com.zenvitia.procol.common.net.ProColIncomingMessage;
import com.zenvitia.procol.common.net.ProColPacket;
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
        isRunning = true;

        while (isRunning)
            synchronized (messageFactory)
            {
                while (!messageFactory.hasNext() && isRunning)
                    try
                    {
                        // wakes each second to see whether close() was called
                        messageFactory.wait(1000);
                    }
                    catch (InterruptedException e)
                    {
                    }

                ProColIncomingMessage message = messageFactory.getNext();
                try
                {
                    handleMessage(message);
                }
                catch (RuntimeException e)
                {
                    // A request with missing or malformed data is refused; the connection is still served
                    ProColServer.printErr("Error handling client request " + message + ": " + e);
                    packetFactory.addToQueue(-2, Integer.toHexString(message.requestCode), 1 );
                }
            }
    }

    /**
     * Shut down the IncomingMessageHandler.
     */
    public void close()
    {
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
        if (aMessage == null)
            return;

        ProColServer.printInfo("Handling message: " + aMessage.toString());

        if (!authenticated)
        // unauthenticated requests
        {
            switch (aMessage.requestCode)
            {
                case 0:
                    packetFactory.addToQueue(0,
                                              RunProColServer.getServer().getProperty("options.procol.server.hellomessage", "Authenticate"),
                                              1 );

                    packetFactory.addToQueue(connection.checkProtocol(aMessage),
                                              "0.1",
                                              1);
                    break;

                case 256:
                    BufferedReader inputReader = new BufferedReader(new StringReader(new String(aMessage.data)));

                    try
                    {
                        String userName = inputReader.readLine();
                        String userPass = inputReader.readLine();

                        int authResult = RunProColServer.getServer().authenticateUser(userName, userPass);

                        if (authResult == 257)
                        {
                          authenticated = true;
                          connection.setUser(new ProColUser(userName, RunProColServer.getServer().getUserProperty(userName + ".fullname")));
                        }

                        packetFactory.addToQueue(authResult, userName, 1);
                    }
                    catch (IOException e)
                    {
                        packetFactory.addToQueue(-268435195, 1 );
                    }

                    break;

                default:
                    ProColServer.printErr("Unknown client request: "+aMessage.toString());
                    packetFactory.addToQueue(-2, Integer.toHexString(aMessage.requestCode), 1 );

                    break;
            }
        }
        else
        // authenticated requests
        {
            switch (aMessage.requestCode)
            {
                case 512:
                    authenticated = false;
                    connection.close();
                    break;

                // Project Manager
                case 131072:
                    // Send all projects available for this user.
                    Vector allowedList = RunProColServer.getServer().getAllowedProjects(connection.getUser());

                    if (allowedList.isEmpty())
                        packetFactory.addToQueue(131074, 1);
                    else
                      packetFactory.addToQueue(131073, ProColUtils.vectorToString(allowedList), 1);
                    break;

                case 131075:
                    connection.openProject(new String(aMessage.data));

                    // Automatically send the filetree to the client.
                    connection.sendFileTree();
                    break;

                case 131076:
                    connection.closeProject();
                    break;

                case 131077:
                    packetFactory.addToQueue( 131079,
                                              RunProColServer.getServer().getProject(new String(aMessage.data)).getProjectDescription(),
                                              1 );
                    break;

                case 65536:
                    packetFactory.addToQueue( 65537,
                                              ProColUtils.vectorToString(connection.getProject().getUserList()),
                                              2 );
                    break;

                case 65540:
                    String infoName = new String(aMessage.data);
                    packetFactory.addToQueue( 65541,
                                              new ProColUser(infoName, RunProColServer.getServer().getUserProperty(infoName + ".fullname")).getUserInfo(),
                                              2 );
                    break;

                case 65792:
                    packetFactory.addToQueue( 65792,
                                              ProColUtils.vectorToString(connection.getProject().getAllowedUsers()),
                                              2 );
                    break;

                // File Manager
                case 196608:
                    connection.sendFileTree();
                    break;

                case 196864:
                    connection.sendSnapshot();
                    break;

                case 196865:
                    tokenizer = new StringTokenizer(new String(aMessage.data), "\n");
                    fileURI = URI.create(tokenizer.nextToken());
                    connection.sendFiles(fileURI, 196865);
                    break;

                case 197124:
                    String ddata = new String(aMessage.data);

                    tokenizer = new StringTokenizer(ddata, "\n");
                    filePath = tokenizer.nextToken();

                    result = connection.getProject().addDownloadFile(aMessage.data, connection.getUser().getName());

                    sendUploadResult(result,filePath);

                    break;

                case 197126:
                  ProColServer.printInfo("got file data");
                  String ddat = new String(aMessage.data);

                  tokenizer = new StringTokenizer(ddat, "\n");
                  filePath = tokenizer.nextToken();

                  result = connection.getProject().writeFile(filePath, aMessage.data, connection.getUser().getName());

                  sendUploadResult(result,filePath);

                break;

                case 197376:
                    tokenizer = new StringTokenizer(new String(aMessage.data), "\n");
                    fileURI = URI.create(tokenizer.nextToken());

                    connection.checkOutFiles(fileURI);
                    break;

                case 197636:
                  String data = new String(aMessage.data);

                  filePath = new StringTokenizer(data, "\n").nextToken();

                  result = connection.getProject().addDownloadFile(aMessage.data, connection.getUser().getName());

                  sendCheckInResult(result,filePath);

                break;

                case 197634:
                    tempURI = URI.create(new String(aMessage.data));

                    int errorCode = connection.getProject().checkIn(tempURI, connection.getUser());

                    packetFactory.addToQueue( errorCode,
                            new String(aMessage.data),
                            1 );
                    break;

                case 197638:
                  ProColServer.printInfo("got file data");
                  String dat = new String(aMessage.data);

                  tokenizer = new StringTokenizer(dat, "\n");
                  filePath = tokenizer.nextToken();

                  result = connection.getProject().writeFile(filePath, aMessage.data, connection.getUser().getName());

                  sendCheckInResult(result,filePath);

                break;

                case 197888:
                    tempURI = URI.create(new String(aMessage.data));
                    result = connection.getProject().deleteFile(tempURI);

                    sendDeleteResult(result, new String(aMessage.data));
                    break;

                case 197920:
                    tokenizer = new StringTokenizer(new String(aMessage.data), "\n");
                    String sfrom = tokenizer.nextToken();
                    String sto = tokenizer.nextToken();
                    URI ufrom = URI.create(sfrom);
                    URI uto = URI.create(sto);

                    result = connection.getProject().moveFile(ufrom, uto);

                    sendMoveResult(result,sfrom,sto);
                    break;

                case 197904:
                    tokenizer = new StringTokenizer(new String(aMessage.data), "\n");
                    String friom = tokenizer.nextToken();
                    String tio = tokenizer.nextToken();
                    URI uifrom = URI.create(friom);
                    URI uito = URI.create(tio);
                    result = connection.getProject().moveFile(uifrom, uito);

                    sendRenameResult(result,friom,tio);
                    break;

                case 197936:
                    String data7 = new String(aMessage.data);
                    URI uri2 = URI.create(data7);

                    sendCreateResult(connection.getProject().newFile(uri2, false),data7);

                break;

                case 197937:
                    String data6 = new String(aMessage.data);
                    URI uri3 = URI.create(data6);

                    sendCreateResult(connection.getProject().newFile(uri3, true),data6);

                break;

                case 198146:
                    fileURI = URI.create(new String(aMessage.data));
                    connection.sendFileHistory(fileURI);
                    break;

                    // Message Board

                case 262145:
                    connection.getPrivateMessageList();
                    break;

                case 262147:
                    packetFactory.addToQueue( 262148,
                                              connection.getPrivateMessage(new String(aMessage.data)),
                                              1 );
                    break;

                case 262149:
                    try
                    {
                      tokenizer = new StringTokenizer(new String(aMessage.data), "\n");

                      String precipient = tokenizer.nextToken();
                      String ptitle = tokenizer.nextToken();
                      String pdate = tokenizer.nextToken();

                      StringBuffer buffer = new StringBuffer();

                      // remaining lines form the message text
                      while (tokenizer.hasMoreTokens())
                      {
                          buffer.append(tokenizer.nextToken());
                          if (tokenizer.hasMoreTokens())  buffer.append("\n");
                      }

                      // The project's message and list files are read, changed and written back by one
                      // connection at a time
                      synchronized (connection.getProject())
                      {
                          packetFactory.addToQueue( connection.addPrivateMessage(connection.getUser().getName(),
                                                                                precipient,
                                                                                ptitle, pdate,
                                                                                buffer.toString() ),
                                                  precipient,
                                                  1 );
                      }
                      }
                      catch (NoSuchElementException e)
                      {
                         packetFactory.addToQueue( -268173071,
                                                 2 );
                      }
                    break;

                case 262150:
                    synchronized (connection.getProject())
                    {
                        packetFactory.addToQueue( connection.deletePrivateMessage(new String(aMessage.data)),
                                                  1 );
                    }
                    break;

                case 262401:
                    connection.getPublicMessageList();
                    break;

                case 262403:
                    packetFactory.addToQueue( 262404,
                                              connection.getPublicMessage(new String(aMessage.data)),
                                              1);
                    break;

                case 262405:
                    try
                    {
                      tokenizer = new StringTokenizer(new String(aMessage.data), "\n");

                      String ptitle = tokenizer.nextToken();
                      String pdate = tokenizer.nextToken();

                      StringBuffer buffer = new StringBuffer();

                      while (tokenizer.hasMoreTokens())
                      {
                          buffer.append(tokenizer.nextToken());
                          if (tokenizer.hasMoreTokens())  buffer.append("\n");
                      }

                      synchronized (connection.getProject())
                      {
                          packetFactory.addToQueue( connection.addPublicMessage(connection.getUser().getName(),
                                                                              ptitle, pdate,
                                                                              buffer.toString() ),
                                                    1 );
                      }

                    }
                    catch (NoSuchElementException e)
                    {
                        packetFactory.addToQueue( -268172815, 2 );
                    }
                    break;

                case 262406:
                    synchronized (connection.getProject())
                    {
                        packetFactory.addToQueue( connection.deletePublicMessage(new String(aMessage.data)),
                                                  1 );
                    }
                break;

                //TODO List

                case 327681:
                    connection.getTodoItemList();
                    break;

                case 327683:
                    packetFactory.addToQueue( 327684,
                                              connection.getTodoItem(new String(aMessage.data)),
                                              1 );
                    break;


                case 327685:
                    try
                    {
                      tokenizer = new StringTokenizer(new String(aMessage.data), "\n");

                      String ppath = tokenizer.nextToken();
                      String ptitle = tokenizer.nextToken();
                      String powner = tokenizer.nextToken();
                      String pstatus = tokenizer.nextToken();
                      String pdate = tokenizer.nextToken();

                      StringBuffer buffer = new StringBuffer();

                      while (tokenizer.hasMoreTokens())
                      {
                          buffer.append(tokenizer.nextToken());
                          if (tokenizer.hasMoreTokens())  buffer.append("\n");
                      }

                      synchronized (connection.getProject())
                      {
                          packetFactory.addToQueue( connection.addTodoItem( connection.getUser().getName(),
                                                                            ppath,
                                                                            ptitle,powner,pstatus,pdate,
                                                                            buffer.toString() ),
                                                      1 );
                      }

                      }
                      catch (NoSuchElementException e)
                      {
                          packetFactory.addToQueue( -268107535,
                                                    2 );
                      }
                    break;

                case 327686:
                    synchronized (connection.getProject())
                    {
                        packetFactory.addToQueue( connection.deleteTodoItem(new String(aMessage.data)),
                                                  1 );
                    }
                    break;

                case 327688:
                    try
                    {
                      tokenizer = new StringTokenizer(new String(aMessage.data), "\n");

                      String ppath = tokenizer.nextToken();
                      String ptitle = tokenizer.nextToken();
                      String powner = tokenizer.nextToken();
                      String pstatus = tokenizer.nextToken();
                      String pid = tokenizer.nextToken();
                      String pdate = tokenizer.nextToken();

                      StringBuffer buffer = new StringBuffer();

                      while (tokenizer.hasMoreTokens())
                      {
                          buffer.append(tokenizer.nextToken());
                          if (tokenizer.hasMoreTokens())  buffer.append("\n");
                      }

                      synchronized (connection.getProject())
                      {
                          packetFactory.addToQueue( connection.updateTodoItem( connection.getUser().getName(),
                                                                            ppath,
                                                                            ptitle,powner,pstatus,pid,pdate,
                                                                            buffer.toString() ),
                                                      1 );
                      }

                      }
                      catch (NoSuchElementException e)
                      {
                          packetFactory.addToQueue( -268107533,
                                                    2 );
                      }
                    break;

                // Bug list

                case 327937:
                    connection.getBugItemList();
                    break;

                case 327939:
                    packetFactory.addToQueue( 327940,
                                              connection.getBugItem(new String(aMessage.data)),
                                              1 );
                    break;

                case 327941:
                    try
                    {
                      tokenizer = new StringTokenizer(new String(aMessage.data), "\n");

                      String ppath = tokenizer.nextToken();
                      String ptitle = tokenizer.nextToken();
                      String powner = tokenizer.nextToken();
                      String pstatus = tokenizer.nextToken();
                      String pdate = tokenizer.nextToken();

                      StringBuffer buffer = new StringBuffer();

                      while (tokenizer.hasMoreTokens())
                      {
                          buffer.append(tokenizer.nextToken());
                          if (tokenizer.hasMoreTokens())  buffer.append("\n");
                      }

                      synchronized (connection.getProject())
                      {
                          packetFactory.addToQueue( connection.addBugItem( connection.getUser().getName(),
                                                                            ppath,
                                                                            ptitle,powner,pstatus,pdate,
                                                                            buffer.toString() ),
                                                      1 );
                      }

                      }
                      catch (NoSuchElementException e)
                      {
                          packetFactory.addToQueue( -268107279,
                                                    2 );
                      }
                    break;

                case 327942:
                    synchronized (connection.getProject())
                    {
                        packetFactory.addToQueue( connection.deleteBugItem(new String(aMessage.data)),
                                                  1 );
                    }
                    break;

                case 327944:
                    try
                    {
                      tokenizer = new StringTokenizer(new String(aMessage.data), "\n");

                      String ppath = tokenizer.nextToken();
                      String ptitle = tokenizer.nextToken();
                      String powner = tokenizer.nextToken();
                      String pstatus = tokenizer.nextToken();
                      String pid = tokenizer.nextToken();
                      String pdate = tokenizer.nextToken();

                      StringBuffer buffer = new StringBuffer();

                      while (tokenizer.hasMoreTokens())
                      {
                          buffer.append(tokenizer.nextToken());
                          if (tokenizer.hasMoreTokens())  buffer.append("\n");
                      }

                      synchronized (connection.getProject())
                      {
                          packetFactory.addToQueue( connection.updateBugItem( connection.getUser().getName(),
                                                                            ppath,
                                                                            ptitle,powner,pstatus,pid,pdate,
                                                                            buffer.toString() ),
                                                      1 );
                      }

                      }
                      catch (NoSuchElementException e)
                      {
                          packetFactory.addToQueue( -268107277,
                                                    2 );
                      }
                    break;

                // Server admin functionality

                case 1048544:
                  // Only the users named in the setting options.procol.server.admins may stop the server
                  if (Arrays.asList(RunProColServer.getServer().getProperty("options.procol.server.admins", "").split("[, ]+"))
                            .contains(connection.getUser().getName()))
                    RunProColServer.stopServer();
                  else
                    packetFactory.addToQueue(-2, Integer.toHexString(aMessage.requestCode), 1 );
                  break;

                default:
                    ProColServer.printErr("Unknown client request: "+aMessage.toString());
                   packetFactory.addToQueue(-2, Integer.toHexString(aMessage.requestCode), 1 );

                    break;
                }
        }
    }

    private MessageFactory messageFactory;

    private PacketFactory packetFactory;

    private URI tempURI;

    private StringTokenizer tokenizer;

    private String filePath;

    private URI fileURI;

    private int result;

    /**
     * Sends the check-in reply packet matching the result of the previous operation.
     * @param intRequest result code of the operation
     * @param tempname path of the file concerned
     */
    private void sendCheckInResult(int intRequest, String tempname)
    {
        if (intRequest == 200449)
        {
            intRequest = 197635;
        }
        else if (intRequest == 200450)
        {
            intRequest = 197637;
        }
        else if (intRequest == 200451)
        {
            intRequest = 197638;
        }
        else if (intRequest == 200452)
        {
            intRequest = 197639;
        }
        else if (intRequest == -268234848)
        {
            intRequest = -268237583;
        }
        else if (intRequest == -268234832)
        {
            intRequest = -268237582;
        }
        else if (intRequest == -268234831)
        {
            intRequest = -268237581;
        }
        else if (intRequest == -268234830)
        {
            intRequest = -268237580;
        }
        else if (intRequest == -268234829)
        {
            intRequest = -268237579;
        }
        else if (intRequest == -268234827)
        {
            intRequest = -268237578;
        }
        else if (intRequest == -268234816)
        {
            intRequest = -268237577;
        }
        else if (intRequest == -268234753)
        {
            intRequest = -268237569;
        }
        packetFactory.addToQueue(intRequest,tempname,1);
    }

    /**
     * Sends the upload reply packet matching the result of the previous operation.
     * @param intRequest result code of the operation
     * @param temppath path of the file concerned
     */
    private void sendUploadResult(int intRequest, String temppath)
    {
        if (intRequest == 200449)
        {
            intRequest = 197123;
        }
        else if (intRequest == 200450)
        {
            intRequest = 197125;
        }
        else if (intRequest == 200451)
        {
            intRequest = 197126;
        }
        else if (intRequest == 200452)
        {
            intRequest = 197127;
        }
        else if (intRequest == -268234848)
        {
            intRequest = -268238095;
        }
        else if (intRequest == -268234830)
        {
            intRequest = -268238094;
        }
        else if (intRequest == -268234827)
        {
            intRequest = -268238093;
        }
        else if (intRequest == -268234816)
        {
            intRequest = -268238092;
        }
        else if (intRequest == -268234753)
        {
            intRequest = -268238081;
        }
        packetFactory.addToQueue(intRequest,temppath,1);
    }

    /**
     * Sends the move reply packet matching the result of the previous operation.
     * @param intRequest result code of the operation
     * @param ddata source path
     * @param temp destination path
     */
    private void sendMoveResult(int intRequest, String ddata, String temp)
    {
        if (intRequest == 200449)
        {
            intRequest = 197921;
        }
        else if (intRequest == -268234828)
        {
            intRequest = 197922;
        }
        else if (intRequest == -268234827)
        {
            intRequest = -268237533;
        }
        else if (intRequest == -268234846)
        {
            intRequest = -268237532;
        }
        else if (intRequest == -268234753)
        {
            intRequest = -268237521;
        }
        packetFactory.addToQueue(intRequest,ddata+"\n"+temp,1);
    }

    /**
     * Sends the rename reply packet matching the result of the previous operation.
     * @param intRequest result code of the operation
     * @param ddata source path
     * @param temp destination path
     */
    private void sendRenameResult(int intRequest, String ddata, String temp)
    {
        if (intRequest == 200449)
        {
            intRequest = 197905;
        }
        else if (intRequest == -268234828)
        {
            intRequest = -268237550;
        }
        else if (intRequest == -268234827)
        {
            intRequest = -268237549;
        }
        else if (intRequest == -268234846)
        {
            intRequest = -268237548;
        }
        else if (intRequest == -268234753)
        {
            intRequest = -268237537;
        }
        packetFactory.addToQueue(intRequest,ddata+"\n"+temp,1);
    }

    /**
     * Sends the delete reply packet matching the result of the previous operation.
     * @param intRequest result code of the operation
     * @param data path of the file concerned
     */
    private void sendDeleteResult(int intRequest, String data)
    {
        if (intRequest == 200449)
        {
            intRequest = 197889;
        }
        else if (intRequest == -268234827)
        {
            intRequest = -268237566;
        }
        else if (intRequest == -268234846)
        {
            intRequest = -268237565;
        }
        else if (intRequest == -268234753)
        {
            intRequest = -268237553;
        }
        packetFactory.addToQueue(intRequest,data,1);
    }

    /**
     * Sends the create reply packet matching the result of the previous operation.
     * @param intRequest result code of the operation
     * @param data path of the file or folder concerned
     */
    private void sendCreateResult(int intRequest, String data)
    {
        if (intRequest == 200449)
        {
            intRequest = 197938;
        }
        else if (intRequest == -268234827)
        {
            intRequest = 197940;
        }
        else if (intRequest == -268234846)
        {
            intRequest = 197941;
        }
        else if (intRequest == -268234753)
        {
            intRequest = 197951;
        }
        packetFactory.addToQueue(intRequest,data,1);
    }


}
