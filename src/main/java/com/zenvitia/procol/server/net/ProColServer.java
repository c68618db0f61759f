package com.zenvitia.procol.server.net;

import com.zenvitia.procol.common.model.ProColFile;
import com.zenvitia.procol.common.model.ProColUser;
import com.zenvitia.procol.common.net.RequestType;
import com.zenvitia.procol.common.net.SSLCommon;
import com.zenvitia.procol.common.util.EnhancedObservable;
import com.zenvitia.procol.server.RunProColServer;
import com.zenvitia.procol.server.gui.ProColServerDockable;
import com.zenvitia.procol.server.gui.ProColServerDockableLog;
import com.zenvitia.procol.server.model.ProColServerProject;
import com.zenvitia.procol.server.util.ProjectFileFilter;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.gjt.sp.jedit.jEdit;

/**
 * The server handles all connections as well as storing server settings, project information, and user information
 * while the server is running.
 */
public final class ProColServer extends EnhancedObservable implements Runnable
{
  
  /** Default location of the server properties file */
  private static final String DEFAULT_PROPS_FILE_NAME = "/com/zenvitia/procol/server/server.props";
  /** Default directory (within each user's home directory) which server settings are stored */
  private static final String DEFAULT_PROCOL_DIR_NAME = new StringBuffer().append(".procol")
                                                                           .append(System.getProperty("file.separator"))
                                                                           .append("server").toString();
  /** Default directory, relative to DEFAULT_PROCOL_DIR_NAME, in which projects are stored */
  private static final String DEFAULT_PROJECTS_DIR_NAME = "projects";
  /** Default name for user properties file, stored within DEFAULT_PROCOL_DIR */
  private static final String DEFAULT_USER_PROPS_NAME = "users.props";
  /** Default name for the settings file, stored within DEFAULT_PROCOL_DIR */
  private static final String DEFAULT_CUSTOM_PROPS_NAME = "server.props";
  
  /** File separator used on the current system */
  private static final String FILE_SEPARATOR = System.getProperty("file.separator");
  
  /** The server socket which accepts incomming connections from clients */
  private static SSLServerSocket serverSocket = null;
  /** All client connections currently active */
  private static Vector connections = new Vector();
  /** Whether the server is running and listening for new connections */
  private boolean serverRunning = false;
  
  /** All current server settings */
  private Properties serverProps;
  /** A list of all users */
  private Properties userProps;
  
  /** Whether the server is running within jEdit */
  private boolean withinJEdit = false;
  
  /** List of projects being served */
  private Vector projectList = new Vector();
  
  /** Directory in which project directories are stored */
  private File projectDir;
  /** Directory in which the server settings and user list are stored */
  private File proColDir;
  /** File used for storing user-defined server settings */
  private File customServerPropsFile;
  /** File used to store user properties */
  private File userPropsFile;
  /** All project directories in projectDir */
  private File[] projectDirs;
  
  /**
   * Prints a message to System.err, explaining that an error has occured. Log format is specified in the server options
   *
   * @param       message the message to print in the log
   */
  public static void printErr(String message)
  {
    // serverProps must exist before any log call. loadProperties creates it before its first log
    // line, so lines logged while settings load use the default pattern unless the defaults
    // resource sets one.
    String line = new StringBuffer().append("[")
                                    .append(new SimpleDateFormat(RunProColServer.getServer()
                                                                                .getProperty("options.procol.server."
                                                                                             + "logtimeformat",
                                                                                             "MM/dd/yy HH:mm:ss"))
                                    .format(new Date())).append("] ERROR: ")
                                    .append(message).toString();
    
    // Inside jEdit the line goes to the log dockable of the last view instead of System.err.
    if(RunProColServer.getServer().isWithinJEdit())
      ((ProColServerDockableLog)jEdit.getLastView().getDockableWindowManager()
                                                   .getDockable("procol.server" + ".dockable.log")).printErr(line);
    else
      System.err.println(line);
  }
  
