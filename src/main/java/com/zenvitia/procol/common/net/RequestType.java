package com.zenvitia.procol.common.net;

/**
 * Constants containing all the requestCodes (full int describing what to do with the ProColMessage data).
 * PROTOCOL_VERSION contains the version of the protocol this class represents.
 */
public class RequestType {
	/**
	 * Codes travel as raw ints in every packet header. Changing any value below changes what both
	 * ends must agree on.
	 */
	public static final String PROTOCOL_VERSION = "0.1";
	
	/** int used to set things to null in program */
	public static final int NULL = 0xffffffff;
	/** bad int */
	public static final int INVALID = 0xfffffffe;
	
	//If possible requestCodes should be contiguous hex numbers, if there are a lot of 
	// requestCodes, then they should be grouped by family.
	
	//TODO bitmask error bit for errors
	
	//====================== 0x00000 and up: connection & security ------====================
	//ESTABLISHING CONNECTION
	public static final int HELLO				      = 0x00000000;
	
	/**
	 * The low 16 bits hold the code within a family, and bits 16 to 19 hold the family. HELLO's
	 * family is 0.
	 */
	public static final int PROTOCOL_OK 	          = 0x00000001;
	public static final int PROTOCOL_WARN 	          = 0x00000002;
	/**
	 * A leading F marks an error for ProColMessage.isError(). 0xF0000003 is code 3 of family 0
	 * with the error bits set.
	 */
	public static final int PROTOCOL_TOO_OLD 	      = 0xF0000003;
	public static final int PROTOCOL_TOO_NEW 	      = 0xF0000004;

	//AUTHENTICATION
	public static final int AUTHENTICATE 			  = 0x00000100;
	/**
	 * Replies follow their request: AUTHENTICATE is 0x100, success is 0x101 and the failures run
	 * 0x102 to 0x105.
	 */
	public static final int AUTHENTICATION_OK 		  = 0x00000101;
	/**
	 * The four failures keep the 0x1xx low bits of the authentication group under the error bits.
	 */
	public static final int USER_ALREADY_LOGGED_IN    = 0xF0000102;
	public static final int USER_DOES_NOT_EXIST       = 0xF0000103;
	public static final int PASSWORD_FAILED           = 0xF0000104;
	public static final int AUTHENTICATION_ERROR      = 0xF0000105;
	
	//DISCONNECTING
	public static final int DISCONNECT				  = 0x00000200;
	/**
	 * Same 0x2xx group as DISCONNECT, without the error bits.
	 */
	public static final int GOODBYE					  = 0x00000201; //<- TODO are both of these needed?
	
	//======================= 0x10000 and up: USER LIST manipulation ------=================
	//LIST
	/** Request a list of all the Users the local user has access to. */
	public static final int GET_USER_LIST 			= 0x00010000;
	/** Remote server sends a list of all the Users that the local user has access to. */
	public static final int USER_LIST			  	= 0x00010001;
	//Keep an up to date list
	/** Local client sends user data to be added to the local User list. */
	public static final int LIST_ADD_USER 		 	= 0x00010002;
	/** Local client sends User data to be removed from the local User list. */
	public static final int LIST_REMOVE_USER 	 	= 0x00010003;
	
	//UPDATE
	/** Get information on a User. */
	public static final int GET_USER_INFO       	= 0x00010004;
	/** Send information on a User. */
	public static final int USER_INFO               = 0x00010005;
	
	/**
	 * 0x100 within the user family starts a group separate from the list and info codes.
	 */
	public static final int GET_PROJECT_USERS 		= 0x00010100;
	
	//=================== 0x20000 and up: PROJECT LIST and meta data manipulation  ------==============
	//get/send list
	public static final int GET_PROJECT_LIST 		= 0x00020000;
	/**
	 * One above its request, GET_PROJECT_LIST.
	 */
	public static final int PROJECT_LIST		  	= 0x00020001;
	/** Server: IMPORTANT this does not necessarily mean no projects, but means there are none to show
	 *  such as ones that are already open*/
	public static final int NO_PROJECTS 		 	= 0x00020002;
	
	//manipulate open project
	public static final int OPEN_PROJECT 		 	= 0x00020003;
	/**
	 * OPEN and CLOSE are consecutive codes in the same group.
	 */
	public static final int CLOSE_PROJECT 		 	= 0x00020004;
	
