/*
 * Owns one client session with the server: connection state, the logged-in user, the open project
 * and the local directories. connectToServer opens an SSL socket, starts an IncomingMessageHandler
 * thread, an OutgoingMessageHandler and this object's own reader thread, then queues HELLO. The
 * reader thread decodes framed packets into the shared MessageFactory, which the incoming handler
 * consumes. Requests go out as entries in the shared PacketFactory queue. UI actions (jEdit
 * dialogs and project-tree selections) become requests whose paths are relativised against the
 * project files root. Most request methods assume connectToServer, a set user and, for file
 * actions, joinProject have come first.
 */
package com.zenvitia.procol.client.net;

import com.zenvitia.procol.client.gui.ProColClientDockable;
import com.zenvitia.procol.client.gui.UploadPanel;
import com.zenvitia.procol.client.model.ProColClientProject;
import com.zenvitia.procol.client.model.ProColClientUser;
import com.zenvitia.procol.common.model.ProColFile;
import com.zenvitia.procol.common.net.MessageFactory;
import com.zenvitia.procol.common.net.OutgoingMessageHandler;
import com.zenvitia.procol.common.net.PacketFactory;
import com.zenvitia.procol.common.net.ProColPacket;
import com.zenvitia.procol.common.net.RequestType;
import com.zenvitia.procol.common.net.SSLCommon;
import com.zenvitia.procol.common.util.EnhancedObservable;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.gjt.sp.jedit.GUIUtilities;
import org.gjt.sp.jedit.jEdit;
import org.gjt.sp.jedit.browser.VFSBrowser;

public class ProColClient extends EnhancedObservable implements Runnable {
    
    /**
     * Relative to the user's home directory; on Unix it gives something like
     * /home/u/.procol/client.
     */
    private static final String DEFAULT_PROCOL_DIR_NAME = ".procol" + System.getProperty("file.separator") + "client";
    private static final String DEFAULT_PROJECTS_DIR_NAME = "projects";

    private static final String FILE_SEPARATOR = System.getProperty("file.separator");
    /**
     * Caps the paths listed in the delete confirmation. With 13 selected, 10 are listed followed
     * by "... (3 more files)", but all 13 are still deleted.
     */
    private static final int MAX_FILES_TO_DISPLAY = 10;
    
    /**
     * Controls the reader loop and is what isConnected reports. disconnect and killServerRemotely
     * clear it before the server closes the socket, so the resulting EOF is not reported as an
     * error.
     */
    protected boolean isRunning = false;      //must be protected so package classes can read it
    /**
     * Replaced wholesale by setUserList, never modified in place.
     */
    protected Vector userList = new Vector(); //must be protected so package classes can read it

    /**
     * Stays null until setUser is called; isAuthenticated treats null as not authenticated.
     */
    private ProColClientUser user;

    private String host;                      //Server's host name
    private int port;
    private SSLSocket server;                 //Socket Server Reference
    /**
     * Outgoing queue shared with the OutgoingMessageHandler created in connectToServer; every
     * request method only queues into it.
     */
    private PacketFactory packetFactory = new PacketFactory();
    /**
     * Shared with the IncomingMessageHandler, which waits on it as a monitor. receive() feeds it
     * one packet at a time.
     */
    private MessageFactory messageFactory = new MessageFactory();
    private DataInputStream in;               //Socket Input Stream

    private IncomingMessageHandler imh;
    private OutgoingMessageHandler omh;
    private ProColClientProject project;
    private File projectDir;
    private File proColDir;
    private Thread thisThread;

    /**
     * Both URIs remember the last directory the user picked, so the next dialog starts there. Each
     * defaults lazily to the project files URI.
     */
    private URI snapshotURI = null;
    private URI downloadURI = null;


    public ProColClient() {
        loadProperties();
    }

