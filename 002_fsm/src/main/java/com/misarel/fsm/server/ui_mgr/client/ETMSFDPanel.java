/*
 * Swing panel for viewing and changing the settings of one ETMS FD monitor on a server. The top
 * section shows a four-column grid: each parameter has a label, its current value, an empty text
 * field for a new value and a help button. The lower section lists the FD-FE endpoints and has
 * host and port fields with Add and Remove buttons. Button clicks check the "config" permission
 * through the parent GUI, then send a UI_CONFIG packet whose first element names the monitor. The
 * panel never changes its own labels after a send; they change only when update is called with
 * fresh monitor data.
 */
package com.misarel.fsm.server.ui_mgr.client;

import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.fsm.server.etms_mgr.EtmsEndpoint;
import com.misarel.fsm.server.ui_mgr.UIMgrPermission;
import com.misarel.genlib.message.MessageAddress;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Acts as the listener for all of its own buttons and for the connection list, telling events
 * apart by their source object.
 */
public class ETMSFDPanel extends JPanel implements ActionListener,ListSelectionListener{

    private static final long serialVersionUID = -5850981272526898814L;

    /**
     * Address of the server that owns the monitor; it is used for the permission check and as the
     * message destination.
     */
    private final MessageAddress serverAddress;
    private final GUI guiParent;
    /**
     * Captured once from monitorInfo.toString() and sent as the first UIParam of every packet, so
     * the receiver can tell which monitor the packet is for.
     */
    private final String monitorName;
    private final JButton btnUpdate;
    /**
     * Labels show the current values and are rewritten only by update.
     */
    private final JLabel curID,curTag,curHBint,curHBtimeout,curReconnectTime,curConnectInt;
    /**
     * Blank fields mean "leave unchanged"; only non-empty fields go into an update packet.
     */
    private final JTextField updID,updTag,updHBint,updHBtimeout,updReconnectTime,updConnectInt;
    private final JButton helpID,helpTag,helpHBint,helpHBtimeout,helpReconnectTime,helpConnectInt;
    private final JList lstConn;
    private final JTextField txtHost, txtPort;
    private final JButton connAdd, connRemove;