	//Project Info
	public static final int GET_PROJECT_INFO     	= 0x00020005;
	/**
	 * SET sits between GET_PROJECT_INFO and the PROJECT_INFO reply.
	 */
	public static final int SET_PROJECT_INFO        = 0x00020006;
	public static final int PROJECT_INFO            = 0x00020007;	
	
	//=================== 0x30000 and up: DOWNLOADS & different ways to list the file tree ------========
	public static final int GET_FILE_TREE 			= 0x00030000;
	/**
	 * Tree codes run from 0x30001 to 0x30006 with no error bits.
	 */
	public static final int LOAD_TREE 				= 0x00030001;
	public static final int UPDATE_FILE_INFO 		= 0x00030002;
	public static final int TREE_ADD_FILE 			= 0x00030003;
	public static final int TREE_ADD_DIRECTORY 		= 0x00030004;
	public static final int TREE_DEL_FILE	 		= 0x00030005;
	public static final int TREE_DEL_DIRECTORY	    = 0x00030006;
	
	
	/** Server to client: the local client is about to recieve a snapshot of the project. */
	// TODO do as following: server->user: I can send it to you, user->server YES PLZ d/l yes, start
	// sending me the files now. might need to implement a pause msg from user->server at some point
	public static final int DOWNLOAD_SNAPSHOT     	= 0x00030100;
	/** Server to client: The following packets contain part of the chosen file as a ByteStream. */
	public static final int DOWNLOAD_FILE         	= 0x00030101;
	
	/**
	 * 0x30102 and 0x30103 are not assigned in this table.
	 */
	public static final int DOWNLOAD_SNAPSHOT_FILE	= 0x00030104;
	//TODO also maybe add a "cancel" caught by the server on the download
	
	//=================== 0x30200 and up: UPLOAD & CHECK IN/OUT commands ------==================
	/** Signals server that the following is a file upload */
	public static final int UPLOAD_FILE        		= 0x00030202;
	/** Server files can be uploaded and are expecting file information. */
	public static final int UPLOAD_FILE_OK			= 0x00030203;
	/** The following packets contain a ProColFileInfo */
	public static final int UPLOAD_FILE_INFO        = 0x00030204;
	/** Server's upload path is okay, send the file bytes. */
	public static final int UPLOAD_FILE_INFO_OK		= 0x00030205;
	/** The following packets contain the chosen file as a ByteStream */
	public static final int UPLOAD_FILE_WRITE       = 0x00030206;
	/** The file upload is complete. */
	public static final int UPLOAD_FILE_WRITE_OK    = 0x00030207;
	/** Received file exists, how to handle? */
	public static final int UPLOAD_FILE_EXISTS      = 0xF00302F0;
	/** The update file name cannot be parsed. */
	public static final int UPLOAD_FILE_NAME_FAILED = 0xF00302F1;
	/** The filename is mal formed. */
	public static final int UPLOAD_FILE_VERSION_IO_ERROR = 0xF00302F2;
	/** There is an IO Error uploading the file. */
	public static final int UPLOAD_FILE_IO_ERROR 	= 0xF00302F3;
	/** The upload message was not expected. */
	public static final int UPLOAD_FILE_NOT_EXPECTED= 0xF00302F4;
	/** The upload failed incompletely. */
	public static final int UPLOAD_FILE_UNKNOWN_ERROR = 0xF00302FF;
	
	/** Flag a file on the server to be checked-out. */
	//TODO make options were this auto-downloads the file xor does not
	public static final int CHECK_OUT_FILE     	   	= 0x00030300;
	
	/** The file was already checked out. */
	public static final int CHECK_OUT_ALREADY_CHECKED_OUT	= 0xF00303F0;
	/** The file cannot be found. */
	public static final int CHECK_OUT_FILE_NOT_FOUND   = 0xF00303FE;
	/** The check out failed. */
	public static final int CHECK_OUT_UNKNOWN_ERROR  = 0xF00303FF;
	
	/** Flag the file to be checked-in. */
	public static final int CHECK_IN_FILE 		  = 0x00030402;
	/** The file is able to be checked in. */
	public static final int CHECK_IN_FILE_OK 	  = 0x00030403;
	/** The following packets contain a ProColFileInfo */
	public static final int CHECK_IN_FILE_INFO    = 0x00030404;
	/** Server's check in path is okay, send the file bytes. */
	public static final int CHECK_IN_FILE_INFO_OK = 0x00030405;
	/** The following packets contain the chosen file as a ByteStream */
	public static final int CHECK_IN_FILE_WRITE = 0x00030406;
	/** The file check in is complete. */
	public static final int CHECK_IN_FILE_WRITE_OK = 0x00030407;
	
