package com.misarel.fsm.server.ui_mgr.client;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.DataSetTree;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.fsm.server.ui_mgr.UIMgrPermission;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.SortedSet;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The panel used to display the status of the ETMS ADL component and
 * allow for stopping and starting of the component. It will contain a tree
 * of the airports, FCAs and FEAs that the ETMS ADL component is maintaining.
 */
class ETMSADLInfoPanel extends JPanel implements ActionListener {

    private static final long serialVersionUID = 1212065318599661503L;
    private JLabel lblStatus;
    private JButton btnRun;
    private JLabel lblConn;
    private JLabel lblRestart;
    private JLabel lblBroadcast;
    private JScrollPane scrollPane;
    private DataSetTree lstArpt;
    private String serviceName;
    final ServerPanel serverPanel;

    /**
     * Constructor using the provided ETMSADLInfo the initializes all of the
     * panel's content and adds the appropriate buttons.
     *
     * @param serverPanel The parent server panel that should get the messages
     * produced from the button clicks.
     * @param etmsADLInfoObj The ETMS ADL settings to display.
     */
    public ETMSADLInfoPanel(ServerPanel serverPanel,
            ETMSADLInfo etmsADLInfoObj) {
        super();
        JPanel etmsADLStatusPanel, etmsADLConnPanel, etmsADLRestartPanel,
                etmsADLBroadcastPanel;
        JPanel etmsArptPanel;

        this.serverPanel = serverPanel;
        // This string is sent as the service name in start and stop requests, so it must match the
        // name the server expects.
        serviceName = etmsADLInfoObj.toString();

        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEtchedBorder(),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        /* setup the row that will display our status and the start/stop
         * control */
        etmsADLStatusPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        etmsADLStatusPanel.add(new JLabel("ETMS ADL Manager Status - "));
        lblStatus = new JLabel();

        /* create the start/stop button */
        btnRun = new JButton();

        /* setup our status and the label and button appropriate based on
         * the information we are initializing this panel with */
        updStatus(etmsADLInfoObj.isActive());

        /* add the label and button to the row */
        etmsADLStatusPanel.add(lblStatus);
        btnRun.addActionListener(this);
        etmsADLStatusPanel.add(btnRun);

        /* add the row to the screen */
        add(etmsADLStatusPanel);

        /* setup the connection information panel */
        etmsADLConnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        etmsADLConnPanel.add(new JLabel("Current ETMS ADL connection - "));
        lblConn = new JLabel();

        /* set our connection state, color and sets our label */
        updConnection(etmsADLInfoObj.getCurConnection());

        /* add the label to the row */
        etmsADLConnPanel.add(lblConn);

        /* add the row to the display */
        add(etmsADLConnPanel);

        /* setup the restart panel */
        etmsADLRestartPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        etmsADLRestartPanel.add(new JLabel("Last Restarted - "));
        lblRestart = new JLabel(etmsADLInfoObj.getRestart());

        /* add the restart date and time to the row */
        etmsADLRestartPanel.add(lblRestart);

        /* add the row to the display */
        add(etmsADLRestartPanel);

        /* setup the last broadcast message we saved */
        etmsADLBroadcastPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        etmsADLBroadcastPanel
                .add(new JLabel("Last Broadcast Message - "));
        lblBroadcast = new JLabel(etmsADLInfoObj.getBroadcast());

        /* add the broadcast message to the row */
        etmsADLBroadcastPanel.add(lblBroadcast);

        /* add the row to the display */
        add(etmsADLBroadcastPanel);

        /* add the tree of the airports, FCAs and FEAs */
        etmsArptPanel = new JPanel(new GridLayout(1, 1));
        etmsArptPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        lstArpt = new DataSetTree();

        /* update the elements currently being displayed */
        updApts(etmsADLInfoObj.getAirports(), etmsADLInfoObj.getFcas(),
                etmsADLInfoObj.getFeas());

        /* only give enough space for 15 rows */
        lstArpt.setVisibleRowCount(15);

        /* there isn't anything the user can select */
        lstArpt.setSelectionModel(null);

        /* expand the FCA/FEA and airport nodes */
        lstArpt.expandFcaFeaNode();
        lstArpt.expandAirportNode();

        /* put the content of the list into a scrollable panel */
        scrollPane = new JScrollPane(lstArpt);
        etmsArptPanel.add(scrollPane);
        add(etmsArptPanel);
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
                        "No permission to start/stop ETMS ADL Manager.");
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

