package com.zenvitia.procol.server.net;

import com.zenvitia.procol.common.model.ProColFile;
import com.zenvitia.procol.common.model.ProColUser;
import com.zenvitia.procol.common.net.MessageFactory;
import com.zenvitia.procol.common.net.OutgoingMessageHandler;
import com.zenvitia.procol.common.net.PacketFactory;
import com.zenvitia.procol.common.net.ProColIncomingMessage;
import com.zenvitia.procol.common.net.ProColPacket;
import com.zenvitia.procol.common.net.RequestType;
import com.zenvitia.procol.common.net.SSLCommon;
import com.zenvitia.procol.common.util.ProColUtils;
import com.zenvitia.procol.server.RunProColServer;
import com.zenvitia.procol.server.model.ProColServerProject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;
import javax.swing.tree.DefaultMutableTreeNode;

public class ServerConnection extends Thread implements Observer
{
	private SSLSocket client;						//Client's socket
	private IncomingMessageHandler imh;				//Message handler for incoming messages
	private OutgoingMessageHandler omh;				//Message handler for outgoing messages
	private DataInputStream in;						//Input stream
	
	/**
	 * This is the one outgoing queue for this client. Other connections also add to it through
	 * getPacketFactory().
	 */
	private PacketFactory packetFactory = new PacketFactory();//The factory that assemples the packets we pass out
	private MessageFactory messageFactory = new MessageFactory();// The factory that assembles messages from the packets read in
	private ProColUser user;	//User on this connection
	private ProColServerProject project;	//ServerProject we're Connected to

	private boolean isRunning = false;
	
	private int clientMajorVersion;
	private int clientMinorVersion;
	private int serverMajorVersion;
	private int serverMinorVersion = 0;
	
	/**
	 * ServerConnection Constructor.
	 * @param sslsock The SSLSocket that facilitates this connection.
	 */
	public ServerConnection(SSLSocket sslsock)
	{
	 	if(sslsock == null)
	 	{
	 		ProColServer.printErr("NULL SSLSocket in ServerConnection constructor");
	 	}
	 	else
	 	{
			// Both handler threads are started before this one. start() comes last, after client
			// is set, because run() reads from it. On a null socket nothing is started and every
			// field stays null.
			this.client = sslsock;
			// The cipher suites are set before any read or write, because an SSLSocket runs its
			// handshake on the first I/O if none was started.
			SSLCommon.enableAnonymousCipherSuites(client);
			imh = new IncomingMessageHandler(this);
			imh.start();
			// The outgoing handler is given this connection's packetFactory. Everything queued
			// with addToQueue goes out through it.
			omh = new OutgoingMessageHandler(client, packetFactory);
			omh.start();
			start();
	  }
	} 

	/**
	 * The thread's run method. Starts up and waits for input from the client.
	 */
	public void run()
	{
		try
		{
			in = new DataInputStream(client.getInputStream());	
		}   catch (IOException e)
			{
				//If we can't get the InputStream, let us know.
				ProColServer.printErr("getInputStream failed");
				// Returning here skips close(). No GOODBYE is queued and isRunning stays false.
				return;
			}

		isRunning = true;
		while(isRunning)
		{
			receive();
		}
		close();
	}
	
	/**
	 * Reads in data from the client in the form of packets.
	 *
	 */
	public void receive()
	{
		int messageID     = 0;
		int requestCode   = 0;
		int dataRemaining = 0;
		int dataSize      = 0;

		// Each packet starts with four big-endian ints (16 bytes): message id, request code, bytes
		// remaining, and body size. readInt throws EOFException when the client closes the stream,
		// and that ends up in the catch below.
		try
		{
			//Read in the packet header
			messageID = in.readInt();
			requestCode = in.readInt();
			dataRemaining = in.readInt();
			dataSize = in.readInt();

			//Read in the specified number of bytes
			byte[] data = readPacketData(dataSize);

			//Pass the message to the MessageFactory to be converted
			messageFactory.addPacket(new ProColPacket(messageID, requestCode, dataRemaining, dataSize, data));
		}
		catch(IOException ex)
		{
			ProColServer.printErr("IOException reading from client in ServerConnection! " + ex);
			// Clearing the flag is the only way out of the loop in run(), which then calls close()
			// once.
			isRunning = false;
		}
	}

	/**
	 * Reads the packet body, growing the buffer as the bytes arrive.
	 */
	private byte[] readPacketData(int length) throws IOException
	{
		// A negative size is thrown as an IOException, so receive() stops the connection just as
		// it does for any other read failure.
		if(length < 0)
		{
			throw new IOException("Invalid packet length " + length);
		}
		// The chunk is capped at 8192 bytes, and the buffer grows only as data arrives, so a large
		// size in the header costs memory only for bytes actually received. For a length of 20000
		// the loop reads at most 8192, 8192 and then 3616 bytes. read may return fewer bytes than
		// asked for, and the loop then just goes round again. A length of 0 returns an empty array
		// without reading anything.
		byte[] chunk = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while(remaining > 0)
		{
			int count = in.read(chunk, 0, Math.min(chunk.length, remaining));
			// read returns -1 when the stream ends partway through a body; EOFException sends this
			// down the same IOException path.
			if(count < 0)
			{
				throw new EOFException();
			}
			buffer.write(chunk, 0, count);
			remaining -= count;
		}
		return buffer.toByteArray();
	}

	public void close()
	{
		ProColServer.printInfo("ServerConnection closing!");

		// GOODBYE is queued at MAX_PRIORITY so it is sent ahead of packets that are still waiting.
		try
		{
			//Send a force disconnect
			packetFactory.addToQueue(RequestType.GOODBYE, PacketFactory.MAX_PRIORITY);
			
			//Leave the project first: its user list reads this connection's user
			closeProject();
			user = null;

			// Calling omh.wait requires holding omh's monitor; without it, wait throws
			// IllegalMonitorStateException. The wait ends when something notifies on omh, or after
			// 5000 ms at most. The input stream and both handlers are closed in either case.
			synchronized(omh)
			{
				try
				{
					//Wait the wait time for the packetfactory to say bye
					//and force a disconnect on timeout
					omh.wait(5000);
					
					in.close();
					imh.close();
					omh.close();
				}
				catch(InterruptedException e)
				{
					// An interrupt during the wait skips the three closes above.
					ProColServer.printErr(e.toString());
				}
			}
		}
		catch(IOException e)
		{

		  ProColServer.printErr("Error in ServerConnection " + e);
		}
		ProColServer.printInfo("ServerConnection closed!");
	}
	
