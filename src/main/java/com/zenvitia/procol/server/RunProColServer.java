package com.zenvitia.procol.server;

import com.zenvitia.procol.common.net.SSLCommon;
import com.zenvitia.procol.server.net.ProColServer;

/**
 * Starts and stops the ProCol server, on its own or from jEdit.
 */
public final class RunProColServer
{
  /** The server started last */
  private static ProColServer server;
  
  /**
   * @return      the running server
   */
  public static ProColServer getServer()
  {
    return server;
  }
  
  /**
   * Stops the running server; its start then returns.
   */
  public static void stopServer()
  {
    // A server must have been started, since the field is null before the first start.
    server.stopServer();
  }
  
  /**
   * Runs a new server in the calling thread until it is stopped.
   *
   * @param       withinJEdit whether the server runs inside jEdit and logs to its dockable
   */
  public static void startServer(boolean withinJEdit)
  {
    // This must run before the server builds any SSL context, because the JDK reads the property
    // only once.
    SSLCommon.allowAnonymousCipherSuites();
    server = new ProColServer();
    server.setWithinJEdit(withinJEdit);
    // The field is set before run blocks, so stopServer called from another thread finds this
    // server.
    server.run();
  }
  
  /**
   * Starts the server on its own, and ends the program once the server has stopped.
   *
   * @param       args not used
   */
  public static void main(String[] args)
  {
    startServer(false);
    // This ends the program even if other non-daemon threads are still running.
    System.exit(0);
  }
}