  /**
   * Prints a message to System.out, simply giving information about what events have occured. Log format is specified
   * in the server options
   *
   * @param       message the message to print in the log
   */
  public static void printInfo(String message)
  {
    String line = new StringBuffer().append("[")
                                    .append(new SimpleDateFormat(RunProColServer.getServer()
                                                                                .getProperty("options.procol.server."
                                                                                             + "logtimeformat",
                                                                                             "MM/dd/yy HH:mm:ss"))
                                    .format(new Date())).append("] ").append(message)
                                    .toString();
    
    if(RunProColServer.getServer().isWithinJEdit())
      ((ProColServerDockableLog)jEdit.getLastView().getDockableWindowManager()
                                                   .getDockable("procol.server" + ".dockable.log")).printInfo(line);
    else
      System.out.println(line);
  }
  
  /**
   * Runs the server - this calls most of the other methods. This method loads project and server information, opens
   * a port, and begins accepting client connections.
   */
  public void run()
  {
    // Must run first: the port, the projects directory and the log time format are all read from
    // serverProps.
    loadProperties();
    
    printInfo("Starting ProCol Server...");
    // Projects are in projectList before the socket opens, so no client can connect before they
    // are loaded.
    initProjects();
    
    if(withinJEdit)  // the jEdit edit server already occupies this port, so move to the next one
      if(jEdit.getEditServer().getPort() == getPort())
      {
        // The port is stored as a string, so the default 4937 becomes "4938". Later getPort()
        // calls, including the message below, report the new port.
        setProperty("options.procol.server.port","" + (getPort() + 1));
        ProColServerDockable.displayError("Port in Use","jEdit has reserved port " +
                                          jEdit.getEditServer().getPort() + " for use with " +
                                          "EditServer.\n" + "The ProCol server will use port " +
                                          getPort() + " instead.\n" +
                                          "Restarting jEdit should allow the ProCol " +
                                          "server to start normally.");
      }
    
    // Attempt to open port
    try
    {
      // The provider is registered before the default factory is requested.
      Security.addProvider(new Provider());
      serverSocket = (SSLServerSocket)(((SSLServerSocketFactory)SSLServerSocketFactory.getDefault())
                                                                                      .createServerSocket(getPort()));
      
      // Set on the listening socket before any accept(), so every accepted socket inherits the
      // enabled suites.
      SSLCommon.enableAnonymousCipherSuites(serverSocket);
    }
    catch(IOException e)
    {
      // If the port cannot be bound, run() ends here and serverRunning stays false.
      printErr("IOException opening server socket channel!");
      return;
    }
    
    // Set only once the port is bound, so isRunning() being true implies a listening socket.
    serverRunning = true;
    
    printInfo(new StringBuffer().append("ProCol Server running on port ")
                                .append(getPort()).toString());
    
    // Listen for connections and create new sockets, ServerConnections as needed
    while(serverRunning)
      try
      {
        // accept() blocks. Each client is tracked in connections so stopServer can close it.
        ServerConnection newConnection = new ServerConnection((SSLSocket)(serverSocket.accept()));
        connections.add(newConnection);
      }
      catch(IOException e)
      {
        // A failed accept is logged and the loop keeps listening. After stopServer closes the
        // socket, accept throws once and is logged here before the loop sees serverRunning is
        // false.
        printErr(new StringBuffer().append("IOException opening socket! ")
                                   .append(e).toString());
      }
    
    printInfo("Stopping ProCol Server...");
    // This closes the per-project connections and empties projectList. The connections vector is
    // emptied by stopServer.
    closeAllConnections();
    printInfo("ProCol Server Stopped");
  }
  
  /**
   * Closes the server port and all active connections.
   */
  public void stopServer()
  {
    // Cleared before the socket is closed, so the accept loop exits instead of waiting again.
    serverRunning = false;
    
    try
    {
      serverSocket.close();
    }
    catch(IOException e)
    {
      printErr("Could not close socket");
    }
    
    // Close and remove all active connections
    for(int i = 0; i < connections.size(); i++)
      closeConnection((ServerConnection)connections.elementAt(i));
    
    // Cleared only after every connection has been closed.
    connections.removeAllElements();
  }
  
  /**
   * Closes a given connection.
   *
   * @param       currentConnection the connection to close
   */
  public void closeConnection(ServerConnection currentConnection)
  {
    currentConnection.close();
  }
  