	/** File is already checked in. */
	public static final int CHECK_IN_ALREADY_CHECKED_IN = 0xF00304F0;
	/** The update file name cannot be parsed. */
	public static final int CHECK_IN_FILE_NAME_FAILED = 0xF00304F1;
	/** A newer version of file exists, how to handle? */
	public static final int CHECK_IN_FILE_VERSION_NO_OVERWRITE = 0xF00304F2;
	/** An older version of the file exists, how to handle? */
	public static final int CHECK_IN_FILE_VERSION_OLD = 0xF00304F3;
	/** The filename is mal formed. */
	public static final int CHECK_IN_FILE_VERSION_IO_ERROR = 0xF00304F4;
	/** The file cannot be found. */
	public static final int CHECK_IN_FILE_NOT_FOUND = 0xF00304F5;
	/** There is an IO Error uploading the file. */
	public static final int CHECK_IN_FILE_IO_ERROR = 0xF00304F6;
	/** The uploaded file was not expected. */
	public static final int CHECK_IN_FILE_NOT_EXPECTED = 0xF00304F7;
	/** The check in failed incompletely. */
	public static final int CHECK_IN_FILE_UNKNOWN_ERROR = 0xF00304FF;
	
	/** Delete an archived file. */
	public static final int DELETE_FILE             = 0x00030500;
	/** May delete an archived file. */
	public static final int DELETE_FILE_OK          = 0x00030501;
	
	/** There is an IO Error moving the file. */
	public static final int DELETE_FILE_IO_ERROR    = 0xF0030502;
	/** Not allowed to delete file. */
	public static final int DELETE_FILE_NOT_ALLOWED = 0xF0030503;
	/** The message failed incompletely. */
	public static final int DELETE_FILE_UNKNOWN_ERROR = 0xF003050F;
	
	
	/** Rename the file. */
	public static final int RENAME_FILE             = 0x00030510;
	/** The file can be renamed. */
	public static final int RENAME_FILE_OK          = 0x00030511;
	
	/** File with this name exists. */
	public static final int RENAME_FILE_EXISTS      = 0xF0030512;
	/** There is an IO Error moving the file. */
	public static final int RENAME_FILE_IO_ERROR    = 0xF0030513;
	/** Not allowed to rename file. */
	public static final int RENAME_FILE_NOT_ALLOWED = 0xF0030514;
	/** The message failed incompletely. */
	public static final int RENAME_FILE_UNKNOWN_ERROR = 0xF003051F;
	
	/** Move the file version. */
	public static final int MOVE_FILE               = 0x00030520;
	/** OK to Move the file. */
	public static final int MOVE_FILE_OK            = 0x00030521;
	/** File exists message. */
	public static final int MOVE_FILE_EXISTS        = 0x00030522;
	/** There is an IO Error creating the file folder. */
	public static final int MOVE_FILE_IO_ERROR      = 0xF0030523;
	/** Not allowed to move file. */
	public static final int MOVE_FILE_NOT_ALLOWED   = 0xF0030524;
	/** The message failed incompletely. */
	public static final int MOVE_FILE_UNKNOWN_ERROR = 0xF003052F;
	
	/** Create a new file. */
	public static final int NEW_FILE                = 0x00030530;
	/** Create a new directory. */
	public static final int NEW_DIRECTORY           = 0x00030531;
	/** OK create the new file. */
	public static final int NEW_FILE_OK             = 0x00030532;
	/** The new file (or directory) exists. */
	public static final int NEW_FILE_EXISTS         = 0x00030533;
	/** There is an IO Error creating the file folder. */
	public static final int NEW_FILE_IO_ERROR       = 0x00030534;
	/** Not allowed to create a new file/ 
	 * This may fail because the filename is bad. */
	public static final int NEW_FILE_NOT_ALLOWED    = 0x00030535;
	/** The message failed incompletely. */
	public static final int NEW_FILE_UNKNOWN_ERROR  = 0x0003053F;
	
