package com.misarel.fsm.server.ui_mgr.client;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.fsm.server.ui_mgr.UIMgrPermission;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.SortedSet;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The panel used to display the status of the HIST component and
 * allow for stopping and starting of the component. It will contain a list
 * of the elements that the HIST component is currently archiving.
 */
class HISTInfoPanel extends JPanel implements ActionListener {

    private static final long serialVersionUID = 6219886375778607536L;
    private JLabel lblStatus;
    private JButton btnRun;
    private JLabel lblRestart;
    private JLabel lblCount;
    private JScrollPane scrollPane;
    private JList lstArpt;
    private String serviceName;
    final ServerPanel serverPanel;

    /**
     * Constructor using the provided HISTInfo the initializes all of the
     * panel's content and adds the appropriate buttons.
     *
     * @param serverPanel The parent server panel that should get the messages
     * produced from the button clicks.
     * @param histInfoObj The HIST settings to display.
     */
    public HISTInfoPanel(ServerPanel serverPanel, HISTInfo histInfoObj) {
        super();
        JPanel histStatusPanel, histRestartPanel, histCountPanel, histAptPanel;

        this.serverPanel = serverPanel;
        // Sent as the service name with start and stop requests.
        serviceName = histInfoObj.toString();

        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEtchedBorder(),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        /* setup the row that will display our status and the start/stop
         * control */
        histStatusPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        histStatusPanel.add(new JLabel("HIST Manager Status - "));
        lblStatus = new JLabel();

        /* create the start/stop button */
        btnRun = new JButton();

        /* setup our status and the label and button appropriate based on
         * the information we are initializing this panel with */
        updStatus(histInfoObj.isActive());

        /* add the label and button to the row */
        histStatusPanel.add(lblStatus);
        btnRun.addActionListener(this);
        histStatusPanel.add(btnRun);

        /* add the row to the screen */
        add(histStatusPanel);

        /* setup the row for our restart information */
        histRestartPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        histRestartPanel.add(new JLabel("Last Restarted - "));
        lblRestart = new JLabel(histInfoObj.getRestart());

        /* add the restart date and time to the row */
        histRestartPanel.add(lblRestart);

        /* add the row to the display */
        add(histRestartPanel);

        /* count how many are being processed currently */
        histCountPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        histCountPanel
                .add(new JLabel("Elements currently being archived - "));
        // getCurrent must be non-null; count and list come from the same set.
        lblCount = new JLabel(Integer.toString(histInfoObj.getCurrent().
                size()));
        histCountPanel.add(lblCount);
        add(histCountPanel);

        /* setup the list of archived elements */
        histAptPanel = new JPanel(new GridLayout(1, 1));
        histAptPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        lstArpt = new JList(histInfoObj.getCurrent().toArray());

        /* only give enough space for 15 rows */
        lstArpt.setVisibleRowCount(15);

        /* we don't want them to select anything */
        lstArpt.setSelectionModel(new NoSelectionModel(serverPanel));
        scrollPane = new JScrollPane(lstArpt);
        histAptPanel.add(scrollPane);
        add(histAptPanel);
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
                        "No permission to start/stop Historical Manager.");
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

        sb.append("Hist Manager Status - ");
        sb.append(lblStatus.getText());
        sb.append('\n');

        sb.append("Last Restarted - ");
        sb.append(lblRestart.getText());
        sb.append('\n');

        // The log labels this count "Clients connected" though the screen labels it as elements
        // being archived.
        sb.append("Clients connected - ");
        sb.append(lblCount.getText());
        sb.append('\n');

        /* go through each of the elements in the list */
        for (int i = 0; i < lstArpt.getModel().getSize(); i++) {
            sb.append(lstArpt.getModel().getElementAt(i));
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Used to the set the HIST state but also the label on the button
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
     * Update the time we last restarted the HIST component.
     *
     * @param restart The restart date and time to use.
     */
    void updRestart(String restart) {
        lblRestart.setText(restart);
    }

    /**
     * Updates the current list of elements being archived.
     *
     * @param current The elements currently being archived.
     */
    void updApts(SortedSet current) {
        // Null throws here; the list is shown in the set's sorted order.
        lstArpt.setListData(current.toArray());
        scrollPane.revalidate();
        scrollPane.repaint();
        lblCount.setText(Integer.toString(current.size()));
    }
}