  /**
   * Closes the connections of every project and removes the projects from the project list.
   */
  public void closeAllConnections()
  {
    for(ListIterator i = projectList.listIterator(); i.hasNext();)
    {
      ((ProColServerProject)(i.next())).closeAllConnections();
      // Removing through the iterator avoids a ConcurrentModificationException. Afterwards no user
      // counts as logged in.
      i.remove();
    }
  }
  
  /**
   * Allows settings of the server to be set.
   *
   * @param       key the extended name of the setting property to set
   * @param       value the value to place in the property
   * @return      the previous settings
   */
  public Object setProperty(String key,
			    String value)
  {
    // Changes only the in-memory settings. Returns the previous value, or null if the key was
    // unset.
    return serverProps.setProperty(key,value);
  }
  
  /**
   * Allows the retreival of server settings
   *
   * @param       key the name of the property to retrieve
   * @return      the value of the requested setting
   */
  public String getProperty(String key)
  {
    return serverProps.getProperty(key);
  }
  
  /**
   * As above, but if the setting is not found in serverProps the defaultValue is returned
   *
   * @param       key the name of the property to retrieve
   * @param       defaultValue the value to return if the setting doesn't exist within serverProps
   * @return      the value of the requested setting
   */
  public String getProperty(String key,
			    String defaultValue)
  {
    return serverProps.getProperty(key,defaultValue);
  }
  
  /**
   * Gets information about the given user
   *
   * @param       key the name of the user information to retrieve
   * @return      the value of the requested user information
   */
  public String getUserProperty(String key)
  {
    return userProps.getProperty(key);
  }
  
  /**
   * Gets user information as above, but with the specified default returned if the key isn't found.
   *
   * @param       key the name of the user information to retrieve
   * @param       defaultValue the vale to return if requested information not found
   * @return      the value of the requested user information
   */
  public String getUserProperty(String key,
				String defaultValue)
  {
    return userProps.getProperty(key,defaultValue);
  }
  
  /**
   * @return      whether the server is running within jEdit
   */
  public boolean isWithinJEdit()
  {
    return withinJEdit;
  }
  
  /**
   * @return      whether the server is running and accepting connections
   */
  public boolean isRunning()
  {
    return serverRunning;
  }
  
  /**
   * @return      the port currently being used by the server
   */
  public int getPort()
  {
    // Falls back to 4937 when unset. A non-numeric value throws NumberFormatException.
    return Integer.parseInt(getProperty("options.procol.server.port","4937"));
  }
  
  /**
   * Verifies that the given username and password are correct.
   *
   * @param       userName user name to look up
   * @param       password password to compare against the user's stored password
   * @return      USER_DOES_NOT_EXIST if userName doesn't exist in the user database,
   *              PASSWORD_FAILED if the password given doesn't match the one given for the provided user name,
   *              USER_ALREADY_LOGGED_IN if the user is already logged in,
   *              or AUTHENTICATION_OK if the password (and username) matched
   */
  public int authenticateUser(String userName,
                              String password)
  {
    int errorCode;
    
    // Order matters: a logged-in user gets USER_ALREADY_LOGGED_IN even with the correct password.
    // The stored password key is "<userName>.password", for example "ann.password". password must
    // not be null. Because it is the receiver of equals, a missing entry compares false and falls
    // through to USER_DOES_NOT_EXIST.
    if(isUserLoggedIn(userName)) // user already logged in
      errorCode = RequestType.USER_ALREADY_LOGGED_IN;
    else if(password.equals(getUserProperty(new StringBuffer().append(userName).append(".password")
                                                              .toString())))
      // user exists and password entered is correct
      errorCode = RequestType.AUTHENTICATION_OK;
    else if(getUserProperty(new StringBuffer().append(userName).append(".password")
                                              .toString()) == null)
      // user not found in user database
      errorCode = RequestType.USER_DOES_NOT_EXIST;
    else
      // password entered is incorrect
      errorCode = RequestType.PASSWORD_FAILED;
    
    return errorCode;
  }
  
