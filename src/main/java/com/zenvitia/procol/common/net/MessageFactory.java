package com.zenvitia.procol.common.net;

import com.zenvitia.procol.common.util.EnhancedObservable;

import java.util.Hashtable;
import java.util.LinkedList;

//ToDo: handle internal errors down the line
//ToDo: place constants in their own file
//ToDo: determine proper methods to implement and hide others
//ToDo: comment and document
/**
 * Parses ProColPackets and reassembles them into ProColIncomingMessages
 */
public class MessageFactory extends EnhancedObservable {
	
	/** Max byte length of a packet. */
    private static final int MAX_PACKET_SIZE=2048;
    /** Header size of a single packet. */
    private static final int HEADER_SIZE=16;
    /** Max size of the data part of a packet. */
    private static final int MAX_DATA_SIZE=MAX_PACKET_SIZE-HEADER_SIZE;
    /** A queue of completely received, unparsed ProColIncomingMessages. */
    private LinkedList messageQueue=new LinkedList();
    /** Current partially reassembled ProColIncomingMessage. */
    private ProColIncomingMessage tempMessage;
    /** Partial messages stored until they are complete. */
    private Hashtable partialMessages=new Hashtable();
    
    /**
     * Add an incoming ProColPacket to be placed in a ProColIncomingMessage in
     * the messageQueue. 
     * 
     * @param packet The packet to be added to the messageQueue.
     */
    public void addPacket(ProColPacket packet){
    	// The lock covers partialMessages, messageQueue and tempMessage. It is also required for
    	// the notifyAll() below, which throws IllegalMonitorStateException without it.
    	synchronized(this){
    		//Check if this packet contains the remaining length of the complete
    		//message, usually because it is the only or last packet of a message
			if(packet.dataRemaining==packet.dataSize){
	    		// Equal counts mean this packet holds the last bytes of its message. A 3000-byte
	    		// message arrives as 2032 bytes with dataRemaining 3000, then 968 bytes with
	    		// dataRemaining 968.
	    		if(partialMessages.containsKey(
            			new Integer(packet.messageID))){
            		((ProColIncomingMessage)partialMessages.get(
            				new Integer(packet.messageID))).appendPacket(packet);
            		// Removing the entry frees the messageID so a later message may use it again.
            		tempMessage=(ProColIncomingMessage)partialMessages.remove(
            				new Integer(packet.messageID));
            	}else{
            		// There are no earlier pieces under this ID, so the whole message fits in this
            		// one packet.
            		tempMessage=new ProColIncomingMessage(packet);
            	}
            	// The message is queued before notifying, so woken threads find it through
            	// getNext().
            	messageQueue.add(tempMessage);
            	
            	//Notify any observers right away
            	forceNotify(tempMessage);
            	// Wakes threads waiting on this factory's monitor.
            	notifyAll();
    		}else{
    			//the packet is a piece of a partial message, store it if it is
    			//the start of a new one otherwise add it to the existing one
            	if(partialMessages.containsKey(
            			new Integer(packet.messageID))){
            		((ProColIncomingMessage)partialMessages.get(
            				new Integer(packet.messageID))).appendPacket(packet);
            	}else{
            		// Pieces are matched to each other by messageID alone.
            		partialMessages.put(
            				new Integer(packet.messageID),
            				new ProColIncomingMessage(packet));
            	}
    		}
    	}
    	
    	//Notify any observers right away
    	forceNotify(packet);
    }
    
    /**
     * Returns and removes the first ProColIncomingMessage from the messageQueue.
     * Should not make the assumption that the messageQueue is not empty.
     * 
     * @return First ProColIncomingMessage from the messageQueue.
     */
    public synchronized ProColIncomingMessage getNext(){
    	// null on an empty queue, as when a handler is woken to end
    	return this.messageQueue.isEmpty() ? null : (ProColIncomingMessage)this.messageQueue.removeFirst();
    }
    
    /**
     * Method to check if the messageQueue has messages waiting to be 
     * processed.
     * 
     * @return true if there are messages waiting to be read.
     */
    public synchronized boolean hasNext(){
    	return !this.messageQueue.isEmpty();
    }
}
