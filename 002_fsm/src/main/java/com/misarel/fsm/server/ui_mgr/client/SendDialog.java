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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Modal dialog in which the user types a message for the FSM clients. setVisible(true) returns
 * when the dialog is closed; shouldSend then tells whether Send was pressed.
 */
public class SendDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = -1835328209718290372L;
    private JTextArea txtMessage;
    private JButton btnSend;
    private JButton btnCancel;
    /**
     * Stays false unless Send is pressed with non-blank text. Cancel or closing the window leaves
     * it false.
     */
    private boolean send = false;

    /**
     * @param owner The frame the dialog belongs to.
     */
    public SendDialog(Frame owner) {
        // true makes the dialog modal, so the caller's setVisible(true) blocks until dispose.
        super(owner, "Client Message", true);
        JPanel buttonPanel;
        JPanel textPanel;

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        /* the message to send */
        textPanel = new JPanel(new BorderLayout(0, 5));
        textPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        textPanel.add(new JLabel("Message to send to all FSM clients:"),
                BorderLayout.NORTH);
        txtMessage = new JTextArea(6, 40);
        txtMessage.setLineWrap(true);
        txtMessage.setWrapStyleWord(true);
        textPanel.add(new JScrollPane(txtMessage), BorderLayout.CENTER);
        getContentPane().add(textPanel, BorderLayout.CENTER);

        /* the send and cancel buttons */
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        btnSend = new JButton("Send");
        btnSend.addActionListener(this);
        buttonPanel.add(btnSend);
        btnCancel = new JButton("Cancel");
        btnCancel.addActionListener(this);
        buttonPanel.add(btnCancel);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        /* the size is needed before the caller centers the dialog */
        pack();
    }

    /**
     * Handle the Send and Cancel buttons.
     *
     * @param e The button click.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == btnSend) {
            /* an empty message is not sent */
            if (txtMessage.getText().trim().equals("")) {
                JOptionPane.showMessageDialog(this, "Enter a message to send.",
                        "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            send = true;
        }
        // Cancel also reaches here, disposing without setting send.
        dispose();
    }

    /**
     * @return true if the user pressed Send.
     */
    public boolean shouldSend() {
        return send;
    }

    /**
     * @return The message typed by the user.
     */
    public String getText() {
        // Returns the untrimmed text. It stays readable after dispose because the text area is
        // kept.
        return txtMessage.getText();
    }
}
