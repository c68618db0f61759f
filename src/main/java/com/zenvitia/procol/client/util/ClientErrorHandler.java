package com.zenvitia.procol.client.util;

import com.zenvitia.procol.client.gui.LoginFrame;
import com.zenvitia.procol.client.gui.ProColClientDockable;
import com.zenvitia.procol.client.net.ProColClient;
import com.zenvitia.procol.common.net.ProColIncomingMessage;
import com.zenvitia.procol.common.net.RequestType;

import java.lang.reflect.Field;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Shows the user each error message the server sends, one after another, on the Swing event
 * thread, so that the message handler never waits for the user.
 */
public class ClientErrorHandler implements Runnable {
    private ProColClient client;
    private LinkedList errors = new LinkedList();

    public ClientErrorHandler(ProColClient client) {
        this.client = client;
    }

    public synchronized void addErrorMessage(ProColIncomingMessage message) {
        errors.add(message);
        notifyAll();
    }

    /**
     * Shows the errors as they come, until the client is disconnected and none are left.
     */
    public void run() {
        try {
            while (true) {
                final ProColIncomingMessage message;
                synchronized (this) {
                    while (errors.isEmpty()) {
                        if (!client.isConnected()) {
                            return;
                        }
                        // The timed wait lets the thread notice a disconnect within about a
                        // second, even with no new error.
                        wait(1000);
                    }
                    // Taken under the lock, but shown outside it, so addErrorMessage never blocks
                    // while the user reads.
                    message = (ProColIncomingMessage) errors.removeFirst();
                }
                ProColClientDockable.proColPanel.stopProgress();
                final String failed = describe(message.requestCode);
                // invokeAndWait holds this thread until the dialog closes, so errors appear one at
                // a time.
                SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(ProColClientDockable.proColPanel,
                        failed + "\n" + new String(message.data), "ProCol Error", JOptionPane.ERROR_MESSAGE));
                switch (message.requestCode) {
                case RequestType.USER_ALREADY_LOGGED_IN:
                case RequestType.USER_DOES_NOT_EXIST:
                case RequestType.PASSWORD_FAILED:
                case RequestType.AUTHENTICATION_ERROR:
                    // A failed login opens the login form again once the error is dismissed.
                    new LoginFrame("Login failed: " + failed + ". Please try again.");
                    break;
                default:
                }
            }
        } catch (Exception e) {
            // Any exception, an interrupt included, ends the thread.
            System.err.println("ClientErrorHandler stopped: " + e);
        }
    }

    /**
     * @return What a reply code says, from its name in RequestType.
     */
    public static String describe(int requestCode) {
        Field[] fields = RequestType.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            try {
                // The first int constant with this value names it, as in "PASSWORD FAILED". A code
                // with no name gives its hex, so 255 becomes "Error ff".
                if (fields[i].getType() == int.class && fields[i].getInt(null) == requestCode) {
                    return fields[i].getName().replace('_', ' ');
                }
            } catch (IllegalAccessException e) {
                // public constants are always readable
            }
        }
        return "Error " + Integer.toHexString(requestCode);
    }
}