	//FILE INFO
	public static final int GET_FILE_HISTORY		= 0x00030602;
	/**
	 * Reply to GET_FILE_HISTORY, one above it.
	 */
	public static final int FILE_HISTORY 			= 0x00030603;

	
	
	/** File can be uploaded, proceed in a message involving 1 or more packets. */
	public static final int FILE_OK					= 0x00030F01;
	/**
	 * Shared file replies live in 0x30Fxx. The successes run from 0x30F01 to 0x30F04 without error
	 * bits.
	 */
	public static final int FILE_INFO_OK			= 0x00030F02;
	public static final int FILE_WRITE              = 0x00030F03;
	public static final int FILE_WRITE_OK			= 0x00030F04;
	/**
	 * Failures sit in the same group with the error bits set. Their low byte groups them as A0 to
	 * A2, B0 to B5 and C0.
	 */
	public static final int FILE_NAME_FAILED		= 0xF0030FA0;
	public static final int FILE_CHECKED_OUT        = 0xF0030FA1;
	public static final int FILE_NOT_ALLOWED        = 0xF0030FA2;
	public static final int FILE_VERSION_NO_OVERWRITE = 0xF0030FB0;
	public static final int FILE_VERSION_OLD        = 0xF0030FB1;
	public static final int FILE_VERSION_IO_ERROR   = 0xF0030FB2;
	public static final int FILE_NOT_FOUND   		= 0xF0030FB3;
	public static final int FILE_EXISTS             = 0xF0030FB4;
	/**
	 * PacketFactory queues this code itself when an outgoing message's stream cannot be made.
	 */
	public static final int FILE_IO_ERROR           = 0xF0030FB5;
	public static final int FILE_NOT_EXPECTED       = 0xF0030FC0;
	
	/** The message failed incompletely. */
	public static final int FILE_UNKNOWN_ERROR      = 0xF0030FFF;
	
	//================== 0x40000 and up: PRIVATE MESSAGES ------===========================
	//POSTING A NEW MESSAGE
	/** User message. */
	public static final int NEW_PRIVATE_MESSAGE		= 0x00040000;
	
	//RETRIEVE MESSAGE
	/** Retrieve Private Message List. */
	public static final int GET_PRIVATE_MESSAGE_LIST = 0x00040001;
	/** Private Message List. */
	public static final int PRIVATE_MESSAGE_LIST     = 0x00040002;
	/** Retrieve Private Message. */
	public static final int GET_PRIVATE_MESSAGE     = 0x00040003;
	/** Private Message */
	public static final int PRIVATE_MESSAGE         = 0x00040004;
	/** Append a private message to the server. */
	public static final int PRIVATE_MESSAGE_ADD     = 0x00040005;
	/** Delete all messages from this destination user. */
	public static final int PRIVATE_MESSAGE_DELETE  = 0x00040006;
	public static final int PRIVATE_MESSAGE_OK      = 0x00040007;
	/**
	 * Private message failures use F0 to F2 in the low byte, with the error bits set.
	 */
	public static final int PRIVATE_MESSAGE_USER_NOT_EXIST = 0xF00400F0;
	public static final int PRIVATE_MESSAGE_ADD_FAILED = 0xF00400F1;
	public static final int PRIVATE_MESSAGE_DELETE_FAILED = 0xF00400F2;
	
		
	//================== 0x40100 and up: PUBLIC MESSAGES ------===========================
	public static final int NEW_PUBLIC_MESSAGE		= 0x00040100;
	
	//RETRIEVE MESSAGE
	public static final int GET_PUBLIC_MESSAGE_LIST	= 0x00040101;
	/**
	 * Public message codes are the private ones plus 0x100, one to one from 0x00040101 to
	 * 0x00040107.
	 */
	public static final int PUBLIC_MESSAGE_LIST		= 0x00040102;
	public static final int GET_PUBLIC_MESSAGE		= 0x00040103;
	public static final int PUBLIC_MESSAGE			= 0x00040104;
	public static final int PUBLIC_MESSAGE_ADD		= 0x00040105;
	public static final int PUBLIC_MESSAGE_DELETE   = 0x00040106;
	public static final int PUBLIC_MESSAGE_OK       = 0x00040107;
	/**
	 * Uses the same F1 and F2 as the private failures; no public code sits at F0 beside
	 * PRIVATE_MESSAGE_USER_NOT_EXIST.
	 */
	public static final int PUBLIC_MESSAGE_ADD_FAILED = 0xF00401F1;
	public static final int PUBLIC_MESSAGE_DELETE_FAILED = 0xF00401F2;
	