    /**
     * The project directory defaults to a path under proColDir, so proColDir must be resolved
     * first. Either directory can be overridden with a jEdit property, and missing directories are
     * created.
     */
    private final void loadProperties(){
        // Parse Properties
        proColDir = new ProColFile(getProperty("options.procol.client.directory",System.getProperty("user.home") + FILE_SEPARATOR + DEFAULT_PROCOL_DIR_NAME));
        if (!proColDir.exists()) {
            proColDir.mkdirs();
            System.out.println("Empty procol client directory created: " + proColDir.getPath());
        }

        projectDir = new ProColFile(getProperty("options.procol.client.directory.projects",proColDir.getPath() + FILE_SEPARATOR + DEFAULT_PROJECTS_DIR_NAME));
        if (!projectDir.exists()) {
            projectDir.mkdirs();
            System.out.println("Empty procol project directory created: " + projectDir.getPath());
        }
    }

    /***********************************************
     * Runs client
     **********************************************/
    public void run() {
        // Each pass reads exactly one packet, blocking until it arrives.
        isRunning = true;
        while (isRunning) {
            receive();
        }
        // Every way out of the loop (EOF, I/O error or a cleared flag) ends in close(), so the
        // socket and both handlers are torn down.
        close();
    }

    /***********************************************
     * Reads data from the connected input stream
     * and writes it to the MessageFactory
     **********************************************/
    public void receive() {
        try {
            // A frame is four big-endian ints (message ID, request code, bytes remaining, payload
            // size) followed by the payload. For example, header 7, 3, 0, 5 is followed by exactly
            // 5 bytes.
            final int messageID = in.readInt();
            final int requestCode = in.readInt();
            final int dataRemaining = in.readInt();
            final int dataSize = in.readInt();
            final byte data[] = new byte[dataSize];

            // readFully blocks until the whole payload has arrived, or throws EOFException if the
            // stream ends first.
            in.readFully(data);

            messageFactory.addPacket(new ProColPacket(messageID, requestCode, dataRemaining, dataSize, data));

        } catch (EOFException eofException) {
            // An EOF while still running means the server closed the connection unexpectedly, so
            // the error dialog is shown only in that case.
            if (isRunning) {
                ProColClientDockable.displayError(jEdit.getProperty("procol.client.error.connection.title"),
                                                  jEdit.getProperty("procol.client.error.connection.unexpecteddisconnect"));
                isRunning = false;
            }
        } catch (IOException e) {
            // Any other read error stops the loop with only a console message.
            System.err.println("IOException reading from server in ProColClient! " + e);
            isRunning = false;
        }
    }

    /**
     * Connects to a server and by
     * opening all appropriate input
     * and output data streams, and
     * initiating appropriate message
     * handlers
     * @param host - host server URI/TCP address
     * @param port - port number to connect on
     * @return true on success, false on failure
     */
    public boolean connectToServer(String host, int port) {
        // Each failure path below stops this progress indicator before returning false, so it
        // never stays spinning.
        ProColClientDockable.proColPanel.startProgress("Connecting to " + host + ":" + port);
        this.host = host;
        this.port = port;
        // Outgoing message numbering restarts for each new connection.
        packetFactory.resetMessageNum();
        SSLSocketFactory sslfactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        try {
            server = (SSLSocket) sslfactory.createSocket(this.host,this.port);
        } catch (IOException e) {
            ProColClientDockable.displayError("Network Error","Unable to open network socket from server!");
            ProColClientDockable.proColPanel.stopProgress();
            return false;
        }
        SSLCommon.enableAnonymousCipherSuites(server);

        try {
            in = new DataInputStream(server.getInputStream());
        } catch (IOException e) {
            ProColClientDockable.displayError("Network Error","Unable to open input stream from server!");
            ProColClientDockable.proColPanel.stopProgress();
            return false;
        }
        
        // Set before the threads start so that isConnected reports true, and observers get the
        // "CONNECTION" notice before any traffic.
        isRunning = true;
        forceNotify("CONNECTION");
        
        // The handlers must exist before HELLO is queued; the server's HELLO reply is turned into
        // the login window by the incoming handler.
        imh = new IncomingMessageHandler(this);
        new Thread(imh,"IMH").start();
        omh = new OutgoingMessageHandler(server,packetFactory);
        omh.start();
        thisThread = new Thread(this,"ProColClient");
        thisThread.start();

        sendHello();
        ProColClientDockable.proColPanel.stopProgress();
        return true;
    }