        sb.append("ETMS ADL Manager Status - ");
        sb.append(lblStatus.getText());
        sb.append('\n');

        sb.append("Current ETMS ADL connection - ");
        sb.append(lblConn.getText());
        sb.append('\n');

        sb.append("Last Restarted - ");
        sb.append(lblRestart.getText());
        sb.append('\n');

        sb.append("Last Broadcast Message - ");
        sb.append(lblBroadcast.getText());
        sb.append('\n');

        // Walks the tree from the root in breadth-first order, so all group nodes are listed
        // before their children.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)(lstArpt
                .
                getModel().getRoot());
        Enumeration breadth = node.breadthFirstEnumeration();
        // The root always exists, so skipping it is safe even when the tree is empty.
        breadth.nextElement();  /* this first element is the root and we
         * don't want it */

        /* go through each of the tree's nodes so we can generate the list
         * of elements */
        while (breadth.hasMoreElements()) {
            DefaultMutableTreeNode dmtNode
                    = (DefaultMutableTreeNode)breadth.nextElement();

            if (dmtNode != null) {
                sb.append(dmtNode.getUserObject());
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Used to the set the ETMS ADL state but also the label on the button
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
     * Update the current connection of the ETMS ADL component, shown in red
     * when there is none.
     *
     * @param connection The current connection the ETMS ADL is using.
     */
    void updConnection(String connection) {
        lblConn.setText(connection);
        // "NONE" and "<null>" are the values that mean no connection; any other value is shown in
        // the normal label colour.
        if (connection.equals("NONE") || connection.equals("<null>")) {
            lblConn.setForeground(Color.RED);
        }
        else {
            lblConn.setForeground(UIManager.getColor("Label.foreground"));
        }
    }

    /**
     * Update the time we last restarted the ETMS ADL component.
     *
     * @param restart The restart date and time to use.
     */
    void updRestart(String restart) {
        lblRestart.setText(restart);
    }

    /**
     * Set the last BROADCAST message we received.
     *
     * @param broadcast The contents of the message.
     */
    void updBroadcast(String broadcast) {
        lblBroadcast.setText(broadcast);
    }

    /**
     * Update the airports, FCAs and FEAs this component is currently
     * processing.
     *
     * @param airports The airports the component is processing.
     * @param fcas The FCAs the component is processing.
     * @param feas The FEAs the component is processing.
     */
    void updApts(SortedSet airports, SortedSet fcas, SortedSet feas) {
        // Null or empty sets both become null arrays, so the tree gets the same input for either
        // case.
        String[] airportArray = null, fcaArray = null, feaArray = null;

        /* convert the airports to an array */
        if (airports != null && airports.size() > 0) {
            airportArray = new String[airports.size()];
            airports.toArray(airportArray);
        }
        /* convert the FCAs to an array */
        if (fcas != null && fcas.size() > 0) {
            fcaArray = new String[fcas.size()];
            fcas.toArray(fcaArray);
        }
        /* convert the FEAs to an array */
        if (feas != null && feas.size() > 0) {
            feaArray = new String[feas.size()];
            feas.toArray(feaArray);
        }

        /* reset the tree with the provided elements */
        synchronized (lstArpt) {
            lstArpt.updateAirport(airportArray);
            lstArpt.updateFcaFea(fcaArray, feaArray);
        }
    }
}
