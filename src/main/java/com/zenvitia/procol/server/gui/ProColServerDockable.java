package com.zenvitia.procol.server.gui;

import com.zenvitia.procol.server.RunProColServer;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.gjt.sp.jedit.View;

/**
 * The server dockable: starts and stops a ProCol server inside jEdit. The server logs to the
 * dockable procol.server.dockable.log.
 */
public class ProColServerDockable extends JPanel
{
  /** Starts the server */
  private JButton startButton = new JButton("Start Server");
  /** Stops the server */
  private JButton stopButton = new JButton("Stop Server");
  
  public ProColServerDockable(final View view,
                              String position)
  {
    super(new FlowLayout(FlowLayout.LEFT));
    add(startButton);
    add(stopButton);
    // The state is read from the static server, so a dockable reopened while the server runs shows
    // Stop enabled.
    boolean running = RunProColServer.getServer() != null && RunProColServer.getServer().isRunning();
    startButton.setEnabled(!running);
    stopButton.setEnabled(running);
    
    startButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // the server logs to this dockable, so it must exist before the server starts
        view.getDockableWindowManager().addDockableWindow("procol.server.dockable.log");
        startButton.setEnabled(false);
        stopButton.setEnabled(true);
        // startServer blocks until the server stops, so it runs on its own thread; on the event
        // thread it would freeze jEdit.
        new Thread("ProColServer")
        {
          public void run()
          {
            RunProColServer.startServer(true);
            // When the server returns, however it was stopped, the buttons are reset on the event
            // thread.
            SwingUtilities.invokeLater(new Runnable()
            {
              public void run()
              {
                startButton.setEnabled(true);
                stopButton.setEnabled(false);
              }
            });
          }
        }.start();
      }
    });
    
    stopButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Start is re-enabled only when the server thread returns, not here.
        stopButton.setEnabled(false);
        // Stopping also runs off the event thread, so the user interface never waits on the
        // server.
        new Thread("ProColServerStop")
        {
          public void run()
          {
            RunProColServer.stopServer();
          }
        }.start();
      }
    });
  }
  
  /**
   * Shows an error message without blocking the calling thread.
   *
   * @param       title the title of the message
   * @param       text the message
   */
  public static void displayError(final String title,
                                  final String text)
  {
    // invokeLater lets the server thread report an error without waiting for the dialog to close.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        JOptionPane.showMessageDialog(null,text,title,JOptionPane.ERROR_MESSAGE);
      }
    });
  }
}
