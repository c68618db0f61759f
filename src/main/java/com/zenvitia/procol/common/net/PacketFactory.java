package com.zenvitia.procol.common.net;

import com.zenvitia.procol.common.util.ProColUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.LinkedList;

//ToDO: add factory to send ACKNOWLEDGE and more to implement a proper sliding window
//ToDO: add checksums to packet so packets can be tested as they come in
/**
 * A factory to turn ProColOutgoingMessages into ProColPackets, and send them.
 */
public class PacketFactory {
	/** A queue of ProColOutgoingMessages waiting to be broken up into 
	 * TCP-sized Packets. */
    private LinkedList[] messageQueue
    	=new LinkedList[PacketFactory.MAX_PRIORITY+1];
    
    /** The maximum length of a Packet (number of bytes). */
    private static final int MAX_PACKET_SIZE=2048;
    /** The length of the Packet Header (number of bytes). */
    private static final int HEADER_SIZE=4*4;
    /** The maximum length of the Packet Data (number of bytes). */
    private static final int MAX_DATA_SIZE=MAX_PACKET_SIZE-HEADER_SIZE;
    /** The current message from the ProColOutgoingMessages waiting sending. */
    private ProColOutgoingMessage message;
    /** Number of bytes returned by the last read from the stream. */
    private int read=0;
    /** ID of the current message, messages are split into 1 or more packets 
     * sequentially numbered at each end. */ 
    private int messageID;
    /** Flag indicator a message has been started and has data left 
     * to be turned into Packets. */
    private boolean messageInProgress=false;
    /** Input stream used to read data to be sent as part of the message. */
    private DataInputStream dataStream;
    /** Number of bytes left in the message before complete. */
    private int dataRemaining;
    /** Number of bytes being sent in the current packet. */
    private int dataSize;
    
    /**
     * Maximum priority level
     */
    public static final int MAX_PRIORITY=2;
    
    /**
     * Normal priority level
     */
    public static final int NORMAL_PRIORITY=1;
    
    /**
     * Minimum priority level
     */
    public static final int MIN_PRIORITY=0;
    
    /**
     * Constructor for the PacketFactory, makes sure the messageQueue 
     * is initialized.
     */
    public PacketFactory(){
    	// There is one FIFO list per priority from 0 to 2. A priority outside that range makes
    	// addToQueue throw ArrayIndexOutOfBoundsException.
    	for(int i=PacketFactory.MIN_PRIORITY; 
    	i<=PacketFactory.MAX_PRIORITY; 
    	++i){
    		this.messageQueue[i]=new LinkedList();
    	}
    }
     
    /**
     *Add a message with empty data to the outgoing message queue.
     * 
     * 
     * @param msgType Type of message to be sent, typically a RequestCode
     * @param priority Priority level of message 
     */
    public void addToQueue(int msgType, int priority){
    	synchronized(this){
	        // The ID is taken under the lock, so each queued message gets its own. IDs follow
	        // enqueue order, not send order, since higher priorities jump ahead. Empty data yields
	        // one packet with dataRemaining 0 and dataSize 0.
	        this.messageQueue[priority].add(new ProColOutgoingMessage(
	        		messageID++, 
	        		msgType, 
	        		new DataInputStream(
	        				new ByteArrayInputStream("".getBytes()))));
	        // Wakes the sending thread waiting on this factory.
	        notifyAll();
    	}
    }
    
    /**
     * Add a message with a string data to the outgoing Message queue.
     * 
     * 
     * @param msgType Type of message to be sent, typically a RequestCode
     * @param userid String data
     * @param priority Priority level of message
     */
    public void addToQueue(int msgType, String userid, int priority){
    	synchronized(this){
	        // getBytes() uses the platform default charset.
	        this.messageQueue[priority].add(new ProColOutgoingMessage(
	        		messageID++, 
	        		msgType, 
	        		new DataInputStream(
	        				new ByteArrayInputStream(userid.getBytes()))));
	        notifyAll();
    	}
    }
    
