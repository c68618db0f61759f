/*
 * Checks that the ProCol server can be started and stopped from its jEdit dockable. The test
 * writes a server props file with a free port into a temporary home directory, starts jEdit and
 * opens the dockable on the Swing event thread. It then clicks the buttons and polls the log
 * dockable for the expected messages.
 */
package com.zenvitia.procol.server.gui;

import com.zenvitia.procol.client.gui.JEditHost;
import com.zenvitia.procol.server.RunProColServer;
import com.zenvitia.procol.server.TestServer;

import java.awt.Component;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.gjt.sp.jedit.View;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class ServerDockableTest {

    /**
     * Runs on the event thread and waits until done; clicks every button whose text equals the
     * label, or none if no button matches.
     */
    private static void click(ProColServerDockable dockable, String label) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Component component : dockable.getComponents()) {
                if (component instanceof JButton && label.equals(((JButton) component).getText())) {
                    ((JButton) component).doClick();
                }
            }
        });
    }

    private static void waitForLog(View view, String text) throws Exception {
        // Polls up to 200 times, 50 ms apart, so about 10 seconds before failing.
        for (int i = 0; i < 200; i++) {
            Object log = view.getDockableWindowManager().getDockableWindow("procol.server.dockable.log");
            if (log != null && JEditHost.textOf((ProColServerDockableLog) log).contains(text)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the log never showed " + text);
    }

    @Test
    public void theServerStartsAndStopsInsideJEditAndLogsToItsDockable() throws Exception {
        File home = Files.createTempDirectory("procol").toFile();
        // Binding port 0 makes the OS pick a free port; it is closed again so the server can bind
        // it.
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        TestServer.write(new File(home, ".procol/server/server.props"), "options.procol.server.port=" + port + "\n");
        // Set before jEdit starts, so the home directory holding the props file just written is in
        // place first.
        System.setProperty("user.home", home.getPath());
        View view = JEditHost.start(true);
        // A one-element array lets the lambda hand back the dockable it looks up.
        ProColServerDockable[] dockable = new ProColServerDockable[1];
        SwingUtilities.invokeAndWait(() -> {
            view.getDockableWindowManager().addDockableWindow("procol.server.dockable");
            dockable[0] = (ProColServerDockable) view.getDockableWindowManager().getDockableWindow("procol.server.dockable");
        });
        click(dockable[0], "Start Server");
        waitForLog(view, "ProCol Server running on port " + port);
        assertTrue(RunProColServer.getServer().isWithinJEdit());
        click(dockable[0], "Stop Server");
        waitForLog(view, "ProCol Server Stopped");
    }
}
