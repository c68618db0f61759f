package com.zenvitia.procol.common.net;

/**
 * Parsed message that comes from the remote endpoint as known by the application.
 * 
 */
public class ProColIncomingMessage extends ProColMessage{
    /** Raw byte data to be accessed by the application. */
	public byte[] data;
    /** Offset used while appending to place the next section of data when given a new Packet. */
    public int location=0;
    /** Total number of bytes announced by the first packet of this message. */
    private final int size;
    
    /**
     * Construct ProColIncomingMessage.
     * 
     * @param msg ProColPacket used to establish the ProColIncomingMessage.
     */
    public ProColIncomingMessage(ProColPacket msg){
    	super(msg);
    	//Use dataRemaining because this is first packet; the buffer grows
    	//towards it as data actually arrives
        size=Math.max(msg.dataRemaining, 0);
        // The buffer starts at the first packet's size, capped at size, so a 3000-byte message
        // starts with 2032 bytes.
        data=new byte[Math.min(size, Math.max(msg.dataSize, 0))]; 
        // The first packet is appended here, so callers must not append it again.
        appendPacket(msg);
    }
    
    /**
     * Add another piece of the data by parsing out a ProColPacket and getting the data member.
     * 
     * @param packet ProColPacket with a Packet.data section to be handled.
     */
    public final void appendPacket(ProColPacket packet){
        // The count is bounded by the packet's array and by the bytes still expected; any extra
        // bytes are dropped.
        int count=(packet.data==null) ? 0 : Math.min(packet.dataSize, packet.data.length);
        count=Math.min(count, size-location);
        if(count<=0){
            return;
        }
        if(location+count>data.length){
            // Grows to the needed length or double the current one, capped at size. Location 2032
            // plus 968 bytes with size 3000 gives 3000. The long cast keeps the doubling from
            // overflowing int.
            int newLength=Math.max(location+count,
                    (int)Math.min((long)size, 2L*data.length));
            byte[] grown=new byte[newLength];
            System.arraycopy(data, 0, grown, 0, location);
            data=grown;
        }
        System.arraycopy(packet.data, 0, data, location, count);
        location+=count;       
    }
}
