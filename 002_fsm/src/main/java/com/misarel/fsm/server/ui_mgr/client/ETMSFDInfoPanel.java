package com.misarel.fsm.server.ui_mgr.client;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.fsm.server.ui_mgr.UIMgrPermission;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * The panel used to display the status of the ETMS FD component and
 * allow for stopping and starting of the component.
 */
class ETMSFDInfoPanel extends JPanel implements ActionListener {

    private static final long serialVersionUID = -663687159872217324L;
    private JLabel lblStatus;
    private JButton btnRun;
    private JLabel lblConn;
    private JLabel lblRestart;
    private String serviceName;
    final ServerPanel serverPanel;

    /**
     * Constructor using the provided ETMSFDInfo the initializes all of the
     * panel's content and adds the appropriate buttons.
     *
     * @param serverPanel The parent server panel that should get the messages
     * produced from the button clicks.
     * @param etmsFDInfoObj The ETMS FD settings to display.
     */
    public ETMSFDInfoPanel(ServerPanel serverPanel,
            ETMSFDInfo etmsFDInfoObj) {
        super();
        JPanel etmsFDStatusPanel, etmsFDConnPanel, etmsFDRestartPanel;

        this.serverPanel = serverPanel;
        // Sent as the service name with start and stop requests.
        serviceName = etmsFDInfoObj.toString();

        // The large bottom inset pads this short panel so it is sized closer to the taller panels
        // beside it in the grid.
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEtchedBorder(),
                BorderFactory.createEmptyBorder(5, 5, 320, 5)));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        /* setup the row that will display our status and the start/stop
         * control */
        etmsFDStatusPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        etmsFDStatusPanel.add(new JLabel("ETMS FD Manager Status - "));
        lblStatus = new JLabel();

        /* create the start/stop button */
        btnRun = new JButton();

        /* setup our status and the label and button appropriate based on
         * the information we are initializing this panel with */
        updStatus(etmsFDInfoObj.isActive());

        /* add the label and button to the row */
        etmsFDStatusPanel.add(lblStatus);
        btnRun.addActionListener(this);
        etmsFDStatusPanel.add(btnRun);

        /* add the row to the screen */
        add(etmsFDStatusPanel);

        /* setup the connection information panel */
        etmsFDConnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        etmsFDConnPanel.add(new JLabel("Current ETMS FD connection - "));
        lblConn = new JLabel();

        /* set our connection state, color and sets our label */
        updConnection(etmsFDInfoObj.getCurConnection());

        /* add the label to the row */
        etmsFDConnPanel.add(lblConn);

        /* add the row to the display */
        add(etmsFDConnPanel);

        /* setup the restart panel */
        etmsFDRestartPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        etmsFDRestartPanel.add(new JLabel("Last Restarted - "));
        lblRestart = new JLabel(etmsFDInfoObj.getRestart());

        /* add the restart date and time to the row */
        etmsFDRestartPanel.add(lblRestart);

        /* add the row to the display */
        add(etmsFDRestartPanel);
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
                        "No permission to start/stop ETMS FD Manager.");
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

        sb.append("ETMS FD Manager Status - ");
        sb.append(lblStatus.getText());
        sb.append('\n');

        sb.append("Current ETMS FD connection - ");
        sb.append(lblConn.getText());
        sb.append('\n');

        sb.append("Last Restarted - ");
        sb.append(lblRestart.getText());
        sb.append('\n');
        return sb.toString();
    }

    /**
     * Used to the set the ETMS FD state but also the label on the button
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
     * Update the current connection of the ETMS FD component. This will not
     * only appear in the connection label with text indicating the connection
     * but also in the color of the connection text.
     *
     * @param connection The current connection the ETMS FD is using.
     */
    void updConnection(String connection) {
        lblConn.setText(connection);
        // "NONE" and "<null>" both mean no connection and are shown in red.
        if (connection.equals("NONE") || connection.equals("<null>")) {
            lblConn.setForeground(Color.RED);
        }
        else {
            lblConn.setForeground(UIManager.getColor("Label.foreground"));
        }
    }

    /**
     * Update the time we last restarted the ETMS FD component.
     *
     * @param restart The restart date and time to use.
     */
    void updRestart(String restart) {
        lblRestart.setText(restart);
    }
}