	public void closeProject()
	{
		// A second call finds project null and does nothing.
		if(project != null)
		{
			project.removeConnection(this);
			project = null;
		}
	}

	public void openProject(String projectName)
	{
		// project is assigned before addConnection, so this connection already has its project by
		// the time it is listed in it.
		project = RunProColServer.getServer().getProject(projectName);
		project.addConnection(this);
	}
	
	public int checkProtocol(ProColIncomingMessage message)
	{
		// The payload is "major.minor" text, decoded with the platform charset; any tokens after
		// the second are ignored. A missing or non-numeric part throws NoSuchElementException or
		// NumberFormatException to the caller.
		StringTokenizer tokenizer = new StringTokenizer(new String(message.data), ".");
		clientMajorVersion = Integer.parseInt(tokenizer.nextToken());
		clientMinorVersion = Integer.parseInt(tokenizer.nextToken());

		tokenizer = new StringTokenizer(RequestType.PROTOCOL_VERSION, ".");
		serverMajorVersion = Integer.parseInt(tokenizer.nextToken());
		// Only the major number decides compatibility. With server "2.1", a client sending "2.1"
		// gets PROTOCOL_OK, "2.4" gets PROTOCOL_WARN, "3.0" gets PROTOCOL_TOO_NEW and "1.9" gets
		// PROTOCOL_TOO_OLD.
		serverMinorVersion = Integer.parseInt(tokenizer.nextToken());

		//We have the same major versions
		//The minor version may mismatch
		if(clientMajorVersion == serverMajorVersion)
		{
			//We have the same minor version
			if(clientMinorVersion == serverMinorVersion)
			{
				return RequestType.PROTOCOL_OK;
			}
			return RequestType.PROTOCOL_WARN;
		}

		if(clientMajorVersion > serverMajorVersion)
		{
			return RequestType.PROTOCOL_TOO_NEW;
		}
			
		return RequestType.PROTOCOL_TOO_OLD;
	}
	
	/*******************
	** Getters/Setters
	*******************/
	public SSLSocket getClientSocket()
	{
		return client;
	}

	public ProColUser getUser()
	{
		return user;
	}

	public void setUser(ProColUser user)
	{
		this.user = user;
	}

	public ProColServerProject getProject()
	{
		return project;
	}

	/**
	 * Accessor method for the packet factory.
	 *
	 */
	public PacketFactory getPacketFactory()
	{
		return packetFactory;
	}

	/**
	 * Accessor method for the message factory.
	 *
	 */
	public MessageFactory getMessageFactory()
	{
		return messageFactory;
	}

	/**
	 * Handle updates from watched objects.
	 *
	 */
	public void update(Observable o, Object arg)
	{
		//If the object is anything other than a special value, send the file info for it
		if((arg != null) && (!(arg instanceof String) || !((String)arg).equals("CONNECTIONS")))
		{
			// This is reached for any non-null arg other than "CONNECTIONS". "FILE_LIST" resends
			// the whole tree. A ProColFile sends only its own info, at MAX_PRIORITY. Any other
			// object is ignored.
			if((arg != null) && (!(arg instanceof String) || !((String)arg).equals("FILE_LIST")))
			{
				if(arg instanceof ProColFile)
				{
					//Print that file info
					packetFactory.addToQueue(RequestType.UPDATE_FILE_INFO, ((ProColFile)arg).getFileInfo(project.getProjectFilesURI()), PacketFactory.MAX_PRIORITY);
				}
			}
			else
			{
				//Write out the project file tree again
				sendFileTree();
			}
		}
		else //Send the user list
		{
			// A null arg and "CONNECTIONS" both end here and send the user list.
			packetFactory.addToQueue(RequestType.USER_LIST, ProColUtils.vectorToString(project.getUserList()), PacketFactory.MAX_PRIORITY);
		}
	}

	public void sendFileTree()
	{
		// Only leaves are listed. A folder with children is not sent itself, but an empty folder
		// is a leaf and is sent. The walk goes leaf to leaf across the whole tree in tree order.
		DefaultMutableTreeNode node = project.getProjectFilesRootNode().getFirstLeaf();

		//Create a string buffer of the minimum size
		StringBuffer buf = new StringBuffer(project.getOptimalStringBufferSize(project.getProjectFilesRootNode()));

		//Print all child info
		while(node != null)
		{
			//Add the files and folder info to the buffer
			buf.append(((ProColFile)node.getUserObject()).getFileInfo(project.getProjectFilesURI()));
			node = node.getNextLeaf();
		}

		//Add the whole buffer to the queue
		packetFactory.addToQueue(RequestType.LOAD_TREE, buf.toString(), PacketFactory.NORMAL_PRIORITY);
	}
	
	public void sendFileHistory(URI relativeFileName)
	{
		//Pull the node from the tree
		DefaultMutableTreeNode node = project.getNodeForFile(relativeFileName);
		ProColFile file = (ProColFile)node.getUserObject();
		
		packetFactory.addToQueue(RequestType.FILE_HISTORY, file.getVersionsFile(), PacketFactory.NORMAL_PRIORITY);
	
	}
	
