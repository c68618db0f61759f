/*
 * Models one project on the server. It reads a .props file in the project directory to fix its
 * folders, its version and backup rules and its allowed users, and it keeps a
 * DefaultMutableTreeNode tree that mirrors the files folder. Open ServerConnections are tracked
 * and registered as observers of the project. The tree is built at construction when load is true,
 * or when a connection arrives while it is unloaded, and it is dropped when the last connection
 * leaves. An upload takes two calls: addDownloadFile checks the header and parks a DownloadFile
 * under the relative path, then writeFile takes it out, rotates backups, writes the bytes and
 * notifies observers.
 */
package com.zenvitia.procol.server.model;

import com.zenvitia.procol.common.model.ProColFile;
import com.zenvitia.procol.common.model.ProColProject;
import com.zenvitia.procol.common.model.ProColUser;
import com.zenvitia.procol.common.net.RequestType;
import com.zenvitia.procol.common.util.DownloadFile;
import com.zenvitia.procol.common.util.ProColFileComparator;
import com.zenvitia.procol.server.net.ProColServer;
import com.zenvitia.procol.server.net.ServerConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class ProColServerProject extends ProColProject
{
	/**
	 * Holds ServerConnection objects; when it becomes empty, the file tree is unloaded.
	 */
	public Vector connectionList = new Vector();

	/**
	 * Each file's versions file sits here at the file's path relative to projectFilesURI, plus
	 * versionsSuffix.
	 */
	private URI versionsURI; //with slashes instead of backslashes and with trailing slash
	/**
	 * Backups sit here at the file's relative path plus backupSuffix plus an index from 0 to
	 * numBackups-1, with 0 the newest.
	 */
	private URI backupURI;
	private URI privateMessagesURI;
	private URI publicMessagesURI;
	private URI todoListURI;
	private URI bugListURI;
	private URI calendarURI;

	/**
	 * Number of numbered copies kept per file; the default 3 gives the suffixes 0, 1 and 2.
	 */
	private int numBackups;
	private boolean makeBackups;
	/**
	 * When false, an upload that repeats the file's current version string is refused.
	 */
	private boolean versionsAllowNoChange;
	private boolean allowAnonymousLogin;
	private String backupSuffix;
	private String versionsSuffix;

	private Properties projectProps = new Properties();
	/**
	 * Names from users.allow, split on commas and spaces.
	 */
	private Vector allowedUsers = new Vector();

	/**
	 * The properties path is the inherited projectURI path plus projectName plus ".props". A
	 * missing or unreadable file is only logged, so every option falls back to its default.
	 */
	public ProColServerProject( URI projectDirURI, String projectName, boolean load )
	{
		super( projectDirURI, projectName );

		//Load properties
		try( FileInputStream stream = new FileInputStream( new File( projectURI.getPath() + File.separator + projectName + ".props" ) ) )
		{
			projectProps.load( stream );
		}
		catch( FileNotFoundException fnfe )
		{
			ProColServer.printErr( "FileNotFoundException loading server properties: " + fnfe );
		}
		catch( IOException ioe )
		{
			ProColServer.printErr( "IOException loading server properties: " + ioe );
		}

		// Must run before loadFiles, because loadFile reads projectFilesURI, versionsURI and
		// versionsSuffix.
		initOptions();
		
		if( load )
		{
			loadFiles();
		}
	}

	/**
	 * Rebuilds the whole tree from disk, replacing any existing root.
	 */
	public final void loadFiles()
	{
		ProColServer.printInfo( "Loading files for " + name + " project." );
		loadFiles( projectFilesURI );
	}

//access methods ---------------------------------------------------------

	public int checkIn( URI fileURI, ProColUser user )
	{
		// The result codes are: no tree node, FILE_NOT_FOUND; ProColFile.checkIn returning false,
		// already checked in; otherwise the file object goes to observers and OK is returned.
		DefaultMutableTreeNode node = this.getNodeForFile( fileURI );
		if( node == null )
		{
			return RequestType.CHECK_IN_FILE_NOT_FOUND;
		}
		else
		{
			ProColFile file = (ProColFile)node.getUserObject();
			if( file.checkIn( user.getName() ) == false )
			{
				return RequestType.CHECK_IN_ALREADY_CHECKED_IN;
			}
			else
			{
				forceNotify( file );
				return RequestType.CHECK_IN_FILE_OK;
			}
		}
	}

	/**
	 * The connection is registered as an observer before loading, so the "FILE_LIST" notice from
	 * loadFiles reaches it too. A null root means the tree was unloaded by removeConnection.
	 */
	public void addConnection( ServerConnection conn )
	{
		connectionList.add( conn );
		addObserver( conn );

		if( null == projectFilesRootNode )
		{
			loadFiles();
		}

		forceNotify( "CONNECTIONS" );
	}

	/**
	 * When the last connection leaves, the tree is dropped; the next addConnection rebuilds it.
	 */
	public void removeConnection( ServerConnection conn )
	{
		connectionList.remove( conn );
		deleteObserver( conn );
		conn = null;
		ProColServer.printInfo( "Removed connection from " + this.name + ", # connections = " + connectionList.size() );

		if( connectionList.isEmpty() )
		{
			this.unloadFiles();
		}

		forceNotify( "CONNECTIONS" );
	}

	public void closeAllConnections()
	{
		// Index 0 is read on every pass, so each close must take the connection out of
		// connectionList, as removeConnection does, for the loop to end.
		while( connectionList.size() > 0 )
		{
			((ServerConnection)connectionList.get( 0 )).close();
		}
	}

	/**
	 * Gives one name per connection, in connection order, so a user with two connections appears
	 * twice.
	 */
	public Vector getUserList()
	{
		Vector userList = new Vector();
		for( int i = 0; i < connectionList.size(); i++ )
		{
			userList.add( ((ServerConnection)connectionList.elementAt( i )).getUser().getName() );
		}
		return userList;
	}

	public String getProjectDescription()
	{
		return projectProps.getProperty( "description", "<none>" );
	}

	/**
	 * Sums the lengths of getFileInfo strings, starting at fileNode's first leaf and following
	 * getNextLeaf until it returns null. Each string is computed relative to fileNode's own file
	 * URI.
	 */
	public int getOptimalStringBufferSize( DefaultMutableTreeNode fileNode )
	{
		int numChars = 0;
		for( DefaultMutableTreeNode node = fileNode.getFirstLeaf(); node != null; node = node.getNextLeaf() )
		{
			//Add the length of each leaf's file info
			numChars += ((ProColFile)node.getUserObject()).getFileInfo( ((ProColFile)fileNode.getUserObject()).toURI() ).length();
		}
		return numChars;
	}

	/**
	 * Returns the first connection whose user name matches exactly, which is case-sensitive, or
	 * null if none matches.
	 */
	public ServerConnection getConnectionFor( String userName )
	{
		for( Enumeration conns = connectionList.elements(); conns.hasMoreElements(); )
		{
			ServerConnection conn = (ServerConnection)conns.nextElement();
			if( conn.getUser().getName().equals( userName ) )
			{
				return conn;
			}
		}
		return null;
	}

	/**
	 * Returns the live vector itself, so changes made by the caller change this project's list.
	 */
	public Vector getConnections()
	{
		return this.connectionList;
	}

	public Vector getAllowedUsers()
	{
		return allowedUsers;
	}

	public URI getPrivateMessagesURI()
	{
		return privateMessagesURI;
	}

	public URI getPublicMessagesURI()
	{
		return publicMessagesURI;
	}

	public URI getTodoListURI()
	{
		return todoListURI;
	}

	public URI getBugListURI()
	{
		return bugListURI;
	}

	public URI getCalendarURI()
	{
		return calendarURI;
	}

	/**
	 * The header decoded from data has the relative path on its first line, an optional version
	 * "major.minor.patch" on its second, and a changelog on the rest. For example,
	 * "src/A.java\n1.2.0\nfix\n\nmore" gives the version 1.2.0 and the changelog "fix\nmore".
	 * StringTokenizer skips empty lines, so blank changelog lines are lost.
	 */
	public int addDownloadFile( byte[] data, String userName )
	{
		//Get the file information
		StringTokenizer tokens = new StringTokenizer( new String( data ), "\n" );
		String relPath = tokens.nextToken();

		//Get the file information
		URI fileURI = URI.create( relPath );
		// Refuses paths that resolve outside the files folder, such as "../x".
		if( ! isInProjectFiles( fileURI ) )
		{
			data = null;
			return RequestType.FILE_IO_ERROR;
		}

		//Get the file
		System.out.println( "1" );
		ProColFile file = getFileInTree( fileURI );
		System.out.println( "2" );
		String version = "";
		StringBuffer changeLog = new StringBuffer();
		// A path that is not yet in the tree gets a fresh ProColFile and a versions path;
		// writeFile adds it to the tree later.
		if( file == null )
		{
			//Create the file
			file = new ProColFile( projectFilesURI.resolve( fileURI ) );
			file.setVersionsFile( versionsURI.resolve(
				projectFilesURI.relativize( file.toURI() ).toString() + versionsSuffix ) );
		}

		// With no version line, version and changeLog stay empty and no version check is made.
		if( tokens.hasMoreTokens() )
		{
			//Read the version on the second line
			version = tokens.nextToken();

			//Read the changelog for the rest of the lines
			while( tokens.hasMoreTokens() )
			{
				changeLog.append( tokens.nextToken() );
				if( tokens.hasMoreTokens() )
				{
					changeLog.append( "\n" );
				}
			}

			//Check if the new version is later than the file's current version
			StringTokenizer vTokens = new StringTokenizer( version, "." );
			// Exactly three dot-separated integers are read. Fewer parts throw
			// NoSuchElementException and a non-number throws NumberFormatException, and neither is
			// caught here.
			int[] newVersion = new int[3];
			for( int i = 0; i < 3; i++ )
			{
				newVersion[i] = Integer.parseInt( vTokens.nextToken() );
			}
			int[] currentVersion = file.getVersionAsArray();

			if( version.equals( file.getVersion() ) && ! versionsAllowNoChange )
			{
				data = null;
				return RequestType.FILE_VERSION_NO_OVERWRITE;
			}

			// Compares part by part from the major number. With a current version of 1.2.3, a new
			// 1.3.0 breaks at index 1 (3 > 2) and is accepted, while 1.1.9 returns
			// FILE_VERSION_OLD at index 1. An equal version gets past the loop only when
			// versionsAllowNoChange is set.
			for( int i = 0; i < 3; i++ )
			{
				if( newVersion[i] > currentVersion[i] )
				{
					break;
				}
				else if( newVersion[i] < currentVersion[i] )
				{
					data = null;
					return RequestType.FILE_VERSION_OLD;
				}
			}
		}

		//Put it in the downloading list and return ok status
		downloadingFiles.put( relPath, new DownloadFile( file, version, changeLog.toString() ) );
		return RequestType.FILE_INFO_OK;
	}

	/**
	 * data holds the header bytes, one separator byte, then the file content. Removing the entry
	 * means each pending upload can be written only once.
	 */
	public int writeFile( String header, byte[] data, String user )
	{
		//Retrieve the downloadfile
		DownloadFile downloadFile = (DownloadFile)downloadingFiles.remove( header );
		if( downloadFile != null )
		{
			ProColFile file = downloadFile.file;
			String version = downloadFile.version;
			String changeLog = downloadFile.changeLog;

			//Backup the file
			if( makeBackups )
			{
				// Builds the backup base path. For example, files/src/A.java with suffix "~" gives
				// backup/src/A.java~, with copies A.java~0, ~1 and ~2.
				URI backupFileURI = backupURI.resolve(
					projectFilesURI.relativize( projectFilesURI.resolve(
						new File( file.getPath() + backupSuffix ).toURI() ) ) );
				File latestBackup = new File( backupFileURI.getPath() + "0" );

				if( ! latestBackup.getParentFile().exists() )
				{
					latestBackup.getParentFile().mkdirs();
				}

				// Rotation runs from the highest index down so that no copy is overwritten before
				// it moves. With numBackups 3, ~1 becomes ~2 (deleting the old ~2), then ~0
				// becomes ~1.
				for( int i = numBackups - 2; i >= 0; i-- )
				{
					File backup = new File( backupFileURI.getPath() + i );
					File newBackup = new File( backupFileURI.getPath() + (i+1) );
					if( backup.exists() )
					{
						if( newBackup.exists() )
						{
							newBackup.delete();
						}

						if( ! backup.renameTo( newBackup ) )
						{
							ProColServer.printErr( "Error backing up local file " + backup.getPath() );
						}
					}
				}
				//Finally backup latest version
				if( latestBackup.exists() )
				{
					latestBackup.delete();
				}
				// Moves the live file itself into slot 0, so the file no longer exists until
				// createNewFile below. For a brand-new upload there is nothing to rename.
				file.renameTo( latestBackup );
			}

			try
			{
				//Create any parents of file
				file.getParentFile().mkdirs();
				// createNewFile returns false when the file still exists (backups off); that is
				// not an error, because the FileOutputStream below truncates it.
				file.createNewFile();
			}
			catch( IOException ioe )
			{
				ProColServer.printErr( ioe.toString() );
				data = null;
				return RequestType.FILE_NAME_FAILED;
			}

			//Update the file's metadata (version and changelog)
			if( version != null && changeLog != null )
			{
				if( ! file.createNewVersion( version, changeLog, file.getOwner() ) )
				{
					data = null;
					return RequestType.FILE_VERSION_IO_ERROR;
				}
			}

			//Save data from byte array to file
			try( FileOutputStream stream = new FileOutputStream( file ) )
			{
				// Skips the header and its separator. For the header "a.txt" (5 bytes), the
				// content starts at offset 6.
				stream.write( data, header.getBytes().length + 1, data.length - header.getBytes().length - 1 );
				stream.close();
			}
			catch( FileNotFoundException fnf )
			{
				ProColServer.printErr( fnf.toString() );
				data = null;
				return RequestType.FILE_NOT_FOUND;
			}
			catch( IOException ioe )
			{
				ProColServer.printErr( ioe.toString() );
				data = null;
				return RequestType.FILE_IO_ERROR;
			}

			//Make sure that the new file has its node in the tree
			if( getNodeForFile( projectFilesURI.relativize( projectFilesURI.resolve( file.toURI() ) ) ) == null )
			{
				DefaultMutableTreeNode parentNode = getNodeForFile( projectFilesURI.relativize( projectFilesURI.resolve( file.getParentFile().toURI() ) ) );
				if( parentNode == null )
				{
					//The upload made new folders: read the tree again
					loadFiles();
				}
				else
				{
					parentNode.add( new DefaultMutableTreeNode( file ) );
				}
			}

			// Checks the file in under the uploading user; the boolean result is not used.
			file.checkIn( user );

			//Notify observers of the changed file and of the new file list
			forceNotify( file );
			// Two notices go out: the file object for its new metadata, and "FILE_LIST" for the
			// change in the tree's shape.
			this.forceNotify( "FILE_LIST" );

			return RequestType.FILE_WRITE_OK;
		}
		else
		{
			return RequestType.FILE_NOT_EXPECTED;
		}
	}

	/**
	 * A checked-out file is refused. File.delete fails on a non-empty folder, which returns
	 * FILE_IO_ERROR and leaves the tree unchanged.
	 */
	public int deleteFile( URI fileURI )
	{
		DefaultMutableTreeNode node = getNodeForFile( fileURI );
		ProColFile file = getFileInTree( fileURI );
		if( node == null )
		{
			return RequestType.FILE_NOT_FOUND;
		}
		if( file.isCheckedOut() )
		{
			return RequestType.FILE_CHECKED_OUT;
		}

		if( file.delete() )
		{
			node.removeFromParent();
			this.forceNotify( "FILE_LIST" );
			return RequestType.FILE_OK;
		}
		else
		{
			return RequestType.FILE_IO_ERROR;
		}
	}

	/**
	 * The target must resolve inside the files folder and must not exist yet; otherwise
	 * FILE_IO_ERROR or FILE_EXISTS is returned.
	 */
	public int moveFile( URI fileURI, URI newFileURI )
	{
		if( ! isInProjectFiles( newFileURI ) )
		{
			return RequestType.FILE_IO_ERROR;
		}
		DefaultMutableTreeNode node = getNodeForFile( fileURI );
		ProColFile file = getFileInTree( fileURI );
		if( node == null )
		{
			return RequestType.FILE_NOT_FOUND;
		}
		ProColFile newFile = new ProColFile( projectFilesURI.resolve( newFileURI ) );
		// Looked up before mkdirs, so null means the target folder has no node and the tree must
		// be reread after the move.
		DefaultMutableTreeNode targetNode = getNodeForFile(
			projectFilesURI.relativize(
				projectFilesURI.resolve( newFile.getParentFile().toURI() ) ) );

		//Create any parents
		newFile.getParentFile().mkdirs();

		if( ! newFile.exists() )
		{
			if( file.renameTo( newFile ) )
			{
				//Move its versions file too
				URI newVersionsURI = versionsURI.resolve(
					projectFilesURI.relativize(
						new File(
							newFile.getPath() +
							versionsSuffix ).toURI() ) );
				new File( newVersionsURI ).getParentFile().mkdirs();
				file.getVersionsFile().renameTo( new File( newVersionsURI ) );
				newFile.setVersionsFile( newVersionsURI );
				//A folder's contents keep their versions in a folder of the same path
				new File( versionsURI.resolve( projectFilesURI.relativize( file.toURI() ) ) ).renameTo(
					new File( versionsURI.resolve( projectFilesURI.relativize( newFile.toURI() ) ) ) );

				if( targetNode == null )
				{
					//The move made new folders: read the tree again
					loadFiles();
				}
				else
				{
					DefaultMutableTreeNode newNode = new DefaultMutableTreeNode( newFile );
					targetNode.add( newNode );
					// Fills in children when the moved item is a folder, giving each child a
					// versions path under the new location.
					loadFile( newNode );
					node.removeFromParent();
				}
				this.forceNotify( "FILE_LIST" );
				return RequestType.FILE_OK;
			}
			else
			{
				return RequestType.FILE_IO_ERROR;
			}
		}
		else
		{
			return RequestType.FILE_EXISTS;
		}
	}

	/**
	 * makeDir chooses between mkdirs and createNewFile; a parent that has no tree node causes a
	 * full reload.
	 */
	public int newFile( URI fileURI, boolean makeDir )
	{
		if( ! isInProjectFiles( fileURI ) )
		{
			return RequestType.FILE_IO_ERROR;
		}
		ProColFile file = new ProColFile( projectFilesURI.resolve( fileURI ) );
		DefaultMutableTreeNode parentNode = getNodeForFile( projectFilesURI.relativize( projectFilesURI.resolve( file.getParentFile().toURI() ) ) );

		if( ! file.exists() )
		{
			//Add versions file, for a folder too, as loadFile does
			file.setVersionsFile( versionsURI.resolve(
				projectFilesURI.relativize(
					new File(
						file.getPath() +
						versionsSuffix ).toURI() ) ) );
			boolean success = false;
			if( makeDir )
			{
				success = file.mkdirs();
			}
			else
			{
				try
				{
					success = file.createNewFile();
				}
				catch( IOException ioe )
				{
					return RequestType.FILE_IO_ERROR;
				}
			}

			if( success )
			{
				if( parentNode == null )
				{
					//New folders were made on the way: read the tree again
					loadFiles();
				}
				else
				{
					parentNode.add( new DefaultMutableTreeNode( file ) );
				}
				this.forceNotify( "FILE_LIST" );
				return RequestType.FILE_OK;
			}
			else
			{
				return RequestType.FILE_IO_ERROR;
			}
		}
		else
		{
			return RequestType.FILE_EXISTS;
		}
	}

	/**
	 * Only clears the root; addConnection uses the null root to know it must reload.
	 */
	public void unloadFiles()
	{
		ProColServer.printInfo( "Unloading files for " + name + " project." );
		projectFilesRootNode = null;
	}


//private methods --------------------------------------------------------

	/**
	 * Reads the project properties and extracts the options used by this project
	 *
	 */
	private void initOptions()
	{
		//Project files directory
		projectFilesURI   = getRootURI( "files.dir", "files", true );
		// Only the files, versions, backup and private-message folders are created when missing;
		// the other four may not exist.
		versionsURI       = getRootURI( "versions.dir", "versions", true );
		backupURI         = getRootURI( "backup.dir", "backup", true );
		privateMessagesURI= getRootURI( "privatemessages.dir", "privmsg", true );
		publicMessagesURI = getRootURI( "publicmessages.dir", "publicmsg", false );
		todoListURI       = getRootURI( "todolist.dir", "todo", false );
		bugListURI        = getRootURI( "buglist.dir", "bugs", false );
		calendarURI       = getRootURI( "calendar.dir", "calendar", false );

		versionsSuffix    = projectProps.getProperty( "versions.suffix", ".versions" );
		versionsAllowNoChange = projectProps.getProperty( "versions.allownochange", "false" ).equals( "true" );

		// A backup.number that is not an integer throws NumberFormatException out of the
		// constructor.
		numBackups        = Integer.parseInt( projectProps.getProperty( "backup.number", "3" ) );
		backupSuffix      = projectProps.getProperty( "backup.suffix", "~" );
		// Only the exact string "true" enables a flag, so "TRUE" or "yes" counts as false.
		makeBackups       = projectProps.getProperty( "backup.enabled", "true" ).equals( "true" );

		allowAnonymousLogin = projectProps.getProperty( "users.anonymous", "deny" ).equals( "allow" );
		String userStr = projectProps.getProperty( "users.allow", "" );
		// Both comma and space act as delimiters, so "alice, bob" yields "alice" and "bob".
		StringTokenizer users = new StringTokenizer( userStr, ", " );
		while( users.hasMoreTokens() )
		{
			String user = users.nextToken().trim();
			allowedUsers.add( user );
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The separator-ended prefix stops a sibling
	 * from matching: with base /p/files, the path "../files2/x" becomes /p/files2/x, which does
	 * not start with "/p/files/".
	 */
	private boolean isInProjectFiles( URI uri )
	{
		try
		{
			String base = new File( projectFilesURI ).getCanonicalPath();
			String path = new File( projectFilesURI.resolve( uri ) ).getCanonicalPath();
			String prefix = base.endsWith( File.separator ) ? base : base + File.separator;
			return path.equals( base ) || path.startsWith( prefix );
		}
		catch( IOException ioe )
		{
			return false;
		}
		catch( IllegalArgumentException iae )
		{
			// File(URI) throws this when the resolved URI is not an absolute file URI, for example
			// one with another scheme.
			return false;
		}
	}

	private URI getRootURI( String property, String defaultName, boolean create )
	{
		// The property value is taken relative to the project directory.
		File dir = new File( projectURI.getPath() + File.separator + projectProps.getProperty( property, defaultName ) );
		if( ! dir.exists() && create )
		{
			dir.mkdirs();
			ProColServer.printInfo( "Empty project directory created: " + dir.getPath() );
		}
		// File.toURI adds a trailing slash only when the directory exists, so a missing, uncreated
		// folder gives a URI with no slash, and resolve then treats its last segment as a file.
		return dir.toURI();
	}

	private void loadFiles( URI path )
	{
		ProColFile root = new ProColFile( path );
		// The root node wraps the given folder; the "FILE_LIST" notice is sent only after the full
		// recursive build.
		projectFilesRootNode = new DefaultMutableTreeNode( root );
		loadFile( projectFilesRootNode );
		this.forceNotify( "FILE_LIST" );
	}

	/**
	 * Builds the tree depth-first. listFiles returns null for a plain file, which ends the
	 * recursion, and siblings are ordered by ProColFileComparator.
	 */
	private void loadFile( DefaultMutableTreeNode node )
	{
		File dir = (File)node.getUserObject();
		File[] fileList;
		if( ( fileList = dir.listFiles() ) != null )
		{
			Arrays.sort( fileList, new ProColFileComparator() );
			for( int i = 0; i < fileList.length; i++ )
			{
				ProColFile file = new ProColFile( fileList[i].getPath() );

				//Set which file is its versions file
				file.setVersionsFile(
					versionsURI.resolve(
						projectFilesURI.relativize(
							new File(
								file.getPath() +
								versionsSuffix ).toURI() ) ) );

				//Load recursively
	 			DefaultMutableTreeNode fileNode = new DefaultMutableTreeNode( file );
				node.add( fileNode );
				loadFile( fileNode );
			}
		}
	}
}