  /**
   * Checks if a user is logged in, to any project.
   *
   * @param       userName the user name of the user to search for
   * @return      whether the requested user is logged in to any project on the server
   */
  public boolean isUserLoggedIn(String userName)
  {
    // A user counts as logged in if their name appears in the user list of any loaded project.
    for(int i = 0; i < projectList.size(); i++)
    {
      Vector users = ((ProColServerProject)projectList.elementAt(i)).getUserList();
      
      for(int j = 0; j < users.size(); j++)
        if(userName.equals(users.elementAt(j)))
          return true;
    }
    
    return false;
  }
  
  /**
   * Gets the list of all projects loaded on this server
   *
   * @return      a list of all the projects loaded on this server
   */
  public Vector getProjectList()
  {
    return projectList;
  }
  
  /**
   * Gets a Vector of name Strings of all the ProColProjects on the server which the given user is allowed to access.
   *
   * @param       user the user being searched for
   * @return      a Vector of name Strings of all the ProColProjects on the server the given user is allowed to access
   */
  public Vector getAllowedProjects(ProColUser user)
  {
    Vector returnVector = new Vector();
    Enumeration e = projectList.elements();
    
    while(e.hasMoreElements())
    {
      ProColServerProject currentProject = ((ProColServerProject)e.nextElement());
      
      // Matched by user name. Only projects already in projectList are listed, so not-yet-loaded
      // dynamic projects are absent.
      if(currentProject.getAllowedUsers().contains(user.getName()))
        returnVector.add(currentProject.getName());
    }
    
    return returnVector;
  }
  
  /**
   * Gets the given ProColServerProject via the projectName.
   *
   * @param       projectName name of the project being requested
   * @return      the ProColServerProject specified or null if the project wasn't found
   */
  public ProColServerProject getProject(String projectName)
  {
    // Search for project in already loaded ones
    for(int i = 0; i < projectList.size(); i++)
      if(projectName.equals(((ProColServerProject)(projectList.elementAt(i))).getName()))
        return (ProColServerProject)(projectList.elementAt(i));
    
    // If new projects are allowed to be loaded dynamically, check to see if newly added
    if(getProperty("options.procol.server.projects.dynamicload","false").equals("true"))
    {
      // Every miss rescans the projects directory from disk. This only happens when dynamicload is
      // exactly "true".
      reloadProjectDirs();
      
      for(int i = 0; i < projectDirs.length; i++)
        if(projectDirs[i].getName().equals(projectName))
        {
          // Dynamically loaded projects always get true as the third argument. The name must equal
          // the directory name exactly.
          ProColServerProject newProj = new ProColServerProject(projectDirs[i].toURI(),
                                                                projectName,true);
          // Added so the next lookup finds it in the loop above without another rescan.
          projectList.add(newProj);
          return newProj;
        }
    }
    
    return null;
  }
  
  /**
   * Sets whether the server is running within jEdit.
   *
   * @param       withinJEdit whether the server is running within jEdit
   */
  public void setWithinJEdit(boolean withinJEdit)
  {
    this.withinJEdit = withinJEdit;
  }
  
  /**
   * Closes the server socket
   */
  protected void finalize()
  {
    try
    {
      serverSocket.close();
    }
    catch(IOException e)
    {
      printErr("Could not close socket");
    }
  }
  
