package com.zenvitia.procol.common.net;

/**
 * ProColPacket: Base unit for data sent back and forth between the client and server.
 * This is a TCP-sized chunk of data to ProColMessage.
 * 
 */
//ToDO: Add some packet verification
//Store with some of them the length in bytes of the packet, if dataSize != length-16 then the
//packet was corrupted some other way
public class ProColPacket{

	/** ID of the associated ProColMessage. */
    public int messageID = 0;
    /** Number of bytes left to be sent. */
    public int dataRemaining = 0;
    /** The tag determining the type of message, corresponds to RequestType. */
    public int requestCode = 0;
    /** The size of the data section in this ProColPacket. */
    public int dataSize = 0;
    /** The bytes of actual data in this ProColPacket. */
    public byte [] data;

    /**
     * The constructor, generally called when a packet is pulled off of the DataInputStream
     * for a connection.
     * 
     * @param messageID ID of the associated ProColMessage.
     * @param requestCode The tag determining the type of message, corresponds to RequestType.
     * @param dataRemaining Number of bytes left to be sent.
     * @param dataSize The size of the data section in this ProColPacket.
     * @param data The bytes of actual data in this ProColPacket.
     */
    public ProColPacket(int messageID, int requestCode, int dataRemaining, int dataSize, byte[] data)
    {
        // Arrays are kept by reference. data may be longer than dataSize, since PacketFactory
        // always hands over a 2032-byte buffer; only the first dataSize bytes count.
        this.messageID = messageID;
        this.requestCode = requestCode;
        // dataRemaining includes this packet's own bytes, so it equals dataSize on the last packet
        // of a message.
        this.dataRemaining = dataRemaining;
        this.dataSize = dataSize;
        this.data = data;
    }
    
    /**
     * Reuse this packet object with new values.  Sets the same fields as
     * the constructor.
     * 
     * @see ProColPacket#ProColPacket(int, int, int, int, byte[])
     */
    public void setPacket(int messageID, int requestCode, int dataRemaining, int dataSize, byte[] data)
    {
        // Overwrites every field, so anyone holding this object sees the new values.
        this.messageID = messageID;
        this.requestCode = requestCode;
        this.dataRemaining = dataRemaining;
        this.dataSize = dataSize;
        this.data = data;
    }
    
    /**
     * Convert information about this packet to a string for debugging.
     * 
     * Format is: messageID | requestCode | dataRemaining | dataSize
     * 
     * @return A string representing this object
     */
    public String toString(){
    	// Fields appear in the same order as the header on the wire, with requestCode in hex.
    	return ""+(this.messageID)+"|"+Integer.toHexString(this.requestCode)+"|"+(this.dataRemaining)+"|"+this.dataSize;
    }
}