    /**
     * Add a message with a URI string data to the outgoing message queue.
     * 
     * @param msgType Type of message to be sent
     * @param uri String data of URI
     * 		<ol type="1">
     * 			<li>EXAMPLE: "admin/foo"
     * 			<li>
     * 		<ol type="1">
     * @param priority Priority level of message
     */
    public void addToQueue(int msgType, URI uri, int priority){
    	// The URI is sent as its string form.
    	this.addToQueue(msgType, uri.toString(), priority);
    }
    
    /**
     * Add a message with a byte[] data to the outgoing message queue.
     * 
     * 
     * @param msgType Type of message to be sent, typically a RequestCode.
     * @param byteData byte[] data.
     * @param priority Priority level of message
     */
    public void addToQueue(int msgType, byte[] byteData, int priority){
    	synchronized(this){
	        this.messageQueue[priority].add(new ProColOutgoingMessage(
	        		messageID++, 
	        		msgType, 
	        		new DataInputStream(
	        				new ByteArrayInputStream(byteData))));
	        notifyAll();
    	}
    }
    
    /**
     * Add a message with a int data to the outgoing message queue.
     * 
     * 
     * @param msgType Type of message to be sent, typically a RequestCode.
     * @param intData int data.
     * @param priority Priority level of message
     */
    public void addToQueue(int msgType, int intData, int priority){
   		synchronized(this){
	        this.messageQueue[priority].add(new ProColOutgoingMessage(
	        		messageID++,
	        		msgType, 
	        		new DataInputStream(
	        				new ByteArrayInputStream(ProColUtils.intToByteArray(intData)))));
	        notifyAll();
	    }
    }
    
    /**
     * Add a message with a File as the data to the outgoing 
     * message queue.
     * 
     * 
     * @param msgType Type of message to be sent, typically a RequestCode
     * @param file File object to be uploaded to the server.
     * @param priority Priority level of message
     */
    public void addToQueue(int msgType, File file, int priority){
    	synchronized(this){
	        // The file is only opened when this message reaches getNext(). An unreadable file
	        // therefore shows up at that point, as FILE_IO_ERROR.
	        this.messageQueue[priority].add(new ProColOutgoingMessage(
	        		messageID++,
	        		msgType, 
	        		file));
	        notifyAll();
    	}
    }
    
    /**
     * Utility method to append a URI to a File as the data for an outgoing 
     * message in the message queue.
     * 
     * @param msgType Type of message to be sent, typically a RequestCode
     * @param uri String data of URI
     * 		<ol type="1">
     * 			<li>EXAMPLE: "admin/foo"
     * 			<li>
     * 		<ol type="1">
     * @param file File object to be uploaded to the server.
     * @param priority Priority level of message
     */
    public void addToQueue(int msgType, URI uri, File file, int priority){
    	// Same as the String and File form, with the URI's text as the leading line.
    	this.addToQueue(msgType, uri.toString(), file, priority);
    }
    
    /**
     * Utility method to append a String containing a single line of data to a 
     * File as the data for an outgoing message in the message queue.  Appends a
     * new line to parse properly on receiving end.
     * 
     * @param msgType Type of message to be sent, typically a RequestCode
     * @param data String data to be sent to the server that is not part of the 
     * File.
     * @param file File object to be uploaded to the server.
     * @param priority Priority level of message
     */
    public void addToQueue(int msgType, String data, File file, int priority){
   		synchronized(this){
   			// The newline ends the text line so the receiver can tell it apart from the file bytes
   			// that follow.
   			data+="\n";
	        this.messageQueue[priority].add(new ProColOutgoingMessage(
	        		messageID++, 
	        		msgType, 
	        		new DataInputStream(
	        				new ByteArrayInputStream(data.getBytes())), 
	        		file));
	        notifyAll();
	    }
    }
    