    /***********************************************
     * Closes the client session. Closes all active
     * data streams and socket connections.
     * Removes instance information from memory.
     **********************************************/
    public void close() {
        System.out.println("closing client");
        try {
            // Cleared first so the reader loop stops. Clearing the project drops the local project
            // state for the session.
            isRunning = false;
            project = null;
        // Also marks the user unauthenticated.
        imh.close();
            omh.close();
            // Closing the socket makes a blocked readInt fail, which ends the reader loop.
            server.close();
            forceNotify("CONNECTION");
        } catch (IOException e) {
            ProColClientDockable.displayError("Unable to disconnect!","An error occured while disconnecting from server!");
        }
        System.out.println("Done closing client");
    }

    public void sendHello() {
        // HELLO carries the client protocol version; the server's PROTOCOL_OK or PROTOCOL_WARN
        // answer is parsed by the incoming handler.
        packetFactory.addToQueue(RequestType.HELLO, RequestType.PROTOCOL_VERSION,PacketFactory.NORMAL_PRIORITY);
    }

    public void authenticateUser(String username, String pword) {
        ProColClientDockable.proColPanel.startProgress("Authenticating");
        // Payload format is name, newline, password, newline; for example, "ann\npw\n".
        packetFactory.addToQueue(RequestType.AUTHENTICATE,""+username+"\n"+pword+"\n",PacketFactory.NORMAL_PRIORITY);
    }

    public void getProjectList() {
        packetFactory.addToQueue(RequestType.GET_PROJECT_LIST,PacketFactory.NORMAL_PRIORITY);
    }

    public void getProjectInfo() {
        // Needs a project set by joinProject.
        getProjectInfo(project.getName());
    }

    /**
     * A null name sends nothing.
     */
    public void getProjectInfo(String projectName) {
        if (projectName != null) {
            packetFactory.addToQueue(RequestType.GET_PROJECT_INFO,projectName,PacketFactory.NORMAL_PRIORITY);
        }
    }

    public void getUserInfo(String userName) {
        packetFactory.addToQueue(RequestType.GET_USER_INFO,userName,PacketFactory.NORMAL_PRIORITY);
    }

    public void getFileHistory(String filePath) {
        packetFactory.addToQueue(RequestType.GET_FILE_HISTORY,filePath,PacketFactory.NORMAL_PRIORITY);
    }

    /**
     * The chosen directory is kept in snapshotURI, and the incoming handler resolves each
     * DOWNLOAD_SNAPSHOT_FILE path against it. Cancelling the dialog sends nothing.
     */
    public void downloadSnapshot() {
        if (snapshotURI == null) {
            snapshotURI = project.getProjectFilesURI();
        }
        String[] tmp = GUIUtilities.showVFSFileDialog(jEdit.getActiveView(),snapshotURI.getPath(),VFSBrowser.CHOOSE_DIRECTORY_DIALOG,false);
        if (tmp == null) { // dialog cancelled
            return;
        }
        snapshotURI = new File(tmp[0]).toURI();

        packetFactory.addToQueue(RequestType.DOWNLOAD_SNAPSHOT,PacketFactory.MIN_PRIORITY);
    }

    public void checkOutFile(TreePath[] paths) {
        URI root = project.getProjectFilesURI();

        for (int i=0;i<paths.length;i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
            ProColFile proColFile = (ProColFile) node.getUserObject();
            // With root file:/p/files/ and file file:/p/files/src/A.java, this gives src/A.java.
            // The destination below then becomes /p/files/src/A.java, the same place inside the
            // local project.
            URI relURI = root.relativize(proColFile.toURI());

            System.out.println("1: " + root);
            System.out.println("2: " + root.relativize(relURI));
            System.out.println("3: " + (new File(root.getPath() + File.separator + relURI.getPath())).toURI());

            sendFileRequest(relURI, (new File(root.getPath() + File.separator + relURI.getPath())).toURI(),RequestType.CHECK_OUT_FILE);
        }
    }

