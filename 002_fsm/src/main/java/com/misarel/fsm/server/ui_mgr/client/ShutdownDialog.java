package com.misarel.fsm.server.ui_mgr.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal confirmation before every FSM client is ordered to shut down. setVisible(true) returns
 * when the dialog is closed; shouldSend then tells whether the user confirmed.
 */
public class ShutdownDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = 7720314285412604623L;
    private JButton btnShutdown;
    private JButton btnCancel;
    /**
     * Closing the window leaves this false, so only the Shutdown button confirms.
     */
    private boolean send = false;

    /**
     * @param owner The frame the dialog belongs to.
     */
    public ShutdownDialog(Frame owner) {
        super(owner, "Client Shutdown", true);
        JPanel buttonPanel;
        JLabel lblQuestion;

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        lblQuestion = new JLabel("Shut down all FSM clients connected to this server?");
        lblQuestion.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        getContentPane().add(lblQuestion, BorderLayout.CENTER);

        /* the shutdown and cancel buttons; cancel is the default */
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        btnShutdown = new JButton("Shutdown");
        btnShutdown.addActionListener(this);
        buttonPanel.add(btnShutdown);
        btnCancel = new JButton("Cancel");
        btnCancel.addActionListener(this);
        buttonPanel.add(btnCancel);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // Enter presses Cancel, so a stray key press does not shut every client down.
        getRootPane().setDefaultButton(btnCancel);

        /* the size is needed before the caller centers the dialog */
        pack();
    }

    /**
     * Handle the Shutdown and Cancel buttons.
     *
     * @param e The button click.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Any source other than the Shutdown button counts as a refusal.
        send = (e.getSource() == btnShutdown);
        dispose();
    }

    /**
     * @return true if the user confirmed the client shutdown.
     */
    public boolean shouldSend() {
        return send;
    }
}
