/*
 * Keeps a table of files to upload, with the local File of each row in a Vector at the same index.
 * addFile appends a row with a proposed project path and the next version. upload() sends each
 * Queued row's details with UPLOAD_FILE_INFO and marks it Sending. update then follows the
 * server's replies, matching each reply's path to a Sending row. On UPLOAD_FILE_INFO_OK it queues
 * the file's bytes with UPLOAD_FILE_WRITE, on UPLOAD_FILE_WRITE_OK it marks the row Uploaded, and
 * on an error it marks it Failed. Rows are never removed, so row indexes and file indexes stay
 * aligned.
 */
package com.zenvitia.procol.client.gui;

import com.zenvitia.procol.client.util.ClientErrorHandler;
import com.zenvitia.procol.common.model.ProColFile;
import com.zenvitia.procol.common.net.PacketFactory;
import com.zenvitia.procol.common.net.ProColIncomingMessage;
import com.zenvitia.procol.common.net.RequestType;

import java.awt.BorderLayout;
import java.net.URI;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.gjt.sp.jedit.View;

/**
 * The dockable procol.client.dockable.upload: files queued for an upload, each with its path in
 * the project, a version and a change log, and the result of its upload.
 */
public class UploadPanel extends JPanel implements Observer {
    /**
     * Column 0 holds the local path, which is shown but never sent.
     */
    private static final int PATH = 1, VERSION = 2, CHANGELOG = 3, RESULT = 4;
    private static final String QUEUED = "Queued", SENDING = "Sending";

    private DefaultTableModel rows = new DefaultTableModel(
            new String[] {"File", "Path in project", "Version", "Change log", "Result"}, 0) {
        public boolean isCellEditable(int row, int column) {
            // Only the project path, version and change log can be edited, and only while the row
            // is Queued, so the values already sent cannot change afterwards.
            return column >= PATH && column <= CHANGELOG && QUEUED.equals(getValueAt(row, RESULT));
        }
    };
    /** The local file of each row. */
    private Vector files = new Vector();
    private JTable table = new JTable(rows);

    public UploadPanel(View view, String position) {
        super(new BorderLayout());
        JButton upload = new JButton("Upload");
        upload.addActionListener(e -> upload());
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(upload, BorderLayout.SOUTH);
    }

    /**
     * Queues a file; one inside the project's local folder keeps its path there, any other goes to
     * relPath. The version offered is the one after the file's version on the server.
     */
    public void addFile(ProColFile file, URI relPath) {
        // A file outside the project folder, or any file when no project is open, is uploaded to
        // relPath.
        String path = relPath.toString();
        int[] version = {0, 0, 0};
        if (ProColClientDockable.client.getProject() != null) {
            // relativize gives back the file's absolute URI when the file is outside the folder.
            // With the folder file:/p/, file:/p/a/b.txt becomes "a/b.txt", while file:/q/c.txt
            // stays absolute.
            URI inProject = ProColClientDockable.client.getProject().getProjectFilesURI().relativize(file.toURI());
            if (!inProject.isAbsolute()) {
                path = inProject.toString();
            }
            String[] info = ProColClientDockable.client.getProject().getFileInfo(path);
            if (info != null) {
                // The server's "1.4.2" gives {1,4,2}, and 1.4.3 is offered. A missing number stays
                // 0: "2" leads to 2.0.1. An unlisted file gets 0.0.1.
                String[] numbers = info[0].split("\\.");
                for (int i = 0; i < 3 && i < numbers.length; i++) {
                    version[i] = Integer.parseInt(numbers[i]);
                }
            }
        }
        files.add(file);
        // The row and its File are added together, so both share the same index.
        rows.addRow(new Object[] {file.getPath(), path, version[0] + "." + version[1] + "." + (version[2] + 1), "", QUEUED});
    }

    /**
     * Announces each queued file with UPLOAD_FILE_INFO; its bytes follow once the server agrees.
     */
    public void upload() {
        if (table.isEditing()) {
            // An edit still open is committed first, so the text being typed is the text that gets
            // sent.
            table.getCellEditor().stopCellEditing();
        }
        // Observing again on each click has no effect, because java.util.Observable skips an
        // observer it already holds.
        ProColClientDockable.client.getMessageFactory().addObserver(this);
        for (int i = 0; i < rows.getRowCount(); i++) {
            // Rows that are Sending, Uploaded or Failed are skipped, so pressing Upload again
            // resends nothing.
            if (QUEUED.equals(rows.getValueAt(i, RESULT))) {
                rows.setValueAt(SENDING, i, RESULT);
                // The message body is three lines: the path, the version and the change log.
                ProColClientDockable.client.getPacketFactory().addToQueue(RequestType.UPLOAD_FILE_INFO,
                        rows.getValueAt(i, PATH) + "\n" + rows.getValueAt(i, VERSION) + "\n" + rows.getValueAt(i, CHANGELOG),
                        PacketFactory.NORMAL_PRIORITY);
            }
        }
    }

    /**
     * Follows the server's replies about the files being sent.
     */
    public void update(Observable o, Object arg) {
        if (!(arg instanceof ProColIncomingMessage)) {
            return;
        }
        final ProColIncomingMessage message = (ProColIncomingMessage) arg;
        // The reply's data is taken as the project path of the file it is about.
        final String path = new String(message.data);
        SwingUtilities.invokeLater(() -> {
            for (int i = 0; i < rows.getRowCount(); i++) {
                // A row stays Sending between UPLOAD_FILE_INFO_OK and UPLOAD_FILE_WRITE_OK, so
                // both replies find the same row. When two rows have the same path, the first one
                // matches.
                if (SENDING.equals(rows.getValueAt(i, RESULT)) && path.equals(rows.getValueAt(i, PATH))) {
                    if (message.requestCode == RequestType.UPLOAD_FILE_INFO_OK) {
                        ProColClientDockable.client.getPacketFactory().addToQueue(RequestType.UPLOAD_FILE_WRITE, path,
                                (ProColFile) files.elementAt(i), PacketFactory.NORMAL_PRIORITY);
                    } else if (message.requestCode == RequestType.UPLOAD_FILE_WRITE_OK) {
                        rows.setValueAt("Uploaded", i, RESULT);
                    } else if (message.isError()) {
                        // The error code is shown as its RequestType name, such as "Failed:
                        // PASSWORD FAILED".
                        rows.setValueAt("Failed: " + ClientErrorHandler.describe(message.requestCode), i, RESULT);
                    }
                    // Each reply changes at most one row; a reply that matches no row is ignored.
                    return;
                }
            }
        });
    }
}
