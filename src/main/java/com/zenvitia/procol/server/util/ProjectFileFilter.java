package com.zenvitia.procol.server.util;

import com.zenvitia.procol.server.net.ProColServer;

import java.io.File;
import java.io.FileFilter;

/**
 * Filters Files to determine if they are valid ProCol projects or not.
 */
public class ProjectFileFilter implements FileFilter
{
  /**
   * Determines if the pathName of the file is a valid ProCol project
   *
   * @param       pathName the pathname of the file to be tested
   * @return      whether or not pathName is a valid ProCol project (currently just tests the existence of the proper properties file)
   */
  public boolean accept(File pathName)
  {
    // Verify that all necessary files exist on the pathName Path
    
    File propsFile = new File(new StringBuffer().append(pathName.getPath())
                                                .append(File.separator)
                                                .append(pathName.getName())
                                                .append(".props").toString());
    
    // For example, projects/alpha is a project only if projects/alpha/alpha.props exists. A plain
    // file named alpha fails this test.
    if(!propsFile.exists())
    {
      // Every rejected entry is logged, including stray files in the projects directory.
      ProColServer.printErr(new StringBuffer().append("Invalid project: ")
                                              .append(pathName.getName())
                                              .append(" (")
                                              .append(pathName.getPath())
                                              .append(File.separator)
                                              .append(pathName.getName())
                  .append(".props not found)").toString());
      return false;
    }
    
    return true;
  }
}