	/**
	 * Send the contents of the specified folder to the client
	 * 
	 * @param packetTypeOfFile the type of files to send to the client
	 * @param relativeFileName the folder to send, or null to send the whole tree
	 */
	public void sendFiles(URI relativeFileName, int packetTypeOfFile)
	{
		//If we're sending the whole tree or a folder
		try
		{
			DefaultMutableTreeNode parentNode;
			ProColFile projectFile = null;

			//Send the whole tree
			if(relativeFileName == null)
			{
				// With no path the walk starts at the root. A root with no children is a leaf
				// while projectFile is still null, so nothing is sent.
				parentNode = project.getProjectFilesRootNode();
			}
			else
			{
				//Get DMT node for URI
				parentNode = project.getNodeForFile(relativeFileName);
				// A file's own node is a leaf, so it is queued below at MIN_PRIORITY, behind
				// packets queued at higher priorities.
				projectFile = (ProColFile)parentNode.getUserObject();
			}

			//If this is a folder, iterate the folder
			if(!parentNode.isLeaf())
			{
				//Descend down the tree
				Enumeration e = parentNode.children();

				while(e.hasMoreElements())
				{
					//Get the next node
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
					// Each child is addressed again by its path relative to the project files URI,
					// and the recursive call looks its node up from that path.
					projectFile = (ProColFile)node.getUserObject();

					//Iterate through the folder. Use recursion and a relative path to call into this method
					sendFiles(project.getProjectFilesURI().relativize(projectFile.toURI()), packetTypeOfFile);
				}
			}
			else if(projectFile != null)
			{
				//Add the ProColFile object to the queue to be sent
				packetFactory.addToQueue(packetTypeOfFile, relativeFileName, projectFile, PacketFactory.MIN_PRIORITY);
			}
		}
		//This can get thrown when we try to get a file/folder that doesn't exiss
		catch(NullPointerException e)
		{
			// A lookup that finds no node ends in this catch. In a nested call only that path is
			// reported, and the parent loop moves on to the next child.
			packetFactory.addToQueue(RequestType.FILE_NOT_FOUND, relativeFileName, PacketFactory.NORMAL_PRIORITY);
		}
	}
	
	/**
	 * Send the whole tree
	 * 
	 * @param packetTypeOfFile the type of files to send to the client
	 */
	public void sendFiles(int packetTypeOfFile)
	{
		sendFiles(null, packetTypeOfFile);
	}

	public void sendSnapshot()
	{
		//Send the whole tree
		sendFiles(null, RequestType.DOWNLOAD_SNAPSHOT_FILE);
	}
	
	/**
	 * Check out the specified file or folder
	 * 
	 * @param relativeFileName the file or folder to check out
	 */
	public void checkOutFiles(URI relativeFileName)
	{
		//If we're checking out a file or a folder
		try
		{
			DefaultMutableTreeNode parentNode = project.getNodeForFile(relativeFileName);
			// A folder checks out each file below it one at a time. Each file gets its own
			// CHECK_OUT_FILE or CHECK_OUT_ALREADY_CHECKED_OUT reply, so a folder can come back
			// partly checked out. When checkOut accepts a file, the project's observers are told
			// before the file is queued. For a ServerConnection observer, update() queues
			// UPDATE_FILE_INFO at MAX_PRIORITY, ahead of the file body at MIN_PRIORITY.
			ProColFile projectFile = (ProColFile)parentNode.getUserObject();
	
			//If this is a folder, iterate the folder
			if(!parentNode.isLeaf())
			{
				//Descend down the tree
				Enumeration e = parentNode.children();
	
				while(e.hasMoreElements())
				{
					//Get the next node
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
					projectFile = (ProColFile)node.getUserObject();
	
					//Iterate through the folder. Use recursion and a relative path to call into this method
					checkOutFiles(project.getProjectFilesURI().relativize(projectFile.toURI()));
				}
			}
			else
			{
				//Attempt to check out the file
				if(projectFile.checkOut(user.getName()))
				{
					//Notify the project's observers of the change
					project.forceNotify(projectFile);

					//Send the file to the client
					packetFactory.addToQueue(RequestType.CHECK_OUT_FILE, relativeFileName, projectFile, PacketFactory.MIN_PRIORITY);
				}
				else
				{
					// checkOut refused this user, so the file is reported as already checked out
					// and is not sent.
					packetFactory.addToQueue(RequestType.CHECK_OUT_ALREADY_CHECKED_OUT, relativeFileName, PacketFactory.NORMAL_PRIORITY);
				}
			}
		}
		//This can get thrown when we try to get a file/folder that doesn't exiss
		catch(NullPointerException e)
		{
			// An unknown path ends here with CHECK_OUT_FILE_NOT_FOUND.
			packetFactory.addToQueue(RequestType.CHECK_OUT_FILE_NOT_FOUND, relativeFileName, PacketFactory.NORMAL_PRIORITY);
		}
	}

	/**
	 * Add the specified message to the private message queue for the specified user
	 * 
	 * @param from the user who sent the message
	 * @param to the user the message was sent to
	 * @param replyTo the user who is to receive any replies
	 * @param subject the subject of the message
	 * @param messageText the message text
	 * @return a return code reporting success or failure
	 */
	public int addPrivateMessage(String from, String to, String replyTo, String subject, String messageText)
	{
		// Each recipient has one properties file, named after the user, under the private messages
		// path. The file holds a chain: "current" is the newest id, each entry stores .previous,
		// and the entry before it gets .next. With current=4, the new message becomes 5 and is
		// written as 5.previous=4, 4.next=5 and current=5. The first message writes 0.next=1,
		// where 0 stands for "no message".
		Properties privateMessages = new Properties();
		//Verify the user
		if(project.getAllowedUsers().contains(to))
		{
			// Only names in the project's allowed users get a file. Any other name returns
			// PRIVATE_MESSAGE_USER_NOT_EXIST and nothing is written.
			File messageList = new File(project.getPrivateMessagesURI().getPath()+File.separator+to);

			//Open the messageList if it exists
			if(messageList.exists())
			{
				try(FileInputStream stream = new FileInputStream(messageList))
				{
					//Load up the private messages for to
					privateMessages.load(stream);
				}
				catch(IOException e)
				{
					ProColServer.printErr("IOException loading private message queue for " + to);
					return RequestType.PRIVATE_MESSAGE_ADD_FAILED;
				}
			}

			//Load the message list out...
			int currentMessageID = Integer.parseInt(privateMessages.getProperty("current", "0"));
			// A missing file or a missing "current" starts the ids at 1.
			currentMessageID++;

			//Add the message
			//The current message id
			privateMessages.setProperty("current", ""+currentMessageID);
			//For this message add the message info for the message path
			privateMessages.setProperty(currentMessageID+".sender", from);
			// The date pattern comes from the server's log time format option, with this pattern
			// as the default.
			privateMessages.setProperty(currentMessageID+".date", ""+new SimpleDateFormat(RunProColServer.getServer().getProperty("options.procol.server.logtimeformat", "MM/dd/yy HH:mm:ss")).format(new Date()));
			privateMessages.setProperty(currentMessageID+".previous", ""+(currentMessageID-1));
			//Set this message as the next one for the previous message
			privateMessages.setProperty((currentMessageID-1)+".next", ""+currentMessageID);
			privateMessages.setProperty(currentMessageID+".subject", subject);
			privateMessages.setProperty(currentMessageID+".message", messageText);
			privateMessages.setProperty(currentMessageID+".replyto", replyTo);

			//Save newMessage
			try(FileOutputStream stream = new FileOutputStream(messageList))
			{
				// store rewrites the whole file from what was loaded plus the new entries.
				privateMessages.store(stream, "Private Messages for " + to);
			}
			catch(IOException e)
			{
				ProColServer.printErr("IOException storing private message queue for " + to);
				return RequestType.PRIVATE_MESSAGE_ADD_FAILED;
			}

			//Inform the connection if it is live, that there is new mail!
			ServerConnection pm = project.getConnectionFor(to);
			// Only a recipient connected to this project right now is told. The message stays in
			// the file either way.
			if(pm != null)
			{
				pm.getPacketFactory().addToQueue(RequestType.NEW_PRIVATE_MESSAGE, PacketFactory.MAX_PRIORITY);
			}
			
			return RequestType.PRIVATE_MESSAGE_OK;
		 }
		 return RequestType.PRIVATE_MESSAGE_USER_NOT_EXIST;
	}

