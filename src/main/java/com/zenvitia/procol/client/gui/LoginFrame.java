/*
 * Builds a small login window that shows the server's greeting above a user name and password
 * form. Login stores a new, not yet authenticated user on the shared ProColClientDockable.client,
 * sends the name and password through it, and closes the window. Cancel only closes it.
 */
package com.zenvitia.procol.client.gui;

import com.zenvitia.procol.client.model.ProColClientUser;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Shows the server's hello and logs the user in.
 */
public class LoginFrame extends JFrame {
    private JTextField userField = new JTextField(16);
    private JPasswordField passwordField = new JPasswordField(16);

    public LoginFrame(String helloMessage) {
        super("ProCol Login");
        JTextArea hello = new JTextArea(helloMessage);
        hello.setEditable(false);
        hello.setLineWrap(true);
        hello.setWrapStyleWord(true);
        JPanel fields = new JPanel(new GridLayout(0, 2));
        fields.add(new JLabel("User name:"));
        fields.add(userField);
        fields.add(new JLabel("Password:"));
        fields.add(passwordField);
        JButton login = new JButton("Login");
        JButton cancel = new JButton("Cancel");
        JPanel buttons = new JPanel();
        buttons.add(login);
        buttons.add(cancel);
        getContentPane().add(hello, BorderLayout.NORTH);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter in either field presses Login, because it is the root pane's default button.
        getRootPane().setDefaultButton(login);
        login.addActionListener(e -> login());
        cancel.addActionListener(e -> dispose());
        pack();
        // Centres the window over the last dockable shown, or on the screen while proColPanel is
        // still null.
        setLocationRelativeTo(ProColClientDockable.proColPanel);
        // Showing is queued on the event thread because ClientErrorHandler builds this frame from
        // its own thread.
        SwingUtilities.invokeLater(() -> setVisible(true));
    }

    private void login() {
        String name = userField.getText();
        // The user object is replaced before the credentials go out, with authenticated still
        // false; only ProColClientDockable.update sets it true, on AUTHENTICATION_OK.
        ProColClientDockable.client.setUser(new ProColClientUser(name));
        ProColClientDockable.client.authenticateUser(name, new String(passwordField.getPassword()));
        dispose();
    }
}
