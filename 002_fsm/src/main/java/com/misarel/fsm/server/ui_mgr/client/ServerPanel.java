package com.misarel.fsm.server.ui_mgr.client;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.fsm.server.ui_mgr.UIMgrPermission;
import com.misarel.genlib.message.MessageAddress;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The top level holder for all of the panels associated with various
 * components on an FSM server.  This provides the specific layout of the
 * screen.
 */
public class ServerPanel extends JPanel implements ActionListener {

    private static final long serialVersionUID = -4391922182739185291L;
    /**
     * The pattern gives day of month, then hours and minutes, then seconds, with a literal Z, for
     * example "07/1432:05 Z".
     */
    private static final String timeFormat = "dd/HHmm:ss 'Z'";
    /**
     * SimpleDateFormat is not thread safe; this shared instance is used from the clock timer
     * thread, so any other thread using it concurrently can garble the output.
     */
    static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(timeFormat);
    final MessageAddress serverAddress;
    private ETMSADLInfoPanel etmsADLInfoPanel;
    private ETMSFDInfoPanel etmsFDInfoPanel;
    private FSMInfoPanel fsmInfoPanel;
    private HISTInfoPanel histInfoPanel;
    private JButton btnLog;
    private JButton btnServerShutdown;
    JLabel lblTime;
    /**
     * Reused on every timer tick, so only the clock task should set it.
     */
    FlightTime mTime = new FlightTime();
    private JLabel lblUser;
    /**
     * Used by the component panels to check permissions and send messages on behalf of this
     * server.
     */
    GUI guiParent;
    private JPanel monitorPanel;

    static {
        /* show the server time in GMT */
        DATE_FORMAT.setTimeZone(FlightTime.GMT_TZ);
    }