	/**
	 * This method sends a list of the private messages waiting for this user
	 */
	public void getPrivateMessageList()
	{
		Properties privateMessages = new Properties();
		StringBuffer messageList = new StringBuffer();
		// This reads the file of this connection's own user, so user must already be set.
		File myMessages = new File(project.getPrivateMessagesURI().getPath()+File.separator+user.getName());
		// The reply is a set of key=value lines. It starts with "current=N" and then lists the
		// newest message and goes back along .previous until it reaches id 0 or a missing link.
		// Message bodies are left out; getPrivateMessage fetches one at a time. With no file, the
		// reply is just "current=0".
		String currentIdent = "0";

		//Open the messageList if it exists
		if(myMessages.exists())
		{
			try(FileInputStream stream = new FileInputStream(myMessages))
			{
				//Load up the private messages for this user
				privateMessages.load(stream);
			}
			catch(IOException e)
			{
				ProColServer.printErr("IOException loading private message list for " + user.getName());
				return;
			}
		}
		//Start with current message id
		currentIdent = privateMessages.getProperty("current", "0");

		//Add the first line
		messageList.append("current=" + currentIdent);

		//Walk back through the messages
		while(currentIdent.equals("0") == false)
		{
			//Append the whole message, for display
			messageList.append("\n"+currentIdent+".date="+privateMessages.getProperty(currentIdent+".date"));
			messageList.append("\n"+currentIdent+".subject="+privateMessages.getProperty(currentIdent+".subject"));
			messageList.append("\n"+currentIdent+".sender="+privateMessages.getProperty(currentIdent+".sender"));
			messageList.append("\n"+currentIdent+".previous="+privateMessages.getProperty(currentIdent+".previous"));
			messageList.append("\n"+currentIdent+".replyto="+privateMessages.getProperty(currentIdent+".replyto"));

			//If there is no previous, we're done
			currentIdent = privateMessages.getProperty(currentIdent+".previous", "0");
		}
		packetFactory.addToQueue(RequestType.PRIVATE_MESSAGE_LIST, messageList.toString(), PacketFactory.MAX_PRIORITY);
	}

	/**
	 * Returns the text of the specified private message
	 *
	 */
	public String getPrivateMessage(String ident)
	{
		Properties privateMessages = new Properties();
		File myMessages = new File(project.getPrivateMessagesURI().getPath()+File.separator+user.getName());

		//Open the messageList if it exists
		if(myMessages.exists())
		{
			try(FileInputStream stream = new FileInputStream(myMessages))
			{
				//Load up the private messages for this user
				privateMessages.load(stream);
			}
			catch(IOException e)
			{
				ProColServer.printErr("IOException loading private message list for " + user.getName());
				// Failures come back as text in place of the message, not as an error code. An
				// unknown ident returns the placeholder below.
				return "(Error loading private messages!)";
			}
		}

		//return the message
		return privateMessages.getProperty(ident+".message", "(Error getting private message!)");
	}

	public int deletePrivateMessage(String ident)
	{
		Properties privateMessages = new Properties();
		File myMessages = new File(project.getPrivateMessagesURI().getPath()+File.separator+user.getName());

		//Open the messageList if it exists
		if(myMessages.exists())
		{
			try(FileInputStream stream = new FileInputStream(myMessages))
			{
				//Load up the private messages for this user
				privateMessages.load(stream);
			}
			catch(IOException e)
			{
				ProColServer.printErr("IOException loading private message list for " + user.getName());
				return RequestType.PRIVATE_MESSAGE_DELETE_FAILED;
			}
		}

		//Find the neighbours of the message ident
		String next = privateMessages.getProperty(ident+".next");
		// Deleting unlinks the entry: prev and next are joined around it, and if it was the
		// newest, current moves back to prev. In a chain 1-2-3, deleting 2 gives 1.next=3 and
		// 3.previous=1, while deleting 3 gives current=2. Ids are not reserved, so after the
		// newest is deleted the next add reuses its id. Only this user's connection is sent the
		// new list afterwards.
		String prev = privateMessages.getProperty(ident+".previous");

		//If we're deleting the last message...
		if(privateMessages.getProperty("current").equals(ident))
		{
			privateMessages.setProperty("current", prev);
		}

		if(next != null)
		{
			privateMessages.setProperty(prev+".next", next);
			privateMessages.setProperty(next+".previous", prev);
		}

		//Remove all current message idents
		privateMessages.remove(ident+".sender");
		privateMessages.remove(ident+".date");
		privateMessages.remove(ident+".previous");
		privateMessages.remove(ident+".next");
		privateMessages.remove(ident+".subject");
		privateMessages.remove(ident+".message");
		privateMessages.remove(ident+".replyto");

		//Save newMessage
		try(FileOutputStream stream = new FileOutputStream(myMessages))
		{
			privateMessages.store(stream, "Private Messages for " + user.getName());
		}
		catch(IOException e)
		{
			ProColServer.printErr("IOException storing private message queue for " + user.getName());
			return RequestType.PRIVATE_MESSAGE_DELETE_FAILED;
		}

		//Send my message list to me
		getPrivateMessageList();
		
		return RequestType.PRIVATE_MESSAGE_OK;
	}

