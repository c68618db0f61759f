/*
 * Drives one static ProColClient shared by every dockable. Its buttons forward to the client's
 * requests, most of them passing the tree's selected paths. The panel observes the client from
 * construction, the client's incoming message handler once connect succeeds, and the open project
 * once a "PROJECT" notice arrives. update turns those notices into the login-to-project chain,
 * dialogs, tree reloads and the user list. Swing changes are queued with invokeLater, so they run
 * on the event thread whichever thread sends the notice.
 */
package com.zenvitia.procol.client.gui;

import com.zenvitia.procol.client.model.ProColClientProject;
import com.zenvitia.procol.client.model.ProColClientUser;
import com.zenvitia.procol.client.net.ProColClient;
import com.zenvitia.procol.common.model.ProColFile;
import com.zenvitia.procol.common.net.ProColIncomingMessage;
import com.zenvitia.procol.common.net.RequestType;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.gjt.sp.jedit.View;

/**
 * The client dockable: connects to a server, logs in, opens a project and shows its file tree,
 * with a control for each job of the ProColClient, and who is online.
 */
public class ProColClientDockable extends JPanel implements Observer {
    /** The one client, made by the first dockable. */
    public static ProColClient client;
    /** The dockable shown last. */
    public static ProColClientDockable proColPanel;

    /** Who is online, and notices of what arrived. */
    public UserPanel userPanel = new UserPanel();

    private JTextField host = new JTextField("localhost", 12);
    /**
     * The text is trimmed and parsed with Integer.parseInt only when Connect is pressed.
     */
    private JTextField port = new JTextField("4937", 5);
    /**
     * This placeholder root stays until refreshTree installs a model.
     */
    private JTree tree = new JTree(new DefaultMutableTreeNode("Not connected"));
    private JLabel status = new JLabel(" ");
    private JProgressBar progress = new JProgressBar();

