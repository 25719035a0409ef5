package com.misarel.fsm.server.ui_mgr.client;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.fsm.server.ui_mgr.UIMgrPermission;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The panel used to display the status of the FSM component and
 * allow for stopping and starting of the component. It will contain a list
 * of clients that the FSM server is currently serving.
 */
class FSMInfoPanel extends JPanel implements ActionListener {

    private static final long serialVersionUID = 6792748450846587424L;
    private JLabel lblStatus;
    private JButton btnRun;
    private JLabel lblRestart;
    private JLabel lblCount;
    private JScrollPane scrollPane;
    private JList lstClients;
    private JButton btnClientMsg;
    private JButton btnClientShutdown;
    private String serviceName;
    final ServerPanel serverPanel;

    /**
     * Constructor using the provided FSMInfo the initializes all of the
     * panel's content and adds the appropriate buttons.
     *
     * @param serverPanel The parent server panel that should get the messages
     * produced from the button clicks.
     * @param fsmInfoObj The FSM settings to display.
     */
    public FSMInfoPanel(ServerPanel serverPanel, FSMInfo fsmInfoObj) {
        super();
        JPanel fsmStatusPanel, fsmRestartPanel, fsmCountPanel, fsmClientPanel,
                fsmClientButtons;

        this.serverPanel = serverPanel;
        // Sent as the service name with start, stop, message and client shutdown requests.
        serviceName = fsmInfoObj.toString();

        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEtchedBorder(),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        /* setup the row that will display our status and the start/stop
         * control */
        fsmStatusPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        fsmStatusPanel.add(new JLabel("FSM Manager Status - "));
        lblStatus = new JLabel();

        /* create the start/stop button */
        btnRun = new JButton();

        /* do we want the start button visible or not */
        btnRun.setVisible(fsmInfoObj.isShowRunButton());

        /* setup our status and the label and button appropriate based on
         * the information we are initializing this panel with */
        updStatus(fsmInfoObj.isActive());

        /* add the label and button to the row */
        fsmStatusPanel.add(lblStatus);
        btnRun.addActionListener(this);
        fsmStatusPanel.add(btnRun);

        /* add the row to the screen */
        add(fsmStatusPanel);

        /* setup the row for our restart information */
        fsmRestartPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        fsmRestartPanel.add(new JLabel("Last Restarted - "));
        lblRestart = new JLabel(fsmInfoObj.getRestart());

        /* add the restart date and time to the row */
        fsmRestartPanel.add(lblRestart);

        /* add the row to the display */
        add(fsmRestartPanel);

        /* count how many clients we are currently serving */
        fsmCountPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        fsmCountPanel.add(new JLabel("Clients connected - "));
        // getClients must be non-null; the count and the list are taken from the same collection.
        lblCount = new JLabel(Integer.toString(fsmInfoObj.getClients().
                size()));
        fsmCountPanel.add(lblCount);
        add(fsmCountPanel);

        /* setup the client list */
        fsmClientPanel = new JPanel(new GridLayout(1, 1));
        fsmClientPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        lstClients = new JList(fsmInfoObj.getClients().toArray());

        /* only give enough space for 15 rows */
        lstClients.setVisibleRowCount(15);

        /* we don't want them to select anything */
        lstClients.setSelectionModel(new NoSelectionModel(serverPanel));
        scrollPane = new JScrollPane(lstClients);
        fsmClientPanel.add(scrollPane);
        add(fsmClientPanel);

        /* create the client message and shutdown buttons and add them to the
         * row */
        fsmClientButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        btnClientMsg = new JButton("Client Message");
        btnClientMsg.addActionListener(this);
        fsmClientButtons.add(btnClientMsg);
        btnClientShutdown = new JButton("Client Shutdown");
        btnClientShutdown.addActionListener(this);
        fsmClientButtons.add(btnClientShutdown);
        add(fsmClientButtons);
    }

    /**
     * Handle an event generated because of a button being pressed on this
     * panel.
     *
     * @param evt The action caused by the button being clicked.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        Object evtSource;

        if ((evtSource = evt.getSource()) == btnRun) {
            if (serverPanel.guiParent.implies(serverPanel.serverAddress,
                    new UIMgrPermission("startstop"))) {

                /* turn the button text into a message type to send to the
                 * server */
                serverPanel.guiParent.sendMessage(
                        (btnRun.getText().toUpperCase().equals("START"))
                        ? FSMMsgType.UI_START : FSMMsgType.UI_STOP,
                        null,
                        new FSMSvcAddress(FSMSvcType.UI_MGR,
                        serverPanel.serverAddress), 0, 0, serviceName);