    /**
     * Constructor using the provided list of component information that
     * initializes all of the sub panels to the correct state and provides
     * various buttons used to create the appropriate actions.
     *
     * @param serverAddress Address of the server this panel represents.
     * @param infoList The list of components and associated information that
     * are used to create the individual panels.
     * @param guiParent The parent that should be sent any messages from the
     * various actions performed.
     */
    public ServerPanel(
            MessageAddress serverAddress,
            ArrayList infoList,
            GUI guiParent) {
        super();
        JPanel serverTimePanel;
        JPanel monitorRow;
        Object infoObj;

        // Both fields are read by the child panels, so they must be set before the panels are
        // created in the loop below.
        this.serverAddress = serverAddress;
        this.guiParent = guiParent;

        /* setup a box layout */
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        /* go through all of the components we are going to have and create
         * a panel to display the component's status */
        for (int i = 0; i < infoList.size(); i++) {
            // Entries of any other type are skipped; a repeated type replaces the earlier panel,
            // so only the last one of each kind is shown.
            infoObj = infoList.get(i);
            if (infoObj instanceof ETMSADLInfo) {
                etmsADLInfoPanel = new ETMSADLInfoPanel(this,
                        (ETMSADLInfo)infoObj);
            }
            else if (infoObj instanceof ETMSFDInfo) {
                etmsFDInfoPanel = new ETMSFDInfoPanel(this,
                        (ETMSFDInfo)infoObj);
            }
            else if (infoObj instanceof FSMInfo) {
                fsmInfoPanel = new FSMInfoPanel(this, (FSMInfo)infoObj);
            }
            else if (infoObj instanceof HISTInfo) {
                histInfoPanel = new HISTInfoPanel(this, (HISTInfo)infoObj);
            }
        }

        /* put in some server operation buttons and the server time */
        serverTimePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // This row is fixed to its preferred size further down, so labels added here define its
        // width.
        serverTimePanel.add(new JLabel("Server Status"));

        /* create our log button */
        btnLog = new JButton("Log Status");
        btnLog.addActionListener(this);
        serverTimePanel.add(btnLog);

        /* create our server shutdown button */
        btnServerShutdown = new JButton("Shutdown");
        btnServerShutdown.addActionListener(this);
        serverTimePanel.add(btnServerShutdown);

        /* add spacing between the buttons and the time */
        serverTimePanel.add(Box.createHorizontalStrut(20));

        /* add the current server time */
        serverTimePanel.add(new JLabel("Time:"));
        // The format pattern is a placeholder width until the first timer tick replaces it with
        // the real time.
        lblTime = new JLabel(timeFormat);
        serverTimePanel.add(lblTime);

        /* add spacing between the time and the logged on user */
        serverTimePanel.add(Box.createHorizontalStrut(20));

        /* add the who is currently logged onto to the server */
        serverTimePanel.add(new JLabel("Logged On:"));
        lblUser = new JLabel("Default User");
        serverTimePanel.add(lblUser);

        /* ensure we can't stretch this vertically */
        serverTimePanel.setMaximumSize(serverTimePanel.getPreferredSize());

        /* put in some white space around the server panel */
        monitorRow = new JPanel();
        monitorRow.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        /* put in a box layout so we can left justify the contents */
        monitorRow.setLayout(new BoxLayout(monitorRow, BoxLayout.X_AXIS));

        /* add the server time panel to the row */
        monitorRow.add(serverTimePanel);

        /* this will force it to the left hand side */
        monitorRow.add(Box.createHorizontalGlue());

        /* add the row to the parent panel */
        add(monitorRow);


        /* up to 4 panels in two rows */
        monitorPanel = new JPanel(new GridLayout(2, 0, 10, 10));

        /* go through all of the components and add them to the server panel */
        if (etmsADLInfoPanel != null) {
            // Adding in this order fixes the grid positions; the status log is built in the same
            // order.
            monitorPanel.add(etmsADLInfoPanel);
        }
        if (etmsFDInfoPanel != null) {
            monitorPanel.add(etmsFDInfoPanel);
        }
        if (fsmInfoPanel != null) {
            monitorPanel.add(fsmInfoPanel);
        }
        if (histInfoPanel != null) {
            monitorPanel.add(histInfoPanel);
        }

        /* ensure we can't grow vertically */
        monitorPanel.setMaximumSize(monitorPanel.getPreferredSize());

        /* put in some white space around the monitor panel */
        monitorRow = new JPanel();
        monitorRow.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        /* put in a box layout so we can left justify the contents */
        monitorRow.setLayout(new BoxLayout(monitorRow, BoxLayout.X_AXIS));

        /* add the monitor panel to the row */
        monitorRow.add(monitorPanel);

        /* this will force it to the left hand side */
        monitorRow.add(Box.createHorizontalGlue());

        /* add the row to the parent panel */
        add(monitorRow);

        /* put empty space below the server panel */
        add(Box.createVerticalGlue());

        /* set our timer to update the current server time */
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                mTime.setTime(FlightTime.currentTimeMillis());
                lblTime.setText(mTime.toString(DATE_FORMAT));
            }
        },
        0L, 1000L);
    }

    /**
     * This is called on any of the server button clicks.
     *
     * @param e The details about the event that spawned this listener.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object evtSource;

        if ((evtSource = e.getSource()) == btnLog) {
            // This format and the file name format use the default time zone, not the GMT zone
            // used by the on-screen clock.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HHmm");
            SimpleDateFormat sdfFN = new SimpleDateFormat("yyyy_MM_dd");
            Date d = new Date(FlightTime.currentTimeMillis());
            StringBuffer sb = new StringBuffer();

            /* build the status of this server */
            sb.append(serverAddress.getName() + " Server Status at " +
                    sdf.format(d) + "\n");
            if (etmsADLInfoPanel != null) {
                sb.append('\n');
                sb.append(etmsADLInfoPanel.getStatus());
            }
            if (etmsFDInfoPanel != null) {
                sb.append('\n');
                sb.append(etmsFDInfoPanel.getStatus());
            }
            if (fsmInfoPanel != null) {
                sb.append('\n');
                sb.append(fsmInfoPanel.getStatus());
            }
            if (histInfoPanel != null) {
                sb.append('\n');
                sb.append(histInfoPanel.getStatus());
            }
            sb.append('\n');

            /* write them all to the log file */
            try {
                PrintWriter prtWtr;

                /* open the file for append */
                prtWtr = new PrintWriter(new FileOutputStream(
                        guiParent.getLogDir() + File.separator + "CTL_" +
                        sdfFN.format(d) + ".log", true));

                /* print the message to the file */
                prtWtr.print(sb.toString());
                // Not reached when print fails quietly; PrintWriter does not throw on write
                // errors, so only a failure to open the file reaches the catch.
                prtWtr.close();
            }
            catch (IOException ioe) { /* let the user know we had problems */
                SysInfo.logEvent(128, "ERROR LOGING STATUS!!!");
            }

            /* show the log dialog with the status of this server */
            LogDialog logDlg = new LogDialog((Frame)this.getRootPane().
                    getParent());
            logDlg.setText(sb.toString());
            logDlg.setVisible(true); /* visibility needs to happen AFTER
                                      the text is set */
        }
        else if (evtSource == btnServerShutdown) {
            /* make sure shutdown is allowed */
            if (guiParent.implies(serverAddress, new UIMgrPermission(
                    "servershutdown"))) {
                /* send the shutdown command to the server */
                guiParent.sendMessage(FSMMsgType.UI_SERVER_SHUTDOWN, null,
                        new FSMSvcAddress(FSMSvcType.UI_MGR, serverAddress), 0,
                        0, null);
            }
            else {
                SysInfo.logAlert(128, "No permission to shutdown " +
                        "FSM Server.");
            }
        }
    }

    /**
     * Does the ETMS ADL panel exist and can be viewed.
     */
    public boolean showETMSADL() {
        if (etmsADLInfoPanel != null) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Does the ETMS FD panel exist and can be viewed.
     */
    public boolean showETMSFD() {
        if (etmsFDInfoPanel != null) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Does the FSM panel exist and can be viewed.
     */
    public boolean showFSM() {
        if (fsmInfoPanel != null) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Does the HIST panel exist and can be viewed.
     */
    public boolean showHIST() {
        if (histInfoPanel != null) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Set the ETMS ADL panel to visible or not based on provided value.
     *
     * @param visible Set to true to display the ETMS ADL panel.
     */
    public void setVisibleETMSADL(boolean visible) {
        if (etmsADLInfoPanel != null) {
            if (visible) {
                // Re-adding places the panel at the end of the grid, so hiding then showing
                // changes the panel order.
                monitorPanel.add(etmsADLInfoPanel);
            }
            else {
                // Only removes from the grid; isVisibleETMSADL reports whether the panel is
                // currently in the grid.
                monitorPanel.remove(etmsADLInfoPanel);
            }
            monitorPanel.revalidate();
        }
    }

    /**
     * Set the ETMS FD panel to visible or not based on provided value.
     *
     * @param visible Set to true to display the ETMS FD panel.
     */
    public void setVisibleETMSFD(boolean visible) {
        if (etmsFDInfoPanel != null) {
            if (visible) {
                monitorPanel.add(etmsFDInfoPanel);
            }
            else {
                monitorPanel.remove(etmsFDInfoPanel);
            }
            monitorPanel.revalidate();
        }
    }

    /**
     * Set the FSM panel to visible or not based on provided value.
     *
     * @param visible Set to true to display the FSM panel.
     */
    public void setVisibleFSM(boolean visible) {
        if (fsmInfoPanel != null) {
            if (visible) {
                monitorPanel.add(fsmInfoPanel);
            }
            else {
                monitorPanel.remove(fsmInfoPanel);
            }
            monitorPanel.revalidate();
        }
    }

    /**
     * Set the HIST panel to visible or not based on provided value.
     *
     * @param visible Set to true to display the HIST panel.
     */
    public void setVisibleHIST(boolean visible) {
        if (histInfoPanel != null) {
            if (visible) {
                monitorPanel.add(histInfoPanel);
            }
            else {
                monitorPanel.remove(histInfoPanel);
            }
            monitorPanel.revalidate();
        }
    }

    /**
     * Determine if the ETMS ADL panel is currently being displayed.
     */
    public boolean isVisibleETMSADL() {
        // False when this server has no such panel.
        boolean retValue = false;

        if (etmsADLInfoPanel != null) {
            retValue = etmsADLInfoPanel.getParent() == monitorPanel;
        }
        return retValue;
    }

    /**
     * Determine if the ETMS FD panel is currently being displayed.
     */
    public boolean isVisibleETMSFD() {
        boolean retValue = false;

        if (etmsFDInfoPanel != null) {
            retValue = etmsFDInfoPanel.getParent() == monitorPanel;
        }
        return retValue;
    }

    /**
     * Determine if the FSM panel is currently being displayed.
     */
    public boolean isVisibleFSM() {
        boolean retValue = false;

        if (fsmInfoPanel != null) {
            retValue = fsmInfoPanel.getParent() == monitorPanel;
        }
        return retValue;
    }

    /**
     * Determine if the HIST panel is currently being displayed.
     */
    public boolean isVisibleHIST() {
        boolean retValue = false;

        if (histInfoPanel != null) {
            retValue = histInfoPanel.getParent() == monitorPanel;
        }
        return retValue;
    }

    /**
     * Set the status of the various components. Really this is just broken out
     * to the specific panels to update the status.
     *
     * @param infoObject Object containing the new status of a specific
     * component.
     */
    public void updateStatus(Object infoObject) {
        // Assumes the matching panel exists; status for a component with no panel throws a
        // NullPointerException.
        if (infoObject instanceof ETMSADLInfo) {
            ETMSADLInfo etmsADLObj = (ETMSADLInfo)infoObject;

            etmsADLInfoPanel.updStatus(etmsADLObj.isActive());
            etmsADLInfoPanel.updConnection(etmsADLObj.getCurConnection());
            etmsADLInfoPanel.updRestart(etmsADLObj.getRestart());
            etmsADLInfoPanel.updBroadcast(etmsADLObj.getBroadcast());
            etmsADLInfoPanel.updApts(etmsADLObj.getAirports(),
                    etmsADLObj.getFcas(), etmsADLObj.getFeas());
        }
        else if (infoObject instanceof ETMSFDInfo) {
            ETMSFDInfo etmsFDObj = (ETMSFDInfo)infoObject;

            etmsFDInfoPanel.updStatus(etmsFDObj.isActive());
            etmsFDInfoPanel.updConnection(etmsFDObj.getCurConnection());
            etmsFDInfoPanel.updRestart(etmsFDObj.getRestart());
        }
        else if (infoObject instanceof FSMInfo) {
            FSMInfo fsmObj = (FSMInfo)infoObject;

            fsmInfoPanel.updStatus(fsmObj.isActive());
            fsmInfoPanel.updRestart(fsmObj.getRestart());
            fsmInfoPanel.updClients(fsmObj.getClients());
        }
        else if (infoObject instanceof HISTInfo) {
            HISTInfo histObj = (HISTInfo)infoObject;

            histInfoPanel.updStatus(histObj.isActive());
            histInfoPanel.updRestart(histObj.getRestart());
            histInfoPanel.updApts(histObj.getCurrent());
        }
    }

    /**
     * Set the configuration of the various components. Really this is just
     * broken out to the specific panels to setup the configuration.
     *
     * @param infoObject Object containing the new configuration of a specific
     * component.
     */
    public void updateConfig(Object infoObject) {
        // Only FSM has configuration; other types are ignored. Also assumes the FSM panel exists.
        if (infoObject instanceof FSMInfo) {
            FSMInfo fsmObj = (FSMInfo)infoObject;

            fsmInfoPanel.updRunButton(fsmObj.isShowRunButton());
        }
    }

    /**
     * Update the controlling user for this server.
     *
     * @param userName The name of the user in control of this server.
     */
    public void updateUser(String userName) {
        // Throws NullPointerException for a null name; "nobody" means no user is in control.
        if (userName.equals("nobody")) {
            lblUser.setText("Default User");
        }
        else {
            lblUser.setText(userName);
        }
    }

    /**
     * Simply put a delay in here so the user can't spam the server with
     * requests - put a system delay of 2 seconds after the button is clicked.
     *
     * @param btnPressed The button that was pressed and should now be
     * delayed for two seconds.
     */
    void delayButton(JButton btnPressed) {
        /* disable the button */
        btnPressed.setEnabled(false);

        /* put in a system sleep */
        try {
            // Runs on the caller's thread; from a button handler this blocks the Swing event
            // thread for two seconds, so the button is never repainted as disabled and queued
            // clicks are handled afterwards.
            Thread.sleep(2000);
        }
        catch (InterruptedException ie) {
            /* we don't care if we are awakened early from a sleep */
        }

        /* enable the button again */
        btnPressed.setEnabled(true);
    }
}
