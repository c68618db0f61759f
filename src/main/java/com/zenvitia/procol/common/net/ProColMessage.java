package com.zenvitia.procol.common.net;

//ToDo: Clean up error checking, and find a good way to put a mask on request codes so we dont deal with their numbers
/**
 * ProColMessage - Base class for ProColIncomingMessage and ProColOutgoingMessage
 */
public class ProColMessage {
	/** ID of this message, generally sequential from local endpoint. */
    public int messageID = 0;
    /** The tag determining the type of message, corresponds to RequestType. */
    public int requestCode = 0;

    /**
     * Create a ProColMessage from a ProColPacket.
     * 
     * @param packet Packet to extract ProCol message data from.
     */
    public ProColMessage(ProColPacket packet)
    {
        // Only the header fields are copied; the data is left to subclasses.
        messageID = packet.messageID;
        requestCode = packet.requestCode;
    }
    
    /**
     * Create a message without a data portion.
     * 
     * @param messageID ID of this message, generally sequential from local endpoint.
     * @param requestCode The tag determining the type of message, corresponds to RequestType.
     */
    public ProColMessage(int messageID, int requestCode)
    {
        this.messageID = messageID;
        this.requestCode = requestCode;
    }
    
    /**
     * Check if request code represents an error.
     * 
     * @return boolean; true if request code as error.
     */
    //TODO use constant error mask
    public boolean isError(){
    	// Any code whose top four bits are all set counts as an error: 0xF0030FB5 does, 0x00030F01
    	// does not. RequestType.NULL and INVALID also match.
    	if((this.requestCode&0xF0000000)==0xF0000000) return true;
    	return false;
    }
    
    /**
     * Get information about this message in a string.  Format is
     * messageID | requestCode in hex.
     * 
     * @return The information in this message.
     */
    public String toString(){
    	// Gives the ID in decimal and the code in hex without leading zeros, e.g. "5|30f01".
    	return ""+(this.messageID)+"|"+Integer.toHexString(this.requestCode);
    }
}