	public int addPublicMessage(String from, String replyTo, String subject, String messageText)
	{
		Properties publicMessages = new Properties();
		// Public messages share one file for the whole project, with the same chain layout as
		// private ones.
		File messageList = new File(project.getPublicMessagesURI().getPath());

		//Open the messageList if it exists
		if(messageList.exists())
		{
			try(FileInputStream stream = new FileInputStream(messageList))
			{
				//Load up the public messages
				publicMessages.load(stream);
			}
			catch(IOException e)
			{
				ProColServer.printErr("IOException loading public message queue");
				return RequestType.PUBLIC_MESSAGE_ADD_FAILED;
			}
		}

		//Load the message list out...
		int currentMessageID = Integer.parseInt(publicMessages.getProperty("current", "0"));
		currentMessageID++;

		//Add the message
		//The current message id
		publicMessages.setProperty("current", ""+currentMessageID);
		//For this message add the message info for the message path
		publicMessages.setProperty(currentMessageID+".sender", from);
		publicMessages.setProperty(currentMessageID+".date", ""+new SimpleDateFormat(RunProColServer.getServer().getProperty("options.procol.server.logtimeformat", "MM/dd/yy HH:mm:ss")).format(new Date()));
		publicMessages.setProperty(currentMessageID+".previous", ""+(currentMessageID-1));
		//Set this message as the next one for the previous message
		publicMessages.setProperty((currentMessageID-1)+".next", ""+currentMessageID);
		publicMessages.setProperty(currentMessageID+".subject", subject);
		publicMessages.setProperty(currentMessageID+".message", messageText);
		publicMessages.setProperty(currentMessageID+".replyto", replyTo);

		//Save newMessage
		try(FileOutputStream stream = new FileOutputStream(messageList))
		{
			publicMessages.store(stream, "Public messages");
		}
		catch(IOException e)
		{
			ProColServer.printErr("IOException storing public messages");
			return RequestType.PUBLIC_MESSAGE_ADD_FAILED;
		}

		//Send the update to ALL clients
		ServerConnection connection;
		// Every listed connection, this one included, gets only a notice. A null entry is skipped.
		Enumeration e = project.getConnections().elements();
		while(e.hasMoreElements())
		{
			connection = (ServerConnection)e.nextElement();
			if(connection != null)
			{
				connection.getPacketFactory().addToQueue(RequestType.NEW_PUBLIC_MESSAGE, PacketFactory.MAX_PRIORITY);
			}
		}

		return RequestType.PUBLIC_MESSAGE_OK;
	}

	/**
	 * This method sends a list of the public messages
	 */
	public void getPublicMessageList()
	{
		Properties privateMessages = new Properties();
		StringBuffer messageList = new StringBuffer();
		File myMessages = new File(project.getPublicMessagesURI().getPath());
		String currentIdent = "0";

		//Open the messageList if it exists
		if(myMessages.exists())
		{
			try(FileInputStream stream = new FileInputStream(myMessages))
			{
				//Load up the public messages
				privateMessages.load(stream);
			}
			catch(IOException e)
			{
				ProColServer.printErr("IOException loading private message list for " + user.getName());
				return;
			}
		}
		//Start with current message id
		currentIdent = privateMessages.getProperty("current", "0");

		//Add the first line
		messageList.append("current=" + currentIdent);

		//Walk back through the messages
		while(currentIdent.equals("0") == false)
		{
			//Append the whole message, for display
			messageList.append("\n"+currentIdent+".date="+privateMessages.getProperty(currentIdent+".date"));
			messageList.append("\n"+currentIdent+".subject="+privateMessages.getProperty(currentIdent+".subject"));
			messageList.append("\n"+currentIdent+".sender="+privateMessages.getProperty(currentIdent+".sender"));
			messageList.append("\n"+currentIdent+".previous="+privateMessages.getProperty(currentIdent+".previous"));
			messageList.append("\n"+currentIdent+".replyto="+privateMessages.getProperty(currentIdent+".replyto"));

			//If there is no previous, we're done
			currentIdent = privateMessages.getProperty(currentIdent+".previous", "0");
		}
		packetFactory.addToQueue(RequestType.PUBLIC_MESSAGE_LIST, messageList.toString(), PacketFactory.MAX_PRIORITY);
	}

	/**
	 * Returns the text of the specified public message
	 *
	 */
	public String getPublicMessage(String ident)
	{
		Properties privateMessages = new Properties();
		File myMessages = new File(project.getPublicMessagesURI().getPath());

		//Open the messageList if it exists
		if(myMessages.exists())
		{
			try(FileInputStream stream = new FileInputStream(myMessages))
			{
				//Load up the public messages
				privateMessages.load(stream);
			}
			catch(IOException e)
			{
				ProColServer.printErr("IOException loading private message list for " + user.getName());
				return "(Error loading private messages!)";
			}
		}

		//return the message
		return privateMessages.getProperty(ident+".message", "(Error getting private message!)");
	}

	public int deletePublicMessage(String ident)
	{
		Properties privateMessages = new Properties();
		File myMessages = new File(project.getPublicMessagesURI().getPath());

		//Open the messageList if it exists
		if(myMessages.exists())
		{
			try(FileInputStream stream = new FileInputStream(myMessages))
			{
				//Load up the public messages
				privateMessages.load(stream);
			}
			catch(IOException e)
			{
				ProColServer.printErr("IOException loading public message list");
				return RequestType.PUBLIC_MESSAGE_DELETE_FAILED;
			}
		}

		//Find the neighbours of the message ident
		String next = privateMessages.getProperty(ident+".next");
		String prev = privateMessages.getProperty(ident+".previous");

		//If we're deleting the last message...
		if(privateMessages.getProperty("current").equals(ident))
		{
			privateMessages.setProperty("current", prev);
		}

		if(next != null)
		{
			privateMessages.setProperty(prev+".next", next);
			privateMessages.setProperty(next+".previous", prev);
		}

		//Remove all current message idents
		privateMessages.remove(ident+".sender");
		privateMessages.remove(ident+".date");
		privateMessages.remove(ident+".previous");
		privateMessages.remove(ident+".next");
		privateMessages.remove(ident+".subject");
		privateMessages.remove(ident+".message");
		privateMessages.remove(ident+".replyto");

		//Save newMessage
		try(FileOutputStream stream = new FileOutputStream(myMessages))
		{
			privateMessages.store(stream, "Public Messages");
		}
		catch(IOException e)
		{
			ProColServer.printErr("IOException storing public list");
			return RequestType.PUBLIC_MESSAGE_DELETE_FAILED;
		}

		//Send the update to ALL clients
		ServerConnection connection;
		Enumeration e = project.getConnections().elements();
		while(e.hasMoreElements())
		{
			connection = (ServerConnection)e.nextElement();
			if(connection != null)
			{
				// Unlike adding, a delete pushes the full refreshed list to every connection.
				connection.getPublicMessageList();
			}
		}

		return RequestType.PUBLIC_MESSAGE_OK;
	}

