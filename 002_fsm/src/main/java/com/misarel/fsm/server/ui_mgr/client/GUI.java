package com.misarel.fsm.server.ui_mgr.client;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.genlib.message.MessageAddress;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The UI client's main window. The tree on the left holds the configured servers, under each the
 * routers (hosts) it is connected to, and under each router its monitors; the right side shows the
 * panels of the selected router, or the FD configuration of a selected ETMS-FD monitor.
 * UIClient calls the update methods from its own thread, so they hand their work to the Swing
 * thread.
 */
public class GUI extends JFrame implements ActionListener, TreeSelectionListener {

    private static final long serialVersionUID = -2407019431738352410L;

    /**
     * First token of a reread path; UIClient.sendReread skips it.
     */
    private static final String ROOT_NAME = "UICLIENT";

    private final UIClient client;
    private final UINode root;
    private DefaultTreeModel treeModel;
    private JTree tree;
    private JPanel viewPanel;
    /**
     * "server host" -> ServerPanel of that router.
     */
    private final Map serverPanels = new HashMap();
    /**
     * "server host" -> the ServerPanel with its Hist airport lists, as shown on the right.
     */
    private final Map routerViews = new HashMap();
    /**
     * "server host monitor" -> ETMSFDPanel of an ETMS-FD monitor.
     */
    private final Map fdPanels = new HashMap();
    /**
     * "server host monitor" -> airport combo of a Hist monitor.
     */
    private final Map histCombos = new HashMap();
    private JMenuItem mnuLogin;
    private JMenuItem mnuPassword;
    private JMenuItem mnuNewWindow;
    private JMenuItem mnuClose;
    private JMenuItem mnuReread;
    private JMenuItem mnuRereadAll;

    /**
     * @param client The UI client this window belongs to.
     */
    public GUI(UIClient client) {
        super();
        this.client = client;
        this.root = client.getRoot();
    }