    public ETMSFDPanel(MessageAddress serverAddr, ETMSFDInfo monitorInfo, GUI guiParent) {
        JPanel curPanel;
        this.serverAddress = serverAddr;
        monitorName = monitorInfo.toString();
        this.guiParent = guiParent;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JPanel statusPanel = new JPanel();
        // The four columns each use GridLayout(0,1) and must receive the same number of
        // components, so that their rows line up: one header, six parameter rows and one closing
        // row, eight in each column.
        JPanel curKeyPanel = new JPanel(new GridLayout(0,1));
        JPanel curValPanel = new JPanel(new GridLayout(0,1));
        JPanel updValPanel = new JPanel(new GridLayout(0,1));
        JPanel helpPanel = new JPanel(new GridLayout(0,1));
        statusPanel.setLayout(new BoxLayout(statusPanel,BoxLayout.X_AXIS));
        statusPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        curKeyPanel.add(new JLabel("Keyword"));
        curValPanel.add(new JLabel("Current"));
        updValPanel.add(new JLabel("Update"));
        helpPanel.add(new JLabel(""));

        // Each parameter block adds exactly one component to each of the four columns; adding or
        // removing a parameter must keep that one-per-column rule.
        curKeyPanel.add(new JLabel("AOC-FD User ID:"));
        curID = new JLabel(monitorInfo.getID());
        curValPanel.add(curID);
        updID = new JTextField();
        updValPanel.add(updID);
        helpID = new JButton("?");
        helpID.addActionListener(this);
        helpPanel.add(helpID);

        curKeyPanel.add(new JLabel("FD Client Tag:"));
        curTag = new JLabel(Integer.toString(monitorInfo.getTag()));
        curValPanel.add(curTag);
        updTag = new JTextField();
        updValPanel.add(updTag);
        helpTag = new JButton("?");
        helpTag.addActionListener(this);
        helpPanel.add(helpTag);

        curKeyPanel.add(new JLabel("HB Interval:"));
        curHBint = new JLabel(Integer.toString(monitorInfo.getHBint()));
        curValPanel.add(curHBint);
        updHBint = new JTextField();
        updValPanel.add(updHBint);
        helpHBint = new JButton("?");
        helpHBint.addActionListener(this);
        helpPanel.add(helpHBint);

        curKeyPanel.add(new JLabel("HB Max Timeout:"));
        curHBtimeout = new JLabel(Integer.toString(monitorInfo.getHBtimeout()));
        curValPanel.add(curHBtimeout);
        updHBtimeout = new JTextField();
        updValPanel.add(updHBtimeout);
        helpHBtimeout = new JButton("?");
        helpHBtimeout.addActionListener(this);
        helpPanel.add(helpHBtimeout);

        curKeyPanel.add(new JLabel("Reconnect Time:"));
        curReconnectTime = new JLabel(Integer.toString(monitorInfo.getReconnectTime()));
        curValPanel.add(curReconnectTime);
        updReconnectTime = new JTextField();
        updValPanel.add(updReconnectTime);
        helpReconnectTime = new JButton("?");
        helpReconnectTime.addActionListener(this);
        helpPanel.add(helpReconnectTime);

        curKeyPanel.add(new JLabel("Connection Interval:"));
        curConnectInt = new JLabel(Integer.toString(monitorInfo.getConnectInt()));
        curValPanel.add(curConnectInt);
        updConnectInt = new JTextField();
        updValPanel.add(updConnectInt);
        helpConnectInt = new JButton("?");
        helpConnectInt.addActionListener(this);
        helpPanel.add(helpConnectInt);

        btnUpdate = new JButton("Update");
        btnUpdate.addActionListener(this);
        // Empty filler panels fill the last row of the other three columns, so the Update button
        // lines up under the text fields.
        curKeyPanel.add( new JPanel() );
        curValPanel.add( new JPanel() );
        updValPanel.add(btnUpdate);
        helpPanel.add( new JPanel() );

        statusPanel.add(curKeyPanel);
        statusPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        statusPanel.add(curValPanel);
        statusPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        statusPanel.add(updValPanel);
        statusPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        statusPanel.add(helpPanel);
        // Capping the maximum at the preferred size stops the vertical BoxLayout of this panel
        // from stretching the grid to fill extra space.
        statusPanel.setMaximumSize( statusPanel.getPreferredSize() );

        curPanel = new JPanel();
        curPanel.setBorder( BorderFactory.createEmptyBorder(5, 5, 5, 5) );
        curPanel.setLayout(new BoxLayout(curPanel, BoxLayout.X_AXIS ));

        curPanel.add(statusPanel);
        // Horizontal glue after the section pushes it to the left edge.
        curPanel.add(Box.createHorizontalGlue());
        add(curPanel);

        //Panel for the connection set.
        JPanel tempPanel = new JPanel();
        tempPanel.setLayout(new BoxLayout(tempPanel,BoxLayout.Y_AXIS));
        tempPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        JPanel inTempPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        inTempPanel.add(new JLabel("       ETMS FD-FE Connections       "));
        tempPanel.add(inTempPanel);

        inTempPanel = new JPanel(new GridLayout(1,1));
        inTempPanel.setBorder( BorderFactory.createEmptyBorder(5,5,5,5));
        // The list starts from a copied snapshot of the endpoints; it does not follow later
        // changes until update replaces its data.
        lstConn = new JList(monitorInfo.getConnectionArray());
        lstConn.setVisibleRowCount(5);
        // The prototype value only sets the cell width, wide enough for a dotted IPv4 host plus a
        // four-digit port.
        lstConn.setPrototypeCellValue("999.999.999.999 9999");
        // Single selection means valueChanged always has at most one endpoint to copy into the
        // host and port fields.
        lstConn.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        lstConn.addListSelectionListener(this);
        inTempPanel.add(new JScrollPane(lstConn));
        tempPanel.add(inTempPanel);

        inTempPanel = new JPanel(new GridLayout(0,2));
        inTempPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        inTempPanel.add(new JLabel("Host"));
        txtHost = new JTextField();
        inTempPanel.add(txtHost);
        inTempPanel.add(new JLabel("Port"));
        txtPort = new JTextField();
        inTempPanel.add(txtPort);
        tempPanel.add(inTempPanel);

        inTempPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        connAdd = new JButton("Add");
        connAdd.addActionListener(this);
        inTempPanel.add(connAdd);
        inTempPanel.add( Box.createHorizontalGlue() );
        connRemove = new JButton("Remove");
        connRemove.addActionListener(this);
        inTempPanel.add(connRemove);

        tempPanel.add(inTempPanel);
        tempPanel.setMaximumSize( tempPanel.getPreferredSize() );

        curPanel = new JPanel();
        curPanel.setBorder( BorderFactory.createEmptyBorder(5, 5, 5, 5) );
        curPanel.setLayout(new BoxLayout(curPanel, BoxLayout.X_AXIS ));
        curPanel.add(tempPanel);
        curPanel.add(Box.createHorizontalGlue());
        add(curPanel);

        // Vertical glue at the end keeps both sections pinned to the top when the panel is taller
        // than its content.
        add( Box.createVerticalGlue() );
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        Object src = ae.getSource();

        // Each help button opens a modal information dialog with fixed text and sends nothing.
        if (src == helpID) {
            showHelp("The ETMS Hubsite controls Client tag numbers. Individual sites will be issued unique tags as they\n" +
                     "become FSM users. The AOC-FD User ID is a unique identifier for each server at a site.  By convention\n" +
                     "this ID is a concatenation of the airline name parameter value and the base client tag value.\n" +
                     "For example, the primary server at the ATCSCC has a base client tag of 1, therefore the FD User\n" +
                     "ID = ATCSCC1.  This parameter is Site Specific.\n\n" +
                     "NOTE:  This value will be used as connection info for FD sub (FD_FE)");
        } else if( src == helpTag) {
            showHelp("The \"FD Client Tag\" specifies the unique tag number for that FSM Server.  The ETMS Hubsite controls\n" +
                     "Client tag numbers and assigns a unique tag to each site.  There is no default value and each tag must\n" +
                     "be an integer value.\n\n" +
                     "NOTE:  This value will be used as connection info for FD sub (FD_FE)");
        } else if( src == helpHBint ) {
            showHelp("The \"Heartbeat Interval\" parameter specifies the frequency at which to send heartbeat messages\n" +
                     "to Volpe and the length of time to wait for acknowledgment.  The value is set in seconds.\n" +
                     "The default value is set to <150> seconds. A value of 0 means do not send heartbeats to Volpe.");
        } else if( src == helpHBtimeout ) {
            showHelp("The \"Max Timeout\" parameter specifies the maximum number of heartbeat requests that time out\n" +
                     "before the FD Manager restarts.  An integer value equal to the number of timeouts is required. \n" +
                     "The default value is 3.  Using the default value, if 450 seconds (3*150) pass without receiving\n" +
                     "any Volpe messages, the FD Manager dies and the FSM Server will restart it.");
        } else if( src == helpReconnectTime ) {
            showHelp("The time to wait before attempting to reconnect after all connections have failed.");
        } else if( src == helpConnectInt ) {
            showHelp("The time to wait between ETMS connection attempts.");
        } else if( src == connAdd || src == connRemove) {
            // Both Add and Remove need the "config" permission for this server; without it only an
            // error dialog is shown.
            if(guiParent.implies(serverAddress, new UIMgrPermission("config"))) {
                UIParam data;
                if (src == connAdd) {
                    data = new UIParam("ADD");
                }
                else {
                    data = new UIParam("REMOVE");
                }
                // Packet layout: element 0 is the monitor name, element 1 is the ADD or REMOVE
                // parameter whose value is "ETMS_CONNECTION_INFO host port".
                ArrayList packet = new ArrayList();
                packet.add(new UIParam(monitorName));
                // Both host and port must be non-empty, otherwise the operation parameter is left
                // out. The port is not checked as a number here, and the fields are not cleared
                // after sending.
                if(!txtHost.getText().equals("") && !txtPort.getText().equals("")) {
                    StringBuffer tempBuf = new StringBuffer("ETMS_CONNECTION_INFO ");
                    tempBuf.append(txtHost.getText());
                    tempBuf.append(' ');
                    tempBuf.append(txtPort.getText());
                    data.setValue(tempBuf.toString());
                    packet.add(data);
                }
                // A packet with only the monitor name means there is nothing to do, so no message
                // is sent.
                if(packet.size()>1) {
                    guiParent.sendMessage(FSMMsgType.UI_CONFIG, null, new FSMSvcAddress(FSMSvcType.UI_MGR, serverAddress), 0, 0, packet);
                }
            } else {
                JOptionPane.showMessageDialog(guiParent, "No permission to modify ETMS FD connections.", "Error", JOptionPane.ERROR_MESSAGE);
            }
        } else if( src == btnUpdate ) {
            // Uses the same permission as Add/Remove.
            if(guiParent.implies(serverAddress, new UIMgrPermission("config"))) {
                ArrayList packet = new ArrayList();
                packet.add(new UIParam(monitorName));
                // The user ID is sent as typed, with no format check; only the numeric fields
                // below are parsed.
                if(!updID.getText().equals(""))
                    packet.add(new UIParam("AOC_USERID",updID.getText()));
                if(!updTag.getText().equals("")) {
                    // The parsed value is thrown away; parsing only validates, and the original
                    // text is what gets sent. Example: "12a" fails, an error dialog appears, the
                    // method returns early, nothing is sent and every field keeps its text, even
                    // fields that were valid. A value with spaces such as " 12" also fails.
                    try {
                        Integer.parseInt(updTag.getText());
                    } catch(NumberFormatException nfe) {
                        JOptionPane.showMessageDialog(this, "Value for FD Client Tag must be a number.", "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    packet.add(new UIParam("CLIENT_TAG",updTag.getText()));
                }
                if(!updHBint.getText().equals("")) {
                    try {
                        Integer.parseInt(updHBint.getText());
                    } catch(NumberFormatException nfe) {
                        JOptionPane.showMessageDialog(this, "Value for HB Interval must be a number.", "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    packet.add(new UIParam("HB_INTERVAL",updHBint.getText()));
                }
                if(!updHBtimeout.getText().equals("")) {
                    try {
                        Integer.parseInt(updHBtimeout.getText());
                    } catch(NumberFormatException nfe) {
                        JOptionPane.showMessageDialog(this, "Value for HB Max Timeout must be a number.", "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    packet.add(new UIParam("HB_MAX_TIMEOUTS",updHBtimeout.getText()));
                }
                if(!updReconnectTime.getText().equals("")) {
                    try {
                        Integer.parseInt(updReconnectTime.getText());
                    } catch(NumberFormatException nfe) {
                        JOptionPane.showMessageDialog(this, "Value for Reconnect Time must be a number.", "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    packet.add(new UIParam("RECONNECT_TIME",updReconnectTime.getText()));
                }
                if(!updConnectInt.getText().equals("")) {
                    try {
                        Integer.parseInt(updConnectInt.getText());
                    } catch(NumberFormatException nfe) {
                        JOptionPane.showMessageDialog(this, "Value for Connection Interval must be a number.", "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    packet.add(new UIParam("CONNECT_INTERVAL",updConnectInt.getText()));
                }
                // Example: only the HB interval field holds "150", so the packet is [monitor name,
                // HB_INTERVAL=150], its size is 2 and it is sent. The fields are cleared only when
                // something is really sent.
                if(packet.size()>1) {
                    updID.setText("");
                    updTag.setText("");
                    updHBint.setText("");
                    updHBtimeout.setText("");
                    updReconnectTime.setText("");
                    updConnectInt.setText("");
                    guiParent.sendMessage(FSMMsgType.UI_CONFIG, null, new FSMSvcAddress(FSMSvcType.UI_MGR, serverAddress), 0, 0, packet);
                }
            } else {
                // The parent GUI is the owner of this dialog, while the validation dialogs above
                // use this panel.
                JOptionPane.showMessageDialog(guiParent, "No permission to change ETMS FD configuration.", "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent ev) {
        // Skips intermediate events while a selection is still being changed, so the fields are
        // filled once per final selection.
        if (ev.getValueIsAdjusting()) {
            return;
        }
        Object src = ev.getSource();
        EtmsEndpoint curEl;
        if (src == lstConn) {
            // The cast relies on the list holding only EtmsEndpoint objects, which is true for
            // data from getConnectionArray. A null selection, for example after the list data is
            // replaced, leaves the fields alone.
            curEl = (EtmsEndpoint)lstConn.getSelectedValue();
            if(curEl == null)
                return;
            // Copying the selected endpoint into the host and port fields lets Remove target it
            // straight away.
            txtHost.setText(curEl.getHost());
            txtPort.setText(Integer.toString(curEl.getPort()));
        }
    }

    /**
     * The owner calls this with new monitor data to refresh what is shown; the text fields the
     * user is editing are left as they are.
     */
    public void update(ETMSFDInfo monitorInfo) {
        curID.setText(monitorInfo.getID());
        curTag.setText(Integer.toString(monitorInfo.getTag()));
        curHBint.setText(Integer.toString(monitorInfo.getHBint()));
        curHBtimeout.setText(Integer.toString(monitorInfo.getHBtimeout()));
        curReconnectTime.setText(Integer.toString(monitorInfo.getReconnectTime()));
        curConnectInt.setText(Integer.toString(monitorInfo.getConnectInt()));
        // Replacing the list data installs a new model, which clears the current selection.
        lstConn.setListData(monitorInfo.getConnectionArray());
    }

    // Shows help text for the selected button
    private void showHelp(String s) {
        // Uses the parent GUI as the dialog owner, so help appears over the main window.
        JOptionPane.showMessageDialog(guiParent, s, "Help", JOptionPane.INFORMATION_MESSAGE);
    }
}