                /* disable the button for a moment so requests can't be
                 * repeated right away */
                serverPanel.delayButton(btnRun);
            }
            else {
                SysInfo.logAlert(128,
                        "No permission to start/stop FSM Manager.");
            }
        }
        else if (evtSource == btnClientMsg) {
            if (serverPanel.guiParent.implies(serverPanel.serverAddress,
                    new UIMgrPermission("message"))) {
                // Casts the root pane's parent to Frame; this fails if the panel is not hosted
                // directly in a Frame.
                SendDialog sendDlg = new SendDialog((Frame)this.getRootPane().
                        getParent());
                centerDialog(sendDlg);
                // The dialog blocks here only if it is modal; shouldSend is read straight after it
                // returns.
                sendDlg.setVisible(true);
                if (sendDlg.shouldSend()) {
                    // The parameter list carries the service name first, then the message text.
                    ArrayList paramList = new ArrayList();

                    /* add the component's service name and the message to send */
                    paramList.add(serviceName);
                    paramList.add(sendDlg.getText());
                    serverPanel.guiParent.sendMessage(FSMMsgType.UI_MESSAGE,
                            null,
                            new FSMSvcAddress(FSMSvcType.UI_MGR, serverPanel.
                            serverAddress), 0, 0, paramList);
                }
            }
            else {
                SysInfo.logAlert(128,
                        "No permission to send message.");
            }
        }
        else if (evtSource == btnClientShutdown) {
            if (serverPanel.guiParent.implies(serverPanel.serverAddress,
                    new UIMgrPermission("clientshutdown"))) {
                ShutdownDialog shutdownDlg = new ShutdownDialog(
                        (Frame)this.getRootPane().getParent());
                centerDialog(shutdownDlg);
                shutdownDlg.setVisible(true);
                if (shutdownDlg.shouldSend()) {
                    ArrayList paramList = new ArrayList();

                    /* add the component's service name and the message to
                     * send */
                    paramList.add(serviceName);
                    // Fixed text sent to clients with the shutdown order, in place of user text.
                    paramList.add(
                            "*** !! CONTROLLER ORDERED SHUTDOWN !! ***");
                    serverPanel.guiParent.sendMessage(
                            FSMMsgType.UI_CLIENT_SHUTDOWN,
                            null,
                            new FSMSvcAddress(FSMSvcType.UI_MGR,
                            serverPanel.serverAddress), 0, 0, paramList);
                }
            }
            else {
                SysInfo.logAlert(128,
                        "No permission to shutdown client.");
            }
        }
    }

    /**
     * This will get our status as a simple String so it can be added to
     * our status log file.
     *
     * @return The status of this panel as a String.
     */
    public String getStatus() {
        StringBuffer sb = new StringBuffer();

        sb.append("FSM Manager Status - ");
        sb.append(lblStatus.getText());
        sb.append('\n');

        sb.append("Last Restarted - ");
        sb.append(lblRestart.getText());
        sb.append('\n');

        sb.append("Clients connected - ");
        sb.append(lblCount.getText());
        sb.append('\n');

        /* go through each of the elements in the list */
        for (int i = 0; i < lstClients.getModel().getSize(); i++) {
            sb.append(lstClients.getModel().getElementAt(i));
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Used to the set the FSM state but also the label on the button
     * so that the user can know what is going to happen when the button
     * is clicked.
     *
     * @param isActive Set to true if the component in question is running.
     */
    void updStatus(boolean isActive) {
        if (isActive) {
            lblStatus.setText("Active");
            lblStatus.setForeground(Color.green.darker());
            btnRun.setText("Stop");
        }
        else {
            lblStatus.setText("Inactive");
            lblStatus.setForeground(Color.red);
            btnRun.setText("Start");
        }
    }

    /**
     * Update the time we last restarted the FSM component.
     *
     * @param restart The restart date and time to use.
     */
    void updRestart(String restart) {
        lblRestart.setText(restart);
    }

    /**
     * Updates the current list of FSM clients.
     *
     * @param clientList The list of clients we are currently serving.
     */
    void updClients(ArrayList clientList) {
        // The count is taken from the same list, so label and list stay consistent.
        lstClients.setListData(clientList.toArray());
        scrollPane.revalidate();
        scrollPane.repaint();
        lblCount.setText(Integer.toString(clientList.size()));
    }

    /**
     * Should the run button be visible.
     *
     * @param showRunButton Set to true if the run button should be displayed.
     */
    void updRunButton(boolean showRunButton) {
        btnRun.setVisible(showRunButton);
    }

    /**
     * Simple utility method to figure out where the center of the parent for
     * the provided dialog is and center the dialog at that location.
     *
     * @param thisDlg The dialog to center.
     */
    private void centerDialog(JDialog thisDlg) {
        Component c;

        // Integer division centres the dialog; for example a 800x600 parent at (100, 50) and a
        // 200x100 dialog puts it at (400, 300).
        if ((c = thisDlg.getParent()) != null) {
            /* determine the position of dialog's parent */
            Point p = c.getLocation();

            /* the dimensions of the parent */
            Dimension pd = c.getSize();

            /* dimensions of the dialog */
            Dimension d = thisDlg.getSize();

            /* move the dialog relative to the dimensions of the parent */
            thisDlg.setLocation(p.x + pd.width / 2 - d.width / 2,
                    p.y + pd.height / 2 - d.height / 2);
        }
    }
}
