package com.zenvitia.procol.server.gui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.gjt.sp.jedit.View;

/**
 * The dockable procol.server.dockable.log: the log of a server running inside jEdit.
 */
public class ProColServerDockableLog extends JPanel
{
  /** The lines logged so far */
  private JTextArea logArea = new JTextArea();
  
  public ProColServerDockableLog(View view,
                                 String position)
  {
    super(new BorderLayout());
    // The user cannot edit the area, but append still adds lines.
    logArea.setEditable(false);
    add(new JScrollPane(logArea),BorderLayout.CENTER);
  }
  
  /**
   * Appends an error line to the log.
   *
   * @param       line the line to append
   */
  public void printErr(String line)
  {
    // Error lines and information lines are written the same way.
    logArea.append(line + "\n");
  }
  
  /**
   * Appends an information line to the log.
   *
   * @param       line the line to append
   */
  public void printInfo(String line)
  {
    logArea.append(line + "\n");
  }
}
