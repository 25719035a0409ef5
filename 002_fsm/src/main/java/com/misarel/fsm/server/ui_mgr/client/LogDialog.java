package com.misarel.fsm.server.ui_mgr.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the server status that was just written to the status log, read-only, with a Close
 * button.
 */
public class LogDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = 3530566129120519867L;
    private JTextArea txtLog;
    private JButton btnClose;

    /**
     * @param owner The frame the dialog belongs to.
     */
    public LogDialog(Frame owner) {
        // false makes the dialog modeless, so the owner stays usable while the log is shown.
        super(owner, "Server Status Log", false);
        JPanel buttonPanel;

        // Closing the window disposes the dialog just as the Close button does.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        /* the read-only status text */
        txtLog = new JTextArea(25, 60);
        txtLog.setEditable(false);
        txtLog.setFont(new Font("Monospaced", Font.PLAIN, 12));
        JScrollPane scrollPane = new JScrollPane(txtLog);
        scrollPane.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(5, 5, 5, 5),
                scrollPane.getBorder()));
        getContentPane().add(scrollPane, BorderLayout.CENTER);

        /* the close button */
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        btnClose = new JButton("Close");
        btnClose.addActionListener(this);
        buttonPanel.add(btnClose);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        // The dialog is packed first because setLocationRelativeTo centers it using the packed
        // size.
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Set the status text to show.
     *
     * @param text The status of the server.
     */
    public void setText(String text) {
        txtLog.setText(text);
        // This moves the caret to the start so the scroll pane shows the top of the new text
        // rather than wherever the caret ended up.
        txtLog.setCaretPosition(0);
    }

    /**
     * Close the dialog.
     *
     * @param e The click on the Close button.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        dispose();
    }
}