	public int addTodoItem(String from, String subject, String priority, String assignedTo, String dueDate, String status, String description)
	{
		Properties todoItems = new Properties();
		File todoItemsFile = new File(project.getTodoListURI().getPath());

		//Open the todoItemsFile if it exists
		if(todoItemsFile.exists())
		{
			try(FileInputStream stream = new FileInputStream(todoItemsFile))
			{
				//Load up the todoItems
				todoItems.load(stream);
			}
			catch(IOException e)
			{
				ProColServer.printErr("IOException loading todo list");
				return RequestType.TODO_ITEM_ADD_FAILED;
			}
		}

		//Load the todoItemsFile out...
		int currentTodoItemID = Integer.parseInt(todoItems.getProperty("current", "0"));
		currentTodoItemID++;

		//Add the todoItemsFile
		//The current todoItems id
		todoItems.setProperty("current", ""+currentTodoItemID);
		//For this todoItems add the todoItems info for the todoItems path
		todoItems.setProperty(currentTodoItemID+".sender", from);

		todoItems.setProperty(currentTodoItemID+".duedate", "" + dueDate);

		//Link this item back to the previous one
		todoItems.setProperty(currentTodoItemID+".previous", ""+(currentTodoItemID-1));

		//Set this item as the next one for the previous item
		todoItems.setProperty((currentTodoItemID-1)+".next", ""+currentTodoItemID);

		todoItems.setProperty(currentTodoItemID+".subject", subject);

		todoItems.setProperty(currentTodoItemID+".priority", priority);
		todoItems.setProperty(currentTodoItemID+".assigned", assignedTo);
		todoItems.setProperty(currentTodoItemID+".complete", status);
		todoItems.setProperty(currentTodoItemID+".description", description);

		//Save newTodoItem
		try(FileOutputStream stream = new FileOutputStream(todoItemsFile))
		{
			todoItems.store(stream, "Todo list");
		}
		catch(IOException e)
		{
			ProColServer.printErr("IOException storing todo list");
			return RequestType.TODO_ITEM_ADD_FAILED;
		}

		//Send the update to ALL clients
		ServerConnection connection;
		Enumeration e = project.getConnections().elements();
		while(e.hasMoreElements())
		{
			connection = (ServerConnection)e.nextElement();
			if(connection != null)
			{
				connection.getPacketFactory().addToQueue(RequestType.NEW_TODO_ITEM, PacketFactory.MAX_PRIORITY);
			}
		}

		return RequestType.TODO_ITEM_OK;
	}

	public int updateTodoItem(String from, String ident, String subject, String priority, String assignedTo, String dueDate, String status, String description)
	{
		Properties todoItems = new Properties();
		File todoItemsFile = new File(project.getTodoListURI().getPath());

		//Open the todoItemsFile if it exists
		if(todoItemsFile.exists())
		{
			try(FileInputStream stream = new FileInputStream(todoItemsFile))
			{
				//Load up the todoItems
				todoItems.load(stream);
			}
			catch(IOException e)
			{
				ProColServer.printErr("IOException loading todo list");
				return RequestType.TODO_ITEM_UPDATE_FAILED;
			}
		}

		//Overwrite the item's fields
		todoItems.setProperty(ident+".sender", from);
		todoItems.setProperty(ident+".duedate", dueDate);
		todoItems.setProperty(ident+".subject", subject);
		todoItems.setProperty(ident+".priority", priority);
		todoItems.setProperty(ident+".assigned", assignedTo);
		todoItems.setProperty(ident+".complete", status);
		todoItems.setProperty(ident+".description", description);

		//Save newTodoItem
		try(FileOutputStream stream = new FileOutputStream(todoItemsFile))
		{
			todoItems.store(stream, "Todo list");
		}
		catch(IOException e)
		{
			ProColServer.printErr("IOException storing todo list");
			return RequestType.TODO_ITEM_UPDATE_FAILED;
		}

		//Send the update to ALL clients
		ServerConnection connection;
		Enumeration e = project.getConnections().elements();
		while(e.hasMoreElements())
		{
			connection = (ServerConnection)e.nextElement();
			if(connection != null)
			{
				// Add and update both send NEW_TODO_ITEM.
				connection.getPacketFactory().addToQueue(RequestType.NEW_TODO_ITEM, PacketFactory.MAX_PRIORITY);
			}
		}

		return RequestType.TODO_ITEM_OK;
	}