    public ProColClientDockable(View view, String position) {
        super(new BorderLayout());
        // Each new dockable becomes the one that the static dialogs and the login window are
        // placed over.
        proColPanel = this;
        // The client is made only once and shared, so a second dockable reuses the first one's
        // connection and state.
        if (client == null) {
            client = new ProColClient();
        }
        // Only the client is observed here; the message handler and the project are observed
        // later, in connect and update.
        client.addObserver(this);

        JPanel connection = new JPanel();
        connection.add(new JLabel("Server:"));
        connection.add(host);
        connection.add(port);
        // A grid of four buttons a row.
        JPanel buttons = new JPanel(new GridLayout(0, 4));
        button(buttons, "Connect", e -> connect());
        button(buttons, "Disconnect", e -> disconnect());
        button(buttons, "Kill Server", e -> client.killServerRemotely());
        button(buttons, "Close Project", e -> {
            client.closeProject();
            refreshTree();
        });
        button(buttons, "Project Info", e -> client.getProjectInfo());
        button(buttons, "File History", e -> {
            if (selectedFile() != null) {
                // The server gets the path relative to the project's files folder: with the folder
                // file:/p/ and the file file:/p/src/A.java, it gets "src/A.java".
                client.getFileHistory(client.getProject().getProjectFilesURI().relativize(selectedFile().toURI()).toString());
            }
        });
        button(buttons, "Download", e -> {
            // Download, Check Out, Rename and Delete send the whole selection and do nothing when
            // no row is selected.
            if (tree.getSelectionPaths() != null) {
                client.downloadFile(tree.getSelectionPaths());
            }
        });
        button(buttons, "Snapshot", e -> client.downloadSnapshot());
        button(buttons, "Check Out", e -> {
            if (tree.getSelectionPaths() != null) {
                client.checkOutFile(tree.getSelectionPaths());
            }
        });
        button(buttons, "Update", e -> {
            if (selectedFile() != null) {
                client.updateFile(selectedFile());
            }
        });
        button(buttons, "Upload Files", e -> client.uploadFiles());
        button(buttons, "Upload Folders", e -> client.uploadDirs());
        // New File and New Folder pass the selection even when it is null.
        button(buttons, "New File", e -> client.newFile(tree.getSelectionPaths()));
        button(buttons, "New Folder", e -> client.newDir(tree.getSelectionPaths()));
        button(buttons, "Rename", e -> {
            if (tree.getSelectionPaths() != null) {
                client.renameFile(tree.getSelectionPaths());
            }
        });
        button(buttons, "Delete", e -> {
            if (tree.getSelectionPaths() != null) {
                client.deleteFile(tree.getSelectionPaths());
            }
        });
        JPanel top = new JPanel(new BorderLayout());
        top.add(connection, BorderLayout.NORTH);
        top.add(buttons, BorderLayout.CENTER);

        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            public Component getTreeCellRendererComponent(JTree t, Object value, boolean selected, boolean expanded,
                    boolean leaf, int row, boolean focus) {
                super.getTreeCellRendererComponent(t, value, selected, expanded, leaf, row, focus);
                // The cast holds for every model used here, since both the placeholder and the
                // project tree are made of DefaultMutableTreeNodes.
                Object file = ((DefaultMutableTreeNode) value).getUserObject();
                ProColClientProject project = client.getProject();
                if (file instanceof ProColFile && project != null) {
                    // The project's files folder relativizes to the empty path, which is how the
                    // root is told apart below.
                    String path = project.getProjectFilesURI().relativize(((ProColFile) file).toURI()).toString();
                    // info is {version, holder}, with an empty holder when the file is not checked
                    // out, or null when the path is not in the server's listing.
                    String[] info = project.getFileInfo(path);
                    // A folder gets the open or closed folder icon even when it is empty and would
                    // otherwise be drawn as a leaf.
                    if (((ProColFile) file).isDirectory()) {
                        setIcon(expanded ? getOpenIcon() : getClosedIcon());
                    }
                    // The root shows the project name. A listed file shows its name, version and
                    // holder, such as "A.java 1.2.3 (checked out by ann)", or just "A.java 1.2.3"
                    // when no one holds it. Folders and unlisted files show only their name.
                    setText(path.length() == 0 ? project.getName() : ((ProColFile) file).getName()
                            + (info == null || ((ProColFile) file).isDirectory() ? ""
                            : " " + info[0] + (info[1].length() > 0 ? " (checked out by " + info[1] + ")" : "")));
                }
                // Nodes that hold no ProColFile, such as "Not connected", keep the text the
                // default renderer gave them.
                return this;
            }
        });

        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(status, BorderLayout.CENTER);
        bottom.add(progress, BorderLayout.EAST);
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(tree), BorderLayout.CENTER);
        add(userPanel, BorderLayout.EAST);
        add(bottom, BorderLayout.SOUTH);
    }

    /**
     * These two can be called from any thread; the status text and the bar change only on the
     * event thread.
     */
    public void startProgress(final String text) {
        SwingUtilities.invokeLater(() -> {
            status.setText(text);
            progress.setIndeterminate(true);
        });
    }

    public void stopProgress() {
        SwingUtilities.invokeLater(() -> {
            status.setText(" ");
            progress.setIndeterminate(false);
        });
    }

    public static void displayError(String title, String text) {
        show(title, text, JOptionPane.ERROR_MESSAGE);
    }

    public static void displayInfo(String title, String text) {
        show(title, text, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Acts on what the client, its message handler and its project tell their observers.
     */
    public void update(Observable o, Object arg) {
        if (arg instanceof ProColIncomingMessage) {
            final ProColIncomingMessage message = (ProColIncomingMessage) arg;
            // The reply's bytes are decoded with the platform's default charset.
            final String text = new String(message.data);
            switch (message.requestCode) {
            // Login is done: the user is marked authenticated, the progress shown during login
            // stops, and the project list is asked for, which continues below.
            case RequestType.AUTHENTICATION_OK:
                client.getUser().setAuthenticated(true);
                stopProgress();
                client.getProjectList();
                break;
            case RequestType.PROJECT_LIST:
                SwingUtilities.invokeLater(() -> {
                    // Project names come one per line. split gives at least one element even for
                    // empty data, so projects[0] always exists as the preselected choice.
                    Object[] projects = text.split("\n");
                    Object project = JOptionPane.showInputDialog(this, "Choose a project to open", "Open Project",
                            JOptionPane.QUESTION_MESSAGE, null, projects, projects[0]);
                    // Cancelling the chooser gives null, so no project is joined.
                    if (project != null) {
                        client.joinProject((String) project);
                    }
                });
                break;
            case RequestType.PROJECT_INFO:
                displayInfo("Project Info", text);
                break;
            case RequestType.FILE_HISTORY:
                displayInfo("File History", text);
                break;
            default:
            }
        } else if (o instanceof ProColClientProject) {
            // a file's version or holder changed, or a file came: reload the tree, keeping selection and expansion
            SwingUtilities.invokeLater(() -> {
                // reload collapses the tree, so the expanded paths and the selection are saved
                // first. The nodes stay the same objects, so the saved paths still match
                // afterwards.
                Enumeration expanded = tree.getExpandedDescendants(new TreePath(tree.getModel().getRoot()));
                TreePath[] selection = tree.getSelectionPaths();
                ((DefaultTreeModel) tree.getModel()).reload();
                // getExpandedDescendants gives null when the root itself is not expanded.
                while (expanded != null && expanded.hasMoreElements()) {
                    tree.expandPath((TreePath) expanded.nextElement());
                }
                tree.setSelectionPaths(selection);
            });
        } else if ("USERLIST".equals(arg)) {
            userPanel.setUsers(client.getUserList());
        } else {
            // A project was joined. Observing it routes its later changes to the reload branch
            // above, which keeps the expansion.
            if ("PROJECT".equals(arg)) {
                client.getProject().addObserver(this);
            }
            // Any other notice rebuilds the model from scratch, losing the selection, then expands
            // everything.
            refreshTree();
        }
    }

    private void connect() {
        // A second Connect while connected does nothing, so it never opens a second connection.
        if (client.isConnected()) {
            return;
        }
        // The user starts with no name until LoginFrame sets one.
        client.setUser(new ProColClientUser(null));
        if (client.connectToServer(host.getText(), Integer.parseInt(port.getText().trim()))) {
            // The message handler is observed only after a successful connection, since update
            // needs it for login and project replies.
            client.getIMH().addObserver(this);
        }
    }

    private void disconnect() {
        // A logged-in session goes through client.disconnect(), a connection not yet logged in is
        // only closed, and nothing happens when neither holds.
        if (client.isAuthenticated()) {
            client.disconnect();
        } else if (client.isConnected()) {
            client.close();
        }
    }

    private void refreshTree() {
        SwingUtilities.invokeLater(() -> {
            ProColClientProject project = client.getProject();
            DefaultMutableTreeNode root = project == null ? null : project.getProjectFilesRootNode();
            // Without a project tree, the placeholder tells apart a connection with no project
            // from no connection at all.
            tree.setModel(new DefaultTreeModel(root != null ? root
                    : new DefaultMutableTreeNode(client.isConnected() ? "No project open" : "Not connected")));
            // getRowCount grows as rows open, so this loop reaches nested folders. Opening row 0
            // (the root) shows src as row 1, which is then opened in turn.
            for (int i = 0; i < tree.getRowCount(); i++) {
                tree.expandRow(i);
            }
        });
    }

    private ProColFile selectedFile() {
        TreePath path = tree.getSelectionPath();
        // This gives null when nothing is selected or when the lead selection is a placeholder
        // node.
        Object file = path == null ? null : ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
        return file instanceof ProColFile ? (ProColFile) file : null;
    }

    private static void button(JPanel panel, String label, ActionListener action) {
        JButton button = new JButton(label);
        button.addActionListener(action);
        panel.add(button);
    }

    private static void show(final String title, final String text, final int type) {
        SwingUtilities.invokeLater(() -> {
            // The area is one row taller than the text's line count, up to 20 rows. Three lines
            // get 4 rows; 50 lines get 20 rows and scroll.
            JTextArea area = new JTextArea(text, Math.min(20, text.split("\n").length + 1), 50);
            area.setEditable(false);
            // This is static, so the dialog is centred over the last dockable shown.
            JOptionPane.showMessageDialog(proColPanel, new JScrollPane(area), title, type);
        });
    }

    /**
     * Who is online, private messages to them, and notices of what arrived.
     */
    public static class UserPanel extends JPanel {
        /**
         * setUsers fills this list; its entries are read back as Strings.
         */
        private JList users = new JList();
        JTextArea notices = new JTextArea(6, 16);

        UserPanel() {
            super(new BorderLayout());
            JPanel buttons = new JPanel(new GridLayout(0, 1));
            button(buttons, "User Info", e -> {
                // User Info sends nothing when no user is selected.
                if (users.getSelectedValue() != null) {
                    client.getUserInfo((String) users.getSelectedValue());
                }
            });
            button(buttons, "Private Message", e -> sendPrivateMessage());
            notices.setEditable(false);
            notices.setLineWrap(true);
            notices.setWrapStyleWord(true);
            add(new JLabel("Online"), BorderLayout.NORTH);
            add(new JScrollPane(users), BorderLayout.CENTER);
            JPanel bottom = new JPanel(new BorderLayout());
            bottom.add(buttons, BorderLayout.NORTH);
            bottom.add(new JScrollPane(notices), BorderLayout.CENTER);
            add(bottom, BorderLayout.SOUTH);
        }

        public void newPrivateMessage() {
            notice("A private message has arrived.");
        }

        public void newPublicMessage() {
            notice("A public message has been posted.");
        }

        public void newTodoListItem() {
            notice("The todo list has changed.");
        }

        public void newBugListItem() {
            notice("The bug list has changed.");
        }

        void setUsers(final Vector userList) {
            // The client's Vector is handed to the list as it is, on the event thread.
            SwingUtilities.invokeLater(() -> users.setListData(userList));
        }

        private void notice(final String text) {
            // Each notice is one appended line, added on the event thread so any thread may call
            // the public notice methods.
            SwingUtilities.invokeLater(() -> notices.append(text + "\n"));
        }

        private void sendPrivateMessage() {
            // The recipient starts as the selected user, and can be edited.
            JTextField to = new JTextField(users.getSelectedValue() == null ? "" : (String) users.getSelectedValue());
            JTextField subject = new JTextField();
            JTextArea text = new JTextArea(8, 30);
            Object[] fields = {"To:", to, "Subject:", subject, "Message:", new JScrollPane(text)};
            if (JOptionPane.showConfirmDialog(this, fields, "Private Message", JOptionPane.OK_CANCEL_OPTION)
                    == JOptionPane.OK_OPTION) {
                // Both fields are checked after trimming; an empty body is allowed. The recipient
                // is sent trimmed, but the subject is sent as typed.
                if (subject.getText().trim().length() == 0 || to.getText().trim().length() == 0) {
                    displayError("Private Message", "A private message needs a recipient and a subject.");
                } else {
                    client.addPrivateMessage(to.getText().trim(), subject.getText(), text.getText());
                }
            }
        }
    }
}
