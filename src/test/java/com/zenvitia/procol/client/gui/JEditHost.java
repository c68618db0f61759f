package com.zenvitia.procol.client.gui;

import com.zenvitia.procol.ProColPlugin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.gjt.sp.jedit.View;
import org.gjt.sp.jedit.gui.DockableWindowFactory;
import org.gjt.sp.jedit.jEdit;

/**
 * jEdit running in the test's JVM (under Xvfb), with the plugin's start and dockables, and ways to
 * answer the dialogs the plugin opens.
 */
public class JEditHost {
    private static View view;

    /** Starts jEdit once; withEditServer for the server dockable, which checks jEdit's own port. */
    public static View start(boolean withEditServer) throws Exception {
        // jEdit starts only once per JVM; later calls return the same view.
        if (view == null) {
            new ProColPlugin().start();
            String settings = Files.createTempDirectory("jedit").toString();
            jEdit.main(withEditServer ? new String[] {"-settings=" + settings, "-nosplash"}
                    : new String[] {"-settings=" + settings, "-nosplash", "-noserver"});
            // This waits up to 600 × 100 ms, a minute, for startup and a first view, and goes on
            // even if that time runs out.
            for (int i = 0; i < 600 && (!jEdit.isStartupDone() || jEdit.getActiveView() == null); i++) {
                Thread.sleep(100);
            }
            Properties props = new Properties();
            props.load(ProColPlugin.class.getResourceAsStream("/ProCol.props"));
            for (String key : props.stringPropertyNames()) {
                jEdit.setProperty(key, props.getProperty(key));
            }
            DockableWindowFactory.getInstance().loadDockableWindows(null, ProColPlugin.class.getResource("/dockables.xml"), null);
            // a view made now knows the plugin's dockables
            SwingUtilities.invokeAndWait(() -> {
                View first = jEdit.getActiveView();
                view = jEdit.newView(first);
                // The new view is made first, because closing jEdit's last view ends jEdit.
                jEdit.closeView(first);
            });
        }
        return view;
    }

    /** Waits for a dialog to show, and returns all the text it shows. */
    public static String dialogText() throws Exception {
        return textOf(waitForDialog());
    }

    /** All the text a window or panel shows. */
    public static String textOf(Container container) {
        StringBuilder text = new StringBuilder();
        collect(container, text);
        return text.toString();
    }

    /** Waits for a dialog, types the answer into its first text field (if any) and presses a button, or the default one. */
    public static void answer(final String text, final String button) throws Exception {
        final JDialog dialog = waitForDialog();
        SwingUtilities.invokeAndWait(() -> {
            JTextField field = find(dialog, JTextField.class, null);
            // A null text leaves the field unchanged, and a dialog without a field is only
            // clicked.
            if (field != null && text != null) {
                field.setText(text);
            }
            (button == null ? dialog.getRootPane().getDefaultButton() : find(dialog, AbstractButton.class, button)).doClick();
        });
    }

    /** Waits for jEdit's file dialog, goes to the folder and chooses it. */
    public static void chooseFolder(final String folder) throws Exception {
        final JDialog dialog = waitForDialog();
        SwingUtilities.invokeAndWait(() -> {
            JTextField path = find(dialog, JTextField.class, null);
            path.setText(folder);
            path.postActionEvent();
        });
        // The file dialog gets a second to list the folder before its default button chooses it.
        Thread.sleep(1000);
        SwingUtilities.invokeAndWait(() -> dialog.getRootPane().getDefaultButton().doClick());
    }

    /** Closes the dialogs that are showing. */
    public static void closeDialogs() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    window.dispose();
                }
            }
        });
    }

    private static JDialog waitForDialog() throws Exception {
        // This waits 200 × 50 ms, about 10 seconds, for a dialog.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                // The first showing dialog is taken; with several open, which one comes first
                // depends on the order of Window.getWindows.
                if (window instanceof JDialog && window.isShowing()) {
                    // The pause lets the dialog finish laying out its parts before they are read
                    // or clicked.
                    Thread.sleep(200);
                    return (JDialog) window;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog showed");
    }

    private static <T> T find(Container container, Class<T> type, String label) {
        for (Component component : container.getComponents()) {
            // Passing a label assumes type is a button class, since the component is cast to
            // AbstractButton.
            if (type.isInstance(component) && (label == null || label.equals(((AbstractButton) component).getText()))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(Container container, StringBuilder text) {
        for (Component component : container.getComponents()) {
            if (component instanceof JTextComponent) {
                text.append(((JTextComponent) component).getText()).append('\n');
            } else if (component instanceof javax.swing.JLabel) {
                text.append(((javax.swing.JLabel) component).getText()).append('\n');
            }
            if (component instanceof Container) {
                collect((Container) component, text);
            }
        }
    }
}
