package com.zenvitia.procol.common.net;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;

/**
 * ProColMessage for an outgoing Message.
 */
//TODO Throw an exception if constructed with no inputStream or file or null 
//inputStream;
public class ProColOutgoingMessage extends ProColMessage{
	/**
	 * A message comes in three shapes: stream only, file only, or stream followed by file.
	 */
	private DataInputStream dataStream=null;
	private File file=null;
	
	/**
	 * Generate a ProColOutgoingMessage with a DataInputStream 
	 * for the data.
	 * 
	 * @param messageID ID of this message, generally sequential from local endpoint.
	 * @param requestCode The tag determining the type of message, corresponds to 
	 * RequestType.
	 * @param dataStream The DataInputStream containing the data to be sent.
	 */
	public ProColOutgoingMessage(int messageID, int requestCode, DataInputStream dataStream){
		super(messageID, requestCode);
		this.dataStream=dataStream;
		this.file=null;
	}
	
	/**
	 * Generate a ProColOutgoingMessage with a file for the data.
	 * 
	 * @param id ID of this message, generally sequential from local endpoint.
	 * @param msgType The tag determining the type of message, corresponds to 
	 * RequestType.
	 * @param file The file containing the data to be sent.
	 */
	public ProColOutgoingMessage(int id, int msgType, File file){
		super(id, msgType);
		this.dataStream=null;
		this.file=file;
	}
	
	/**
	 * Generate a ProColOutgoingMessage with a file and data to be appended 
	 * before the file.
	 * 
	 * @param messageID ID of this message, generally sequential from local endpoint.
	 * @param requestCode The tag determining the type of message, corresponds to 
	 * RequestType.
	 * @param dataStream The DataInputStream containing the data to be sent.
	 * @param file The file containing the data to be sent.
	 */
	public ProColOutgoingMessage(int messageID, int requestCode, DataInputStream dataStream, File file){
		super(messageID, requestCode);
		this.dataStream=dataStream;
		this.file=file;
	}

	/**
	 * Get a DataInputStream for this Message's data.  If a File was 
	 * passed in at construction time then read the dataStream first and
	 * then read the file.
	 * 
	 * @return DataInputStream containing the data for this call.
	 */
	public DataInputStream getDataInputStream(){
		// Returns the same stream object on every call, so a second reader gets only what the
		// first left unread. The result is null if no stream was given.
		if(this.file==null){
			return dataStream;
		}else if(dataStream==null){
			try {
				// Opens the file anew on each call.
				return new DataInputStream(new FileInputStream(file));
			} catch (IOException e) {
				System.err.println(
						"Error generating DataInputStream from file in ProColOutgoingMessage: "
						+e);
				// null signals the failure; PacketFactory answers it with FILE_IO_ERROR.
				return null;
			}
		}else{
			try {
				// Reads the leading stream to its end, then the file. Closing the result closes
				// both.
				return new DataInputStream(
						new SequenceInputStream(
								dataStream, 
								new FileInputStream(file)));
			} catch (IOException e) {
				System.err.println(
						"Error generating DataInputStream from file in ProColOutgoingMessage: "
						+e);
				return null;
			}
		}
	}
}