  /**
   * Loads all server and user properties.
   */
  private void loadProperties()
  {
    // New objects on every call, so earlier settings, including a changed port, are discarded.
    serverProps = new Properties();
    userProps = new Properties();
    
    // load default server parameters
    try
    {
      // Defaults from the classpath load first. The custom file is loaded over them, so its keys
      // win.
      serverProps.load(ProColServer.class.getResourceAsStream(DEFAULT_PROPS_FILE_NAME));
    }
    catch(IOException e)
    {
      printErr(new StringBuffer().append("Error loading default server properties: ")
                                 .append(e).toString());
    }
    
    // load custom server parameters
    proColDir = new File(new StringBuffer().append(System.getProperty("user.home"))
                                           .append(FILE_SEPARATOR)
                                           .append(DEFAULT_PROCOL_DIR_NAME).toString());
    
    // For example, ~/.procol/server on Unix.
    if(!proColDir.exists()) // procol server directory doesn't exist - create an empty one
    {
      proColDir.mkdirs();
      printInfo(new StringBuffer().append("Empty procol server directory created: ")
                                  .append(proColDir.getPath()).toString());
    }
    
    // The customprops key is read before the custom file loads, so only the defaults can rename
    // the custom file.
    customServerPropsFile = new File(new StringBuffer().append(proColDir.getPath())
                                                       .append(FILE_SEPARATOR)
                                                       .append(getProperty("options."
                                                                           + "procol"
                                                                           + ".server"
                                                                           + ".customprops",
                                                                           DEFAULT_CUSTOM_PROPS_NAME))
                                     .toString());
    
    try(FileInputStream stream = new FileInputStream(customServerPropsFile))
    {      
      serverProps.load(stream);
    }
    catch(FileNotFoundException e) // properties file does not exist - create an empty one
    {
      // With no custom file, an empty one is created and the defaults alone apply.
      try
      {
        customServerPropsFile.createNewFile();
        printInfo(new StringBuffer().append("Empty server properties file created: ")
                                    .append(customServerPropsFile.getPath()).toString());
      }
      catch(IOException ex) // could not create file
      {
        printErr(new StringBuffer().append("IOException creating empty server properties " + "file: ")
                                   .append(customServerPropsFile.getPath()).toString());
      }
    }
    catch(IOException e)
    {
      printErr(new StringBuffer().append("IOException loading server properties: ")
                                 .append(e).toString()); 
    }
    
    // The users.list key is read after the custom file loads, so the custom file can change it.
    userPropsFile = new File(new StringBuffer().append(proColDir.getPath())
                                               .append(FILE_SEPARATOR)
                                               .append(getProperty("options.procol.server.users.list",
                                                                   DEFAULT_USER_PROPS_NAME))
                                     .toString());
    
    try(FileInputStream stream = new FileInputStream(userPropsFile))
    {
      userProps.load(stream);
    }
    catch(FileNotFoundException e)
    {
      try
      {
        userPropsFile.createNewFile();
        printInfo(new StringBuffer().append("Empty user properties file created: ")
                                    .append(userPropsFile.getPath()).toString());
      }
      catch(IOException ex)
      {
        printErr(new StringBuffer().append("IOException creating empty user properties file: ")
                                   .append(userPropsFile.getPath()).toString());
      }
    }
    catch(IOException e)
    {
      printErr(new StringBuffer().append("IOException loading server properties: ")
                                 .append(e).toString()); 
    }
  }
  
  /**
   * Loads any projects in the projects directory and loads any preferences relating to projects
   */
  private void initProjects()
  {
    // Relative to proColDir, for example ~/.procol/server/projects by default.
    projectDir = new ProColFile(new StringBuffer().append(proColDir.getPath())
                                                  .append(FILE_SEPARATOR)
                                                  .append(getProperty("options."
                                                                      + "procol"
                                                                      + ".server."
                                                                      + "projects"
                                                                      + ".dir",
                                                                      DEFAULT_PROJECTS_DIR_NAME)).toString());
    
    if(!projectDir.exists())
    {
      projectDir.mkdirs();
      printInfo(new StringBuffer().append("Empty procol project directory created: ")
                                  .append(projectDir.getPath()).toString());
    }
    
    reloadProjectDirs();
    // Replaces the list, so projects loaded before are dropped.
    projectList = new Vector();
    
    // Load all projects and their information
    for(int i = 0; i < projectDirs.length; i++)
    {
      // The third argument is true only when dynamicload is "false" or unset. getProject loads
      // dynamically only on "true", so any other value gives false here and no dynamic loading.
      ProColServerProject newProject = new ProColServerProject(projectDirs[i].toURI(),
                                                               projectDirs[i].getName(),
                                                               getProperty("options.procol.server."
                                                                           + "projects.dynamicload",
                                                                           "false").equals("false"));
      printInfo(new StringBuffer().append("Project loaded: ")
                                  .append(newProject.getName()).toString());
      projectList.add(newProject);
    }
  }
  
  /**
   * Loads projects from the projects directory
   */
  private void reloadProjectDirs()
  { 
    // Only entries with a matching .props file are kept. Every rejected entry is logged again on
    // each rescan.
    projectDirs = projectDir.listFiles(new ProjectFileFilter());
  }
}
/* :mode=java:tabSize=8:PAGEWIDTH=80: */