	//================== 0x50000 and up: TODO ITEMS ------===========================
	//POSTING A NEW TODO ITEM
	public static final int NEW_TODO_ITEM          = 0x00050000;
	
	//RETRIEVE TODO ITEM
	public static final int GET_TODO_ITEM_LIST     = 0x00050001;
	/**
	 * Item codes follow the message pattern and add UPDATE at 0x08, after OK.
	 */
	public static final int TODO_ITEM_LIST         = 0x00050002;
	public static final int GET_TODO_ITEM          = 0x00050003;
    public static final int TODO_ITEM              = 0x00050004;
    public static final int TODO_ITEM_ADD          = 0x00050005;
    public static final int TODO_ITEM_DELETE       = 0x00050006;
    public static final int TODO_ITEM_OK           = 0x00050007;
    public static final int TODO_ITEM_UPDATE       = 0x00050008;
    /**
     * The failure's low byte matches its operation: F1 add, F2 delete, F3 update.
     */
    public static final int TODO_ITEM_ADD_FAILED   = 0xF00500F1;
    public static final int TODO_ITEM_DELETE_FAILED = 0xF00500F2;
    public static final int TODO_ITEM_UPDATE_FAILED = 0xF00500F3;
    
	//================ 0x50100 and up: BUG ITEMS ------==============================
	public static final int NEW_BUG_ITEM           = 0x00050100;
	
	//RETRIEVE BUG ITEM
	public static final int GET_BUG_ITEM_LIST      = 0x00050101;
	public static final int BUG_ITEM_LIST          = 0x00050102;
	public static final int GET_BUG_ITEM           = 0x00050103;
	public static final int BUG_ITEM               = 0x00050104;
	public static final int BUG_ITEM_ADD           = 0x00050105;
	public static final int BUG_ITEM_DELETE        = 0x00050106;
	public static final int BUG_ITEM_OK            = 0x00050107;
	public static final int BUG_ITEM_UPDATE        = 0x00050108;	
	public static final int BUG_ITEM_ADD_FAILED    = 0xF00501F1;
    public static final int BUG_ITEM_DELETE_FAILED   = 0xF00501F2;
    public static final int BUG_ITEM_UPDATE_FAILED = 0xF00501F3;
    
	//================= 0x50200 and up: CALENDAR ITEMS ------=========================
	public static final int NEW_CALENDAR_ITEM      = 0x00050200;
	
	//RETRIEVE CALENDAR ITEM
	public static final int GET_CALENDAR_ITEM_LIST = 0x00050201;
	public static final int CALENDAR_ITEM_LIST     = 0x00050202;
	public static final int GET_CALENDAR_ITEM      = 0x00050203;
	public static final int CALENDAR_ITEM          = 0x00050204;
	public static final int CALENDAR_ITEM_ADD      = 0x00050205;
	public static final int CALENDAR_ITEM_DELETE   = 0x00050206;
	public static final int CALENDAR_ITEM_OK       = 0x00050207;
	public static final int CALENDAR_ITEM_UPDATE   = 0x00050208;
	public static final int CALENDAR_ITEM_ADD_FAILED = 0xF00502F1;
    public static final int CALENDAR_ITEM_DELETE_FAILED = 0xF00502F2;
    public static final int CALENDAR_ITEM_UPDATE_FAILED = 0xF00502F3;
	
	
	//================ 0xF0000 and up: ADMIN COMMANDS -------=========================
	/** Create a new project. */
	public static final int ADD_PROJECT             = 0x000F0000;
	/** Remove an existing project. */
	public static final int DEL_PROJECT             = 0x000F0001;
	/** Add a new user. */
	public static final int ADD_USER                = 0x000F0002;
	/** Remove a user. */
	public static final int DEL_USER                = 0x000F0003;
	/** Add a user to the project. */
	public static final int ADD_USER_TO_PROJECT     = 0x000F0004;
	/** Remove a user from a project. */
	public static final int DEL_USER_FROM_PROJECT   = 0x000F0005;
	
	/**
	 * Admin codes carry F in the family bits 16 to 19, not in the top four bits, so isError() is
	 * false for all of them. 0x000FFFE0 stands far above the other admin codes.
	 */
	public static final int KILL_SERVER = 0x000FFFE0;
}