    /**
     * Build the window.
     *
     * @param title The window title.
     * @param show Set to true to show the window at once.
     * @param aptList "server host monitor" -> SortedSet of the Hist airports known so far.
     */
    public void init(String title, boolean show, Hashtable aptList) {
        JMenuBar menuBar;
        JMenu menu;
        JSplitPane splitPane;
        JScrollPane viewScroll;

        setTitle(title);
        if (client.getIcon() != null) {
            setIconImage(client.getIcon());
        }

        /* the panels report refused actions as alerts; show them */
        SysInfo.setDisplayAlerts(true);

        /* closing goes through the client, which exits with the last window */
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeWindow();
            }
        });

        /* the menus */
        menuBar = new JMenuBar();
        menu = new JMenu("File");
        mnuLogin = addMenuItem(menu, "Login...");
        mnuPassword = addMenuItem(menu, "Change Password...");
        menu.addSeparator();
        mnuNewWindow = addMenuItem(menu, "New Window");
        mnuClose = addMenuItem(menu, "Close");
        menuBar.add(menu);
        menu = new JMenu("Server");
        mnuReread = addMenuItem(menu, "Reread Selected");
        mnuRereadAll = addMenuItem(menu, "Reread All");
        menuBar.add(menu);
        setJMenuBar(menuBar);

        /* the tree of servers, routers and monitors */
        treeModel = new DefaultTreeModel(root);
        // The tree shares the client's root node, so nodes the client adds or removes show only
        // after a structure-changed call on the model.
        tree = new JTree(treeModel);
        // The root is hidden; path component 1 is a server, 2 a router, 3 a monitor.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(this);

        viewPanel = new JPanel(new BorderLayout());
        viewPanel.add(new JLabel("Not connected", JLabel.CENTER),
                BorderLayout.CENTER);

        viewScroll = new JScrollPane(viewPanel);
        viewScroll.getVerticalScrollBar().setUnitIncrement(16);
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                new JScrollPane(tree), viewScroll);
        splitPane.setDividerLocation(200);
        getContentPane().add(splitPane, BorderLayout.CENTER);

        /* routers connected before this window was opened */
        for (Enumeration s = root.children(); s.hasMoreElements();) {
            UINode serverNode = (UINode) s.nextElement();

            // addNode ignores a router already built, so a router also reported by the client
            // while this runs is built once.
            for (Enumeration r = serverNode.children(); r.hasMoreElements();) {
                addNode(root, serverNode.getName(),
                        ((UINode) r.nextElement()).getName());
            }
        }
        // Each update is queued after the addNode calls above, so the Hist combos it fills exist
        // by then. Keys are "server host monitor"; the limit of 3 keeps any spaces in the monitor
        // name.
        for (Iterator i = aptList.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String[] key = ((String) entry.getKey()).split(" ", 3);

            updateHistCombo(key[0], key[1], key[2], (SortedSet) entry.getValue());
        }

        setSize(1150, 1000);
        setLocationByPlatform(true);
        setVisible(show);
    }

    /**
     * A router of a configured server connected: build its panels.
     *
     * @param root The root of the client's tree.
     * @param serverName The configured server name.
     * @param host The router's host, the name of its node.
     */
    public void addNode(final UINode root, final String serverName, final String host) {
        // The maps and Swing parts are only touched on the Swing thread, so the plain HashMaps
        // need no lock.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                UINode serverNode = root.getChildByName(serverName);
                UINode routerNode = (serverNode == null) ? null :
                        serverNode.getChildByName(host);

                // The router may have been removed again before this runs, and a router already
                // built is left as it is.
                if (routerNode == null ||
                        serverPanels.containsKey(key(serverName, host))) {
                    return;
                }
                // The router node's data is the address its panels send to.
                MessageAddress serverAddr = (MessageAddress) routerNode.getData();
                ArrayList infoList = new ArrayList();
                // Any number of rows, two columns: a label and an airport combo per Hist monitor.
                JPanel histPanel = new JPanel(new GridLayout(0, 2, 5, 5));

                for (Enumeration e = routerNode.children(); e.hasMoreElements();) {
                    UINode monitorNode = (UINode) e.nextElement();
                    Object info = monitorNode.getData();

                    infoList.add(info);
                    if (info instanceof ETMSFDInfo) {
                        // Built now for every ETMS-FD monitor but shown only when that monitor is
                        // selected.
                        fdPanels.put(key(serverName, host, monitorNode.getName()),
                                new ETMSFDPanel(serverAddr, (ETMSFDInfo) info, GUI.this));
                    }
                    else if (info instanceof HISTInfo) {
                        JComboBox cmbApts = new JComboBox();

                        histPanel.add(new JLabel(monitorNode.getName() +
                                " archived airports:"));
                        histPanel.add(cmbApts);
                        histCombos.put(key(serverName, host, monitorNode.getName()),
                                cmbApts);
                    }
                }

                ServerPanel serverPanel = new ServerPanel(serverAddr, infoList, GUI.this);
                JPanel view = new JPanel(new BorderLayout());

                view.add(serverPanel, BorderLayout.CENTER);
                // The Hist row is added only when the router has a Hist monitor.
                if (histPanel.getComponentCount() > 0) {
                    JPanel histRow = new JPanel(new FlowLayout(FlowLayout.LEFT));

                    histRow.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
                    histRow.add(histPanel);
                    view.add(histRow, BorderLayout.SOUTH);
                }
                serverPanels.put(key(serverName, host), serverPanel);
                routerViews.put(key(serverName, host), view);

                // Reloading the server's subtree may collapse it, so the new router's path is
                // expanded afterward.
                treeModel.nodeStructureChanged(serverNode);
                TreePath path = new TreePath(routerNode.getPath());
                tree.expandPath(path);

                /* show the first server that connects */
                if (tree.getSelectionPath() == null) {
                    tree.setSelectionPath(path);
                }
                else {
                    showSelection();
                }
            }
        });
    }

    /**
     * A router was lost; the client has already removed its node.
     *
     * @param serverName The configured server name.
     * @param host The router's host.
     */
    public void removeNode(final String serverName, final String host) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                String prefix = key(serverName, host);
                UINode serverNode = root.getChildByName(serverName);

                serverPanels.remove(prefix);
                routerViews.remove(prefix);
                // The trailing space keeps prefix "S h" from matching keys of host h2 such as "S
                // h2 M".
                removeKeys(fdPanels, prefix + " ");
                removeKeys(histCombos, prefix + " ");

                // A server no longer in the tree has no subtree to reload.
                if (serverNode != null) {
                    treeModel.nodeStructureChanged(serverNode);
                }
                // The selected router may be the one removed; its view is then replaced by a
                // label.
                showSelection();
            }
        });
    }

    /**
     * Show the user logged on at a server.
     */
    public void updateUser(final String serverName, final String host,
            final String userName) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ServerPanel serverPanel =
                        (ServerPanel) serverPanels.get(key(serverName, host));

                if (serverPanel != null) {
                    serverPanel.updateUser(userName);
                }
            }
        });
    }

    /**
     * Show a monitor's new configuration.
     */
    public void updatePanel(final String serverName, final String host,
            final String monitorName, final Object info) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ServerPanel serverPanel =
                        (ServerPanel) serverPanels.get(key(serverName, host));
                ETMSFDPanel fdPanel = (ETMSFDPanel)
                        fdPanels.get(key(serverName, host, monitorName));

                // Every monitor's configuration goes to the router panel; only ETMS-FD
                // configurations also go to the FD panel.
                if (serverPanel != null) {
                    serverPanel.updateConfig(info);
                }
                if (fdPanel != null && info instanceof ETMSFDInfo) {
                    fdPanel.update((ETMSFDInfo) info);
                }
            }
        });
    }

    /**
     * Show a monitor's new status.
     */
    public void updateServerPanel(final String serverName, final String host,
            final Object info) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ServerPanel serverPanel =
                        (ServerPanel) serverPanels.get(key(serverName, host));

                if (serverPanel != null) {
                    serverPanel.updateStatus(info);
                }
            }
        });
    }

    /**
     * Show the airports a Hist monitor has archived.
     */
    public void updateHistCombo(final String serverName, final String host,
            final String monitorName, final SortedSet apts) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JComboBox cmbApts = (JComboBox)
                        histCombos.get(key(serverName, host, monitorName));

                if (cmbApts != null) {
                    // The set is read here on the Swing thread, after the call has returned; its
                    // contents replace all items.
                    cmbApts.removeAllItems();
                    for (Iterator i = apts.iterator(); i.hasNext();) {
                        cmbApts.addItem(i.next());
                    }
                }
            }
        });
    }

    /**
     * @return true if the user logged on at the UI manager has the permission.
     */
    public boolean implies(MessageAddress uiMgr, Permission p) {
        return client.implies(uiMgr, p);
    }

    /**
     * Send a message through the client; a null source is the client itself.
     */
    public void sendMessage(FSMMsgType type, FSMSvcAddress src, FSMSvcAddress dest,
            int shortData, int longData, Object data) {
        client.sendMessage(type, src, dest, shortData, longData, data);
    }

    /**
     * @return The directory of the status log files.
     */
    public String getLogDir() {
        return client.getLogDir();
    }

    /**
     * Handle the menu items.
     *
     * @param e The menu selection.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();

        if (src == mnuLogin) {
            // Server keys are "server host", one per connected router.
            Map servers = connectedServers();
            UILogin login = new UILogin(this, new ArrayList(servers.keySet()));

            /* an empty user means Cancel */
            if (!login.getUser().equals("")) {
                client.changeUser((MessageAddress) servers.get(login.getServer()),
                        login.getUser(), login.getPassword());
            }
        }
        else if (src == mnuPassword) {
            changePassword();
        }
        else if (src == mnuNewWindow) {
            client.newGUI(getTitle(), true);
        }
        else if (src == mnuClose) {
            closeWindow();
        }
        else if (src == mnuReread) {
            TreePath path = tree.getSelectionPath();

            if (path == null) {
                JOptionPane.showMessageDialog(this, "Select a server, host or monitor to reread.",
                        "Reread", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            /* ROOT\server[\host[\monitor]] */
            StringBuffer node = new StringBuffer(ROOT_NAME);
            // Component 0 is the hidden root and is replaced by ROOT_NAME: a monitor M under host
            // h of server S gives UICLIENT\S\h\M.
            for (int i = 1; i < path.getPathCount(); i++) {
                node.append('\\').append(((UINode) path.getPathComponent(i)).getName());
            }
            client.sendReread(node.toString());
        }
        else if (src == mnuRereadAll) {
            // ROOT_NAME alone rereads everything.
            client.sendReread(ROOT_NAME);
        }
    }

    /**
     * Show the panels of the selected node.
     *
     * @param e The selection change.
     */
    @Override
    public void valueChanged(TreeSelectionEvent e) {
        showSelection();
    }

    private void showSelection() {
        TreePath path = tree.getSelectionPath();
        Component view = null;
        String text = "Not connected";

        // A path of 2 is a server, shown by its first router; 3 a router; 4 a monitor, which gets
        // its FD panel if it has one and else its router's view.
        if (path != null && path.getPathCount() >= 2) {
            UINode serverNode = (UINode) path.getPathComponent(1);
            UINode routerNode = null;

            if (path.getPathCount() >= 3) {
                routerNode = (UINode) path.getPathComponent(2);
            }
            else if (serverNode.getChildCount() > 0) {
                routerNode = (UINode) serverNode.getFirstChild();
            }

            if (routerNode != null) {
                String routerKey = key(serverNode.getName(), routerNode.getName());

                // Null until addNode has built this router's view; the label then shows instead.
                view = (Component) routerViews.get(routerKey);
                if (path.getPathCount() >= 4) {
                    Component fdPanel = (Component) fdPanels.get(key(routerKey,
                            ((UINode) path.getPathComponent(3)).getName()));

                    if (fdPanel != null) {
                        view = fdPanel;
                    }
                }
            }
            else {
                text = serverNode.getName() + " is not connected";
            }
        }

        // After swapping the child, revalidate lays out the new one and repaint clears the old.
        viewPanel.removeAll();
        if (view != null) {
            viewPanel.add(view, BorderLayout.CENTER);
        }
        else {
            viewPanel.add(new JLabel(text, JLabel.CENTER), BorderLayout.CENTER);
        }
        viewPanel.revalidate();
        viewPanel.repaint();
    }

    /**
     * Ask for the old and new password and send the change to the chosen server.
     */
    private void changePassword() {
        Map servers = connectedServers();

        if (servers.isEmpty()) {
            JOptionPane.showMessageDialog(this, "No server is connected.",
                    "Change Password", JOptionPane.ERROR_MESSAGE);
            return;
        }
        JComboBox cmbServers = new JComboBox(servers.keySet().toArray());
        JPasswordField txtOld = new JPasswordField(10);
        JPasswordField txtNew = new JPasswordField(10);
        JPasswordField txtConfirm = new JPasswordField(10);
        JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));

        panel.add(new JLabel("Server :"));
        panel.add(cmbServers);
        panel.add(new JLabel("Old Password :"));
        panel.add(txtOld);
        panel.add(new JLabel("New Password :"));
        panel.add(txtNew);
        panel.add(new JLabel("Confirm Password :"));
        panel.add(txtConfirm);

        // The dialog is modal; anything but OK drops the change.
        if (JOptionPane.showConfirmDialog(this, panel, "Change Password",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
                != JOptionPane.OK_OPTION) {
            return;
        }
        String newPassword = new String(txtNew.getPassword());

        // Nothing is sent unless both new fields match.
        if (!newPassword.equals(new String(txtConfirm.getPassword()))) {
            JOptionPane.showMessageDialog(this, "The new passwords do not match.",
                    "Change Password", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The list holds the old password first, then the new one.
        ArrayList args = new ArrayList(2);
        args.add(new String(txtOld.getPassword()));
        args.add(newPassword);

        /* a refused change comes back as a security error */
        client.sendMessage(FSMMsgType.UI_CHANGE_PASSWORD, null,
                new FSMSvcAddress(FSMSvcType.UI_MGR,
                (MessageAddress) servers.get(cmbServers.getSelectedItem())),
                0, 0, args);
    }

    /**
     * @return "server host" -> UI manager address, for every connected router.
     */
    private Map connectedServers() {
        // Keeps tree order, so the server choices appear as the tree lists them.
        Map servers = new LinkedHashMap();

        for (Enumeration s = root.children(); s.hasMoreElements();) {
            UINode serverNode = (UINode) s.nextElement();

            for (Enumeration r = serverNode.children(); r.hasMoreElements();) {
                UINode routerNode = (UINode) r.nextElement();

                // The router node's data is what login and password changes are sent to.
                servers.put(key(serverNode.getName(), routerNode.getName()),
                        routerNode.getData());
            }
        }
        return servers;
    }

    private void closeWindow() {
        client.removeGUI(this);
        dispose();
    }

    private JMenuItem addMenuItem(JMenu menu, String text) {
        JMenuItem item = new JMenuItem(text);

        item.addActionListener(this);
        menu.add(item);
        return item;
    }

    private static void removeKeys(Map map, String prefix) {
        // Removal through the iterator avoids a ConcurrentModificationException.
        for (Iterator i = map.keySet().iterator(); i.hasNext();) {
            if (((String) i.next()).startsWith(prefix)) {
                i.remove();
            }
        }
    }

    /**
     * Names are joined with single spaces; removeNode finds a router's monitor entries by this
     * prefix, and the split in init gets the names back only when server and host hold no space.
     */
    private static String key(String serverName, String host) {
        return serverName + " " + host;
    }

    private static String key(String serverName, String host, String monitorName) {
        return serverName + " " + host + " " + monitorName;
    }
}