    /**
     * Using the parent directory as the base makes the relative path just the file name; for
     * example, /p/files/src/A.java gives A.java.
     */
    public void updateFile(ProColFile proColFile) {
        upload(proColFile, proColFile.getParentFile().toURI());
    }
    
    public void downloadFile(TreePath[] paths) {
        // TODO -- need to fix the file SAVE add dir if it wasn't already included in path (no quick fix since it requires relative paths)
        if (downloadURI == null) {
            downloadURI = project.getProjectFilesURI();
        }
        // Each case asks the user for a destination directory, and cancelling returns before any
        // request is sent.
        if (paths.length == 1) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[0].getLastPathComponent();
            ProColFile proColFile = (ProColFile) node.getUserObject();
            if (proColFile.isDirectory()) {
                String[] tmp = GUIUtilities.showVFSFileDialog(jEdit.getActiveView(),downloadURI.getPath(),VFSBrowser.CHOOSE_DIRECTORY_DIALOG,false);
                if (tmp == null) { // dialog cancelled
                    return;
                }
                downloadURI = new File(tmp[0]).toURI();
            } else {
                String[] tmp = GUIUtilities.showVFSFileDialog(jEdit.getActiveView(),downloadURI.getPath(),VFSBrowser.CHOOSE_DIRECTORY_DIALOG,false);
                if (tmp == null) { // dialog cancelled
                    return;
                }
                downloadURI = new File(tmp[0]).toURI();
            }
        } else { // several files - the chosen directory is the starting point for all files to be downloaded
            String[] tmp = GUIUtilities.showVFSFileDialog(jEdit.getActiveView(),downloadURI.getPath(),VFSBrowser.CHOOSE_DIRECTORY_DIALOG,false);
            if (tmp == null) { // dialog cancelled
                return;
            }
            downloadURI = new File(tmp[0]).toURI();
        }

        URI relURI;
        URI root = project.getProjectFilesURI();
        