	/**
	 * This method sends a list of the todoItems
	 */
	public void getTodoItemList()
	{
		Properties todoItems = new Properties();
		StringBuffer todoList = new StringBuffer();
		File todoItemsFile = new File(project.getTodoListURI().getPath());
		// The list carries every field except description, newest first, in the same key=value
		// layout as the message lists.
		String current = "0";

		//Open the todoItemsFile if it exists
		if(todoItemsFile.exists())
		{
			try(FileInputStream stream = new FileInputStream(todoItemsFile))
			{
				//Load up the todoItems
				todoItems.load(stream);
			}
			catch(IOException e)
			{
				ProColServer.printErr("IOException loading todo item list");
				return;
			}
		}
		//Start with current todoItems id
		current = todoItems.getProperty("current", "0");

		//Add the first line
		todoList.append("current=" + current);

		//Walk back through the todoItems
		//Get them all
		while(current.equals("0") == false)
		{
			//Append the whole todoItems, for display
			todoList.append("\n"+current+".duedate="+todoItems.getProperty(current+".duedate"));
			todoList.append("\n"+current+".subject="+todoItems.getProperty(current+".subject"));
			todoList.append("\n"+current+".sender="+todoItems.getProperty(current+".sender"));
			todoList.append("\n"+current+".assigned="+todoItems.getProperty(current+".assigned"));
			todoList.append("\n"+current+".previous="+todoItems.getProperty(current+".previous"));
			todoList.append("\n"+current+".priority="+todoItems.getProperty(current+".priority"));
			todoList.append("\n"+current+".complete="+todoItems.getProperty(current+".complete"));

			//If there is no previous, we're done
			current = todoItems.getProperty(current+".previous", "0");
		}
		packetFactory.addToQueue(RequestType.TODO_ITEM_LIST, todoList.toString(), PacketFactory.MAX_PRIORITY);
	}

	/**
	 * Returns the description of the specified todo item
	 *
	 */
	public String getTodoItem(String ident)
	{
		Properties todoItems = new Properties();
		File todoItemsFile = new File(project.getTodoListURI().getPath());

		//Open the todoItemsFile if it exists
		if(todoItemsFile.exists())
		{
			try(FileInputStream stream = new FileInputStream(todoItemsFile))
			{
				//Load up the todoItems
				todoItems.load(stream);
			}
			catch(IOException e)
			{
				ProColServer.printErr("IOException loading private message list for " + user.getName());
				return "(Error loading private messages!)";
			}
		}

		//return the todoItems
		return todoItems.getProperty(ident+".description", "(Error getting todo item description!)");
	}

	public int deleteTodoItem(String ident)
	{
		Properties todoItems = new Properties();
		File todoItemsFile = new File(project.getTodoListURI().getPath());

		//Open the todoItemsFile if it exists
		if(todoItemsFile.exists())
		{
			try(FileInputStream stream = new FileInputStream(todoItemsFile))
			{
				//Load up the todoItems
				todoItems.load(stream);
			}
			catch(IOException e)
			{
				ProColServer.printErr("IOException loading private message list for " + user.getName());
				return RequestType.TODO_ITEM_DELETE_FAILED;
			}
		}

		//Find the neighbours of the todoItem ident
		String next = todoItems.getProperty(ident+".next");
		// Items are unlinked the same way as messages. Only this connection is sent the new list.
		String prev = todoItems.getProperty(ident+".previous");

		//If we're deleting the last todoItem...
		if(todoItems.getProperty("current").equals(ident))
		{
			todoItems.setProperty("current", prev);
		}

		if(next != null)
		{
			todoItems.setProperty(prev+".next", next);
			todoItems.setProperty(next+".previous", prev);
		}

		//Remove all current todoItems idents
		todoItems.remove(ident+".sender");
		todoItems.remove(ident+".duedate");
		todoItems.remove(ident+".previous");
		todoItems.remove(ident+".next");
		todoItems.remove(ident+".subject");
		todoItems.remove(ident+".priority");
		todoItems.remove(ident+".assigned");
		todoItems.remove(ident+".complete");
		todoItems.remove(ident+".description");

		//Save newTodoItem
		try(FileOutputStream stream = new FileOutputStream(todoItemsFile))
		{
			todoItems.store(stream, "Private Messages for " + user.getName());
		}
		catch(IOException e)
		{
			ProColServer.printErr("IOException storing private message queue for " + user.getName());
			return RequestType.TODO_ITEM_DELETE_FAILED;
		}

		//Send the todo list to this client
		getTodoItemList();
		
		return RequestType.TODO_ITEM_OK;
	}
	
	public int addBugItem(String from, String subject, String priority, String assignedTo, String dueDate, String status, String description)
	{
		Properties bugItems = new Properties();
		File bugItemsFile = new File(project.getBugListURI().getPath());

		//Open the bugItemsFile if it exists
		if(bugItemsFile.exists())
		{
			try(FileInputStream stream = new FileInputStream(bugItemsFile))
			{
				//Load up the bugItems
				bugItems.load(stream);
			}
			catch(IOException e)
			{
				ProColServer.printErr("IOException loading public message queue");
				return RequestType.BUG_ITEM_ADD_FAILED;
			}
		}

		//Load the bugItemsFile out...
		int currentBugItemID = Integer.parseInt(bugItems.getProperty("current", "0"));
		currentBugItemID++;

		//Add the bug item
		//The current bugItems id
		bugItems.setProperty("current", ""+currentBugItemID);
		//For this bugItems add the bugItems info for the bugItems path
		bugItems.setProperty(currentBugItemID+".sender", from);

		bugItems.setProperty(currentBugItemID+".duedate", "" + dueDate);

		//Link this item back to the previous one
		bugItems.setProperty(currentBugItemID+".previous", ""+(currentBugItemID-1));

		//Set this item as the next one for the previous item
		bugItems.setProperty((currentBugItemID-1)+".next", ""+currentBugItemID);

		bugItems.setProperty(currentBugItemID+".subject", subject);

		bugItems.setProperty(currentBugItemID+".priority", priority);
		bugItems.setProperty(currentBugItemID+".assigned", assignedTo);
		bugItems.setProperty(currentBugItemID+".complete", status);
		bugItems.setProperty(currentBugItemID+".description", description);

		//Save newBugItem
		try(FileOutputStream stream = new FileOutputStream(bugItemsFile))
		{
			bugItems.store(stream, "Public messages");
		}
		catch(IOException e)
		{
			ProColServer.printErr("IOException storing public messages");
			return RequestType.BUG_ITEM_ADD_FAILED;
		}

		//Send the update to ALL clients
		ServerConnection connection;
		Enumeration e = project.getConnections().elements();
		while(e.hasMoreElements())
		{
			connection = (ServerConnection)e.nextElement();
			if(connection != null)
			{
				connection.getPacketFactory().addToQueue(RequestType.NEW_BUG_ITEM, PacketFactory.MAX_PRIORITY);
			}
		}
		return RequestType.BUG_ITEM_OK;
	}