    /**
     * Get the next ProColPacket from the message queue.  If no message queue,
     * then return null.
     * 
     * Packets generally must be taken from a queue in a synchronized block
     * 
     * @return First ProColPacket from the queue.
     */
    public ProColPacket getNext(){
    	//If we are currently processing a message then continue, otherwise
    	//exit if the queue goes empty.
    	if(messageInProgress){
    		// Each call builds one packet in a fresh 2032-byte buffer. Only the first dataSize
    		// bytes of it are meaningful.
    		dataSize=0;
    		byte[] data=new byte[MAX_DATA_SIZE];
    		try{
    			//Keep reading until the data is all read or the
    			//packet fills up
	    	    while(true){
	    	    	// read() may return fewer bytes than asked, so the loop keeps filling until
	    	    	// the buffer is full or the stream ends.
	    	    	read=dataStream.read(data, dataSize, data.length-dataSize);
	    			if(read>0){
	    				dataSize+=read;
	    			}
	    			if(read<0 || dataSize>=MAX_DATA_SIZE){
	    				//Get the remaining bytes and exit the loop
	    				dataRemaining=dataSize+dataStream.available();
    					break;
	    			}
	    	    }
    		}catch(IOException e){
    			// The message cannot be finished: it is dropped and FILE_IO_ERROR is sent in its
    			// place, not a packet of the bytes read so far as if nothing had failed.
    			System.err.println(
    					"IOExeception reading message.dataStream in PacketFactory: "
    					+e);
    			try {
    				this.dataStream.close();
    			} catch (IOException ce) {
    				System.err.println(
    						"IOExeception closing message.dataStream in PacketFactory: "
    						+ce);
    			}
    			this.dataStream=null;
    			messageInProgress=false;
    			this.addToQueue(RequestType.FILE_IO_ERROR, 
    					PacketFactory.NORMAL_PRIORITY);
    			return null;
    		}
			// A short packet means the stream has ended. A stream exactly 2032 bytes long fills
			// the first packet, so a second packet with 0 data bytes is what closes it.
			if(dataSize<MAX_DATA_SIZE){
				try {
					this.dataStream.close();
					this.dataStream=null;
				} catch (IOException e) {
					System.err.println(
							"IOExeception closing message.dataStream in PacketFactory: "
							+e);
				}
				// Lets the next call start a new message.
				messageInProgress=false;
			}
    		
			// message keeps its value across calls while the message is in progress.
			return new ProColPacket(
					message.messageID, 
					message.requestCode, 
					dataRemaining, 
					dataSize, 
					data);
    	}else{
        	if(hasNext()){
	        	// Takes the highest priority first, FIFO within a priority. A message already in
	        	// progress is always finished before another is chosen.
	        	for(int i=PacketFactory.MAX_PRIORITY; i>=0; --i){
	        		if(!messageQueue[i].isEmpty()){
	        			message=(ProColOutgoingMessage)messageQueue[i]
	        			                     		   .removeFirst();
	        			break;
	        		}
	        	}
	        	dataStream=message.getDataInputStream();
	        	if(dataStream==null){
	        		//TODO throw new exception
	        		this.addToQueue(RequestType.FILE_IO_ERROR, 
	        				PacketFactory.NORMAL_PRIORITY);
	        		// null means no packet this round; send() ignores null.
	        		return null;
	        	}
	        	messageInProgress=true;
	        	// The recursive call emits the first packet now. It goes only one level deep,
	        	// since messageInProgress is now true.
	        	return this.getNext();
        	}else{
        		return null;
        	}
    	}
    }
    
    /**
     * Method to check if the message queue has packets waiting to be 
     * formed and sent.
     * 
     * @return true if there are packets waiting to be read.
     */
    public boolean hasNext(){
    	// A partly sent message counts as pending even when every queue is empty.
    	if(messageInProgress) return true;
    	for(int i=PacketFactory.MIN_PRIORITY; 
    	i<=PacketFactory.MAX_PRIORITY; 
    	++i){
    		if(!messageQueue[i].isEmpty()){
    			return true;
    		}
    	}
        return false;
    }
    
    /**
     * Reset the message number to 0.
     */
    public void resetMessageNum(){
    	// Only affects messages queued afterwards; messages already queued keep their IDs.
    	this.messageID=0;
    }
}
