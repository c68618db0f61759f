package com.zenvitia.procol.common.net;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.net.ssl.SSLSocket;

/**
 * A thread responsible for the sending portion of a ProCol connection.
 * 
 * Takes ProColPackets from a PacketFactory and writes them to the 
 * remote endpoint.
 */
public class OutgoingMessageHandler extends Thread
{
	/** Remote endpoint socket. */
    private SSLSocket client;
    /** Stream to write data to remote server. */
    private DataOutputStream out;
    /** If false shut down the connection. */
    private boolean isRunning=false;
    /** The factory that splits the individual Messages being sent into 
     * Packet-sized chunks .*/
    private PacketFactory pf;
    
    /**
     * Initializes the client connection and links the factory.
     * 
     * @param client The socket connected to the remote endpoint.
     * @param pf The initialized PacketFactory
     */
    public OutgoingMessageHandler(SSLSocket client, PacketFactory pf){
        this.client = client;
        this.pf = pf;
    }
     
    /**
     * The thread method, takes packets out of its PacketFactory 
     * and sends them on to the remote endpoint.
     * 
     * Wait in a synchronized block on the factory until a packet is available,
     * then get the packet and send it.
     */
    public void run(){
        try{
            // The stream is only created here, on the handler thread. send() must not run before
            // this point, since synchronizing on a null out throws NullPointerException.
            out=new DataOutputStream(client.getOutputStream());
        } catch(IOException e){ 
            System.err.println("getOutputStream failed"); 
            // Ends the thread before isRunning is set, so the send loop never starts.
            return; 
        }
        this.isRunning=true;
        while(this.isRunning){
        	//Block until a message is ready.
            synchronized(this.pf){
            	//Wait for a packet to be available to send
                while(!this.pf.hasNext() && this.isRunning){
                    // Waiting inside the while loop rechecks both the queue and isRunning after
                    // every wakeup, including the one close() causes.
                    try{
                    	//Relies on being notified by PacketFactory.addToQueue or close()
                        this.pf.wait();
                    } catch (InterruptedException e) {
                        System.out.println(e);
                    }
                }
                
                // Checked again because the wait loop also ends when close() is called with
                // nothing queued.
                if(this.pf.hasNext()){
                    // The pf lock is held during the network write, so addToQueue callers block
                    // until this packet is written.
                    this.send(this.pf.getNext());
                }
                
                //Notify anyone that happens to be waiting for this packet
                //to finish sending
                synchronized(this){
                	// notifyAll() needs this object's monitor.
                	notifyAll();
                }
            }
        }
        
        System.out.println("Ending OMH run");
    }
    
    /**
     * Tell the factory to stop waiting and shut down the Thread.
     */
    public void close(){
   		// Cleared before notifying so the woken thread sees false and leaves its wait loop.
   		this.isRunning=false;
   		// notifyAll() on the factory needs its monitor.
   		synchronized(this.pf){
   			System.out.println("CLOSING OMH!");
   			this.pf.notifyAll();
   		}
    }
     
    /**
     * Take a packet and write it to the DataOutputStream.
     * 
     * @param packet The packet to be sent.
     */
    public void send(ProColPacket packet){
    	//Don't process empty packets.
    	if(packet==null) return;
    	
    	//lock the out stream for synchronization
        synchronized(this.out){
            // The header is four big-endian ints, 16 bytes, matching HEADER_SIZE. The reader must
            // take them in this same order.
            try{
                //Send the different parts of the message:
                out.writeInt(packet.messageID);
                out.writeInt(packet.requestCode);
                out.writeInt(packet.dataRemaining);
                out.writeInt(packet.dataSize);
                // A packet with dataSize 0 is sent as the header alone.
                if(packet.dataSize>0){
                	out.write(packet.data, 0, packet.dataSize);
                }
                out.flush();
            } catch(IOException e) {
                // The stream is dead: the packet is lost and the thread stops sending.
                System.err.println("IOException in OMH: "+e);
                this.isRunning=false;
            }
        }
    }
}