	public int updateBugItem(String from, String ident, String subject, String priority, String assignedTo, String dueDate, String status, String description)
	{
		Properties bugItems = new Properties();
		File bugItemsFile = new File(project.getBugListURI().getPath());

		//Open the bugItemsFile if it exists
		if(bugItemsFile.exists())
		{
			try(FileInputStream stream = new FileInputStream(bugItemsFile))
			{
				//Load up the bugItems
				bugItems.load(stream);
			}
			catch(IOException e)
			{
				ProColServer.printErr("IOException loading bug list");
				return RequestType.BUG_ITEM_UPDATE_FAILED;
			}
		}

		//Overwrite the item's fields
		bugItems.setProperty(ident+".sender", from);
		bugItems.setProperty(ident+".duedate", dueDate);
		bugItems.setProperty(ident+".subject", subject);
		bugItems.setProperty(ident+".priority", priority);
		bugItems.setProperty(ident+".assigned", assignedTo);
		bugItems.setProperty(ident+".complete", status);
		bugItems.setProperty(ident+".description", description);

		//Save newBugItem
		try(FileOutputStream stream = new FileOutputStream(bugItemsFile))
		{
			bugItems.store(stream, "Bug list");
		}
		catch(IOException e)
		{
			ProColServer.printErr("IOException storing bug list");
			return RequestType.BUG_ITEM_UPDATE_FAILED;
		}

		//Send the update to ALL clients
		ServerConnection connection;
		Enumeration e = project.getConnections().elements();
		while(e.hasMoreElements())
		{
			connection = (ServerConnection)e.nextElement();
			if(connection != null)
			{
				connection.getPacketFactory().addToQueue(RequestType.NEW_BUG_ITEM, PacketFactory.MAX_PRIORITY);
			}
		}

		return RequestType.BUG_ITEM_OK;
	}

	/**
	 * This method sends a list of the bugItems
	 */
	public void getBugItemList()
	{
		Properties bugItems = new Properties();
		StringBuffer bugList = new StringBuffer();
		File bugItemsFile = new File(project.getBugListURI().getPath());
		String current = "0";

		//Open the bugItemsFile if it exists
		if(bugItemsFile.exists())
		{
			try(FileInputStream stream = new FileInputStream(bugItemsFile))
			{
				//Load up the bugItems
				bugItems.load(stream);
			}
			catch(IOException e)
			{
				ProColServer.printErr("IOException loading bug item list");
				return;
			}
		}
		//Start with current bugItems id
		current = bugItems.getProperty("current", "0");

		//Add the first line
		bugList.append("current=" + current);

		//Walk back through the bugItems
		//Get them all
		while(current.equals("0") == false)
		{
			//Append the whole bugItems, for display
			bugList.append("\n"+current+".duedate="+bugItems.getProperty(current+".duedate"));
			bugList.append("\n"+current+".subject="+bugItems.getProperty(current+".subject"));
			bugList.append("\n"+current+".sender="+bugItems.getProperty(current+".sender"));
			bugList.append("\n"+current+".assigned="+bugItems.getProperty(current+".assigned"));
			bugList.append("\n"+current+".previous="+bugItems.getProperty(current+".previous"));
			bugList.append("\n"+current+".priority="+bugItems.getProperty(current+".priority"));
			bugList.append("\n"+current+".complete="+bugItems.getProperty(current+".complete"));

			//If there is no previous, we're done
			current = bugItems.getProperty(current+".previous", "0");
		}
		packetFactory.addToQueue(RequestType.BUG_ITEM_LIST, bugList.toString(), PacketFactory.MAX_PRIORITY);
	}

	/**
	 * Returns the description of the specified bug item
	 *
	 */
	public String getBugItem(String ident)
	{
		Properties bugItems = new Properties();
		File bugItemsFile = new File(project.getBugListURI().getPath());

		//Open the bugItemsFile if it exists
		if(bugItemsFile.exists())
		{
			try(FileInputStream stream = new FileInputStream(bugItemsFile))
			{
				//Load up the bugItems
				bugItems.load(stream);
			}
			catch(IOException e)
			{
				ProColServer.printErr("IOException loading private message list for " + user.getName());
				return "(Error loading private messages!)";
			}
		}

		//return the bugItems
		return bugItems.getProperty(ident+".description", "(Error getting todo item description!)");
	}

	public int deleteBugItem(String ident)
	{
		Properties bugItems = new Properties();
		File bugItemsFile = new File(project.getBugListURI().getPath());

		//Open the bugItemsFile if it exists
		if(bugItemsFile.exists())
		{
			try(FileInputStream stream = new FileInputStream(bugItemsFile))
			{
				//Load up the bugItems
				bugItems.load(stream);
			}
			catch(IOException e)
			{
				ProColServer.printErr("IOException loading public message list");
				return RequestType.BUG_ITEM_DELETE_FAILED;
			}
		}

		//Find the neighbours of the bugItem ident
		String next = bugItems.getProperty(ident+".next");
		String prev = bugItems.getProperty(ident+".previous");

		//If we're deleting the last bugItem...
		if(bugItems.getProperty("current").equals(ident))
		{
			bugItems.setProperty("current", prev);
		}

		if(next != null)
		{
			bugItems.setProperty(prev+".next", next);
			bugItems.setProperty(next+".previous", prev);
		}

		//Remove all current bugItems idents
		bugItems.remove(ident+".sender");
		bugItems.remove(ident+".duedate");
		bugItems.remove(ident+".previous");
		bugItems.remove(ident+".next");
		bugItems.remove(ident+".subject");
		bugItems.remove(ident+".priority");
		bugItems.remove(ident+".assigned");
		bugItems.remove(ident+".complete");
		bugItems.remove(ident+".description");

		//Save newBugItem
		try(FileOutputStream stream = new FileOutputStream(bugItemsFile))
		{
			bugItems.store(stream, "Public Messages");
		}
		catch(IOException e)
		{
			ProColServer.printErr("IOException storing public list");
			return RequestType.BUG_ITEM_DELETE_FAILED;
		}

		//Send the update to ALL clients
		ServerConnection connection;
		Enumeration e = project.getConnections().elements();
		while(e.hasMoreElements())
		{
			connection = (ServerConnection)e.nextElement();
			if(connection != null)
			{
				// Deleting a bug pushes the full list to every connection, not just this one.
				connection.getBugItemList();
			}
		}
		
		return RequestType.BUG_ITEM_OK;
	}
}