        for (int i=0;i<paths.length;i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
            ProColFile proColFile = (ProColFile) node.getUserObject();
            relURI = root.relativize(proColFile.toURI());


            // Each top-level selection lands directly in the chosen directory under its own name,
            // so its folders within the project are not recreated there. sendFileRequest extends
            // the path for children of a selected directory.
            sendFileRequest(relURI, (new File(downloadURI.getPath() + File.separator + proColFile.getName())).toURI(),RequestType.DOWNLOAD_FILE);
        }
    }

    /**read individual file paths from user, then call ProColClient.upload with the local filePaths as an array */
    public void uploadFiles() { 
        // Multi-select dialog; a cancelled dialog yields null, which upload(String[]) ignores.
        upload(GUIUtilities.showVFSFileDialog(jEdit.getActiveView(),
                                                              null,
                                                              VFSBrowser.OPEN_DIALOG,
                                                              true));
    }

    /** read individual directory paths from user, then call ProColClient.upload with the local filePaths as an array */
    public void uploadDirs() { 
        upload(GUIUtilities.showVFSFileDialog(jEdit.getActiveView(),
                                                              null,
                                                              VFSBrowser.CHOOSE_DIRECTORY_DIALOG,
                                                              true));
    }

    public void deleteFile(TreePath[] paths) {
        StringBuffer tmp = new StringBuffer();
        int i;
        URI root = project.getProjectFilesURI();
        
        // Only the first MAX_FILES_TO_DISPLAY paths are listed; the confirmation text is built
        // from relative paths.
        for (i=0;i<paths.length && i<MAX_FILES_TO_DISPLAY;i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
            ProColFile proColFile = (ProColFile) node.getUserObject();
            tmp.append("\n").append(root.relativize(proColFile.toURI()).getPath());
        }
        if (paths.length > MAX_FILES_TO_DISPLAY) {
            tmp.append("\n... (").append(paths.length - MAX_FILES_TO_DISPLAY).append(" more files)");
        }

        int popup = JOptionPane.showConfirmDialog(null,"Are you sure you want to delete the following file(s)?\n" + tmp.toString(),"Delete File Confirmation",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
        if (popup == JOptionPane.YES_OPTION) {
            URI relURI;
            // Runs over every selected path, not just the listed ones, and queues one DELETE_FILE
            // request per path.
            for (i=0;i<paths.length;i++) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
                ProColFile proColFile = (ProColFile) node.getUserObject();
                relURI = root.relativize(proColFile.toURI());
                packetFactory.addToQueue(RequestType.DELETE_FILE, relURI,PacketFactory.NORMAL_PRIORITY);
            }
        }
    }

    public void renameFile(TreePath[] paths) {
        String ret;
        // Returns without asking unless exactly one node is selected.
        if (paths.length != 1) { return; } // only rename 1 file at a time

        ret = JOptionPane.showInputDialog(null,
                                          "Enter a new name for " + ((ProColFile)((DefaultMutableTreeNode)paths[0].getLastPathComponent()).getUserObject()).getName(),
                                          "Rename File",
                                          JOptionPane.QUESTION_MESSAGE);
            
        // Cancel (null) and an empty name both leave the file unchanged.
        if (ret != null && !ret.equals("")) {
            URI root = project.getProjectFilesURI();
            String parent;
            ProColFile proColFile = (ProColFile) ((DefaultMutableTreeNode) paths[0].getLastPathComponent()).getUserObject();
            parent = proColFile.getParent();

            // The new name is joined to the old parent, so the file keeps its directory. For
            // example, renaming /p/files/src/A.java to B.java sends "src/A.java\nsrc/B.java".
            String newFilePath = parent + File.separator + ret;
            ProColFile newFile = new ProColFile(newFilePath);

            URI relURI = root.relativize(proColFile.toURI());
            // Resolving an absolute URI against root returns it unchanged, so this is just the new
            // path relative to root.
            URI newURI = root.relativize(root.resolve(newFile.toURI()));
            packetFactory.addToQueue(RequestType.RENAME_FILE,relURI.toString() + "\n" + newURI.toString(),PacketFactory.NORMAL_PRIORITY);
        }
    }

    public void newFile(TreePath[] paths) {
        String ret = JOptionPane.showInputDialog(null,
                                                     "Enter name of file to create.",
                                                     "Create File",
                                                     JOptionPane.QUESTION_MESSAGE);
        if (ret != null && !ret.equals("")) { // make sure file name is a valid string
            ProColFile file; String parent;
            URI relURI;
            URI root = project.getProjectFilesURI();
            DefaultMutableTreeNode node;

            // Only the first selected node is used. A selected file means the new entry goes
            // beside it, a selected directory means inside it, and with no selection it goes in
            // the project root.
            if (paths != null) {
                node = (DefaultMutableTreeNode) paths[0].getLastPathComponent();
            } else { // nothing selected - use the root node
                node = project.getProjectFilesRootNode();
            }

            file = (ProColFile) node.getUserObject();

            if (file.isDirectory()) {
                parent = file.getPath();
            } else {
                parent = file.getParent();
            }

            String pathName=parent + File.separator + ret;
            file = new ProColFile(pathName);
            // With root file:/p/files/ and new file /p/files/src/New.java, the request carries
            // src/New.java.
            relURI = root.relativize(root.resolve(file.toURI()));
            packetFactory.addToQueue(RequestType.NEW_FILE,relURI.toString(),PacketFactory.NORMAL_PRIORITY);
        }
    }

    public void newDir(TreePath[] paths) {
        String ret = JOptionPane.showInputDialog(null,
                                                 "Enter name of directory to create.",
                                                 "Create Directory",
                                                 JOptionPane.QUESTION_MESSAGE);
        // Follows the same parent rules as newFile, so a directory created with a file selected
        // appears beside that file.
        if (ret != null && !ret.equals("")) { // make sure directory name is a valid string
            ProColFile folder; String parent;
            URI relURI;
            URI root = project.getProjectFilesURI();
            DefaultMutableTreeNode node;
            if (paths != null) {
                node = (DefaultMutableTreeNode) paths[0].getLastPathComponent();
            } else { // nothing selected - use the root node
                node = project.getProjectFilesRootNode();
            }

            folder = (ProColFile) node.getUserObject();
            
            if (folder.isDirectory()) {
                parent = folder.getPath();
            } else {
                parent = folder.getParent();
            }
            String pathName=parent + File.separator + ret;
            folder = new ProColFile(pathName);

            relURI = root.relativize(root.resolve(folder.toURI()));
            packetFactory.addToQueue(RequestType.NEW_DIRECTORY,relURI.toString(),PacketFactory.NORMAL_PRIORITY);
        }
    }


    /**
     * The project is dropped locally right after queueing, without waiting for the server's reply.
     */
    public void closeProject() {
        packetFactory.addToQueue(RequestType.CLOSE_PROJECT,PacketFactory.NORMAL_PRIORITY);
        project = null;
    }

    /**
     * Any open project is closed first, so at most one project is held at a time. The local copy
     * lives in projectDir/projectName, and the progress bar stays up until the server's LOAD_TREE
     * reaches addTree.
     */
    public void joinProject(String projectName) {
        if (project != null) {
            closeProject();
        }

        File proj = new File(projectDir.getPath() + FILE_SEPARATOR + projectName);
        project = new ProColClientProject(proj.toURI(),projectName);
        forceNotify("PROJECT");

        ProColClientDockable.proColPanel.startProgress("Opening Project");
        packetFactory.addToQueue(RequestType.OPEN_PROJECT,projectName,PacketFactory.NORMAL_PRIORITY);
    }

    public void addPrivateMessage(String username, String subject, String message) {
        // Payload format is recipient, sender, subject and body, one per line. The body comes
        // last, so it may contain newlines. Requires setUser to have been called.
        packetFactory.addToQueue(RequestType.PRIVATE_MESSAGE_ADD, username+"\n"+user.getName()+"\n"+subject+"\n"+message, PacketFactory.NORMAL_PRIORITY);
    }
    
    public void disconnect() {
        if (project != null) {
            // The local project is closed before the request is sent.
            project.close();
        }
        // the server's end of the connection is expected now, not unexpected
        isRunning = false;
        // Exit Message
        packetFactory.addToQueue(RequestType.DISCONNECT,PacketFactory.MAX_PRIORITY);
    }

    public void killServerRemotely() {
        isRunning = false; // the server ends the connection as it stops
        packetFactory.addToQueue(RequestType.KILL_SERVER,PacketFactory.MAX_PRIORITY);
    }

    /**
     * A null selectedFile means the project root: its children are requested and the root itself
     * never is. A node with children is expanded recursively, each child's destination being the
     * parent's destination plus the child's name. A leaf is registered with readyForDownload
     * before it is requested. A directory node with no children counts as a leaf.
     */
    public void sendFileRequest(URI selectedFile, URI destination, int requestType) {
        System.out.println("SENDING FILE REQUEST FOR " + selectedFile + " TO " + destination);
        DefaultMutableTreeNode treeNode; //represents our tree node
        ProColFile proColFile; //represents the file

        if(selectedFile==null){ //getting the root node
            treeNode=project.getProjectFilesRootNode();
            proColFile=null; //this flag lets us know we don't want the ROOT
        }else{ //a specific path was selected
            treeNode = project.getNodeForFile(selectedFile);
            proColFile = (ProColFile) treeNode.getUserObject();
        }

        if(!treeNode.isLeaf()){ //it's a dir. iterate and do each
            Enumeration e=treeNode.children();
            while(e.hasMoreElements()){
                ProColFile myFile = (ProColFile) (((DefaultMutableTreeNode)e.nextElement()).getUserObject());
                URI myDestination=(new File(destination.getPath()+File.separator+myFile.getName())).toURI();
                sendFileRequest(project.getProjectFilesURI().relativize(myFile.toURI()), myDestination, requestType);
            }
            return;
        }else{
            if (proColFile != null) { // request complete file path instead of the files inside
                // If the destination is an existing local directory, the file name is appended;
                // for example, /tmp/out plus A.java gives /tmp/out/A.java.
                if ((new File(destination)).isDirectory()) {
                    destination = (new File(destination.getPath()+File.separator+proColFile.getName())).toURI();
                }
                project.readyForDownload(selectedFile,destination);
                packetFactory.addToQueue(requestType, selectedFile,PacketFactory.NORMAL_PRIORITY);
            }
        }
    }

    /**
     * Called by the incoming handler on USER_LIST; observers receive "USERLIST".
     */
    public void setUserList(Vector uList) {
        userList = uList;
        forceNotify("USERLIST");
    }

    /**
     * Called by the incoming handler on LOAD_TREE; requires the project created by joinProject. It
     * ends the "Opening Project" progress and notifies "CONNECTION" observers.
     */
    public void addTree(byte[] data) {
        project.addTree(data);
        ProColClientDockable.proColPanel.stopProgress();
        forceNotify("CONNECTION");
    }

    public ProColClientProject getProject(){
        return(project);
    }
    
    /**
     * Becomes false as soon as disconnect or killServerRemotely is called, before the socket
     * actually closes.
     */
    public boolean isConnected(){
        return(isRunning);
    }

    public boolean isAuthenticated(){
        if(user==null){
            return(false);
        }
        return(user.isAuthenticated());
    }

    public String getServer(){
        return(host);
    }

    public int getPort(){
        return(port);
    }

    public ProColClientUser getUser(){
        return(user);
    }

    public Vector getUserList(){
        return(userList);
    }

    public SSLSocket getServerSocket() {
        return(server);
    }
    
    public PacketFactory getPacketFactory() {
        return(packetFactory);
    }

    public MessageFactory getMessageFactory() {
        return(messageFactory);
    }
    public IncomingMessageHandler getIMH() {
        return(imh);
    }
    
    public OutgoingMessageHandler getOMH() {
        return(omh);
    }

    /**
     * Null until downloadSnapshot has chosen a directory.
     */
    public URI getSnapshotURI() {
        return(snapshotURI);
    }

    public void setUser(ProColClientUser pu) {
        user = pu;
    }

    public String getProperty(String key){
        return(jEdit.getProperty(key));
    }

    /**
     * Returns defValue when jEdit has no such property.
     */
    public String getProperty(String key,String defValue){
        return(jEdit.getProperty(key,defValue));
    }

    /**read array of filePaths from calling method. upload files to server */
    private void upload(String[] filePaths){ 
        if (filePaths == null) { // dialog cancelled
            return;
        }
        for (int i = 0;i<filePaths.length;++i) {
            ProColFile file = new ProColFile(filePaths[i]);
            // Each chosen item's parent is used as its base, so a chosen folder keeps its own
            // name. For example, /home/u/docs gives docs/a.txt for a file inside it.
            upload(file, file.getParentFile().toURI());
        }
    }

    /** queue a file, or each file of a folder, with its path relative to base */
    private void upload(ProColFile fileIn, URI base) {
        if(fileIn==null) {
            System.err.println("ERROR! fileIn is null in ProColClient.upload(ProColFile)");
            return;
        }
        // Every nested file shares the original base, so deeper files keep their full path under
        // it, such as docs/sub/b.txt.
        if(fileIn.isDirectory()) {
            ProColFile[] subFiles = fileIn.listProColFiles();
            for(int i=0;i<subFiles.length;++i) {
                // recurse into every entry of the directory
                upload(subFiles[i], base);
            }
        } else if (fileIn.isFile()) { 
            // queue upload for each file
            jEdit.getActiveView().getDockableWindowManager().showDockableWindow("procol.client.dockable.upload");
            // The upload panel is shown first, so it exists when the file is added. Paths that are
            // neither files nor directories are skipped.
            URI relPath = base.relativize(fileIn.toURI());
            ((UploadPanel) jEdit.getActiveView().getDockableWindowManager().getDockableWindow("procol.client.dockable.upload")).addFile(fileIn, relPath);
        }
    }
}
