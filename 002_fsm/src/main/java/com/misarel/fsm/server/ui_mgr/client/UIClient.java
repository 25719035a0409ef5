/*
 * Keeps a tree of UINode objects and the monitoring status of connected servers, and forwards
 * every change to the open GUI windows. SERVER config entries create the root's children, and each
 * child keeps its configured monitor entries as its data. When a UI_CONNECTION_ACK arrives from a
 * user allowed to monitor, a host node with one Info object per monitor is added under the
 * matching child. Later CONFIG, STATUS and APT_LIST messages find that monitor by walking root,
 * service name, host IP and monitor service name, update its Info object and pass it to each GUI.
 * Changes to the tree and to mGUI are made while holding the lock on mGUI. The user list is
 * guarded by its own lock. Closing the last GUI unloads all kernel services and exits the process.
 */
package com.misarel.fsm.server.ui_mgr.client;

import com.misarel.fsm.lib.FSMServiceThread;
import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.ArrivalAirport.ElementType;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.fsm.lib.security.User;
import com.misarel.fsm.server.etms_mgr.ETMSOptions;
import com.misarel.fsm.server.ui_mgr.UIMgrPermission;
import com.misarel.genlib.message.MessageAddress;
import com.misarel.genlib.message.MessageInterface;
import com.misarel.genlib.message.MessageListener;
import com.misarel.genlib.message.RouterListener;
import com.misarel.genlib.service.KernelInterface;
import com.misarel.genlib.service.ServiceExportListener;
import com.misarel.genlib.util.Command;
import com.misarel.genlib.util.CommandResult;
import com.misarel.genlib.util.CommandResultError;
import com.misarel.genlib.util.ConfigManager;
import com.misarel.genlib.util.ConfigParam;
import com.misarel.genlib.util.Log;

import java.awt.Image;
import java.net.URL;
import java.security.AccessControlException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * 
 * The UIClient connects to an UIMGR which in turn connects to a FSM Server.
 * 
 */
public class UIClient extends FSMServiceThread implements MessageListener, RouterListener, ServiceExportListener
{
    /**
     * Only one root exists within the structure. This node will have many children
     * but it will not have siblings.
     */
    private final UINode rootNode;
    
    /**
     * An ArrayList of GUI objects. Each GUI represents an individual GUI instance
     * that the application displays.
     */
    protected ArrayList mGUI;
    
    /**
     * Set in postStartup to the LOG_DIR value of the root config, or "." when there is none or the
     * config manager cannot be fetched. It stays null until then.
     */
    private String      logDir;
    /**
     * A list of monitor airports.<br>
     * $SERVERNAME $IP $UINODENAME<br>
     * I.E. FSM1 192.168.1.1 FSM<br>
     * ->SortedSet<Items><br>
     */
    private final Hashtable mAptList;
    /* A HashMap of User objects. The key of this HashMap is the MessageAdress of the server it represents.
     * The object is a com.metonaviation.fsm.lib.security.User object. */
    private final HashMap   mUserList;
    /**
     * Maps a user name to the password given to changeUser. The User objects received in
     * UI_CONNECTION_ACK and UI_USER messages are checked against the entry for their own name.
     */
    private final HashMap   mPassword;

    /**
     * Frame icon loaded from the FRAME_ICON config entry. It stays null when no entry was given or
     * the resource was not found.
     */
    private Image mIcon = null;

    /**
     * Creates the initial rootNode object and initializes the UIClient. 
     */
    public UIClient()
    {
        // Registers this service with the UI_CLIENT service type, which the base thread uses for
        // addressing.
        super( FSMSvcType.UI_CLIENT );
        
        // Changes the default time zone for the whole JVM to GMT, so every date later formatted or
        // parsed in this process uses GMT unless a zone is given explicitly.
        TimeZone.setDefault( TimeZone.getTimeZone( "GMT" ) );

        // Log
        SysInfo.createMainInfo( "UIClient", Log.getSystemLog() );

        // Set to display stackTrace level ALERTS on logging
        SysInfo.setMainLogLevel( SysInfo.getMainLogLevel() | 8 );
        
        // The collections are created once and never replaced, because mGUI and mUserList also
        // serve as the locks for the synchronized blocks below.
        this.mGUI = new ArrayList();
        this.mAptList = new Hashtable();
        this.mUserList = new HashMap();
        this.mPassword = new HashMap();
        // The root stays unnamed; its direct children are the nodes created from SERVER config
        // entries.
        this.rootNode = new UINode();
    }
    
    /**
     * Called with the message interface of this service. A usable address is exported, and this
     * object is registered as the router listener, so lostRouters is called when routers
     * disappear. An interface without an address shuts the service down.
     */
    public void newMessageInterface( MessageInterface mi )
    {
        if( mi.getAddress() != null )
        {
            mi.exportAddress();
            mi.setRouterListener( this );
        }
        else
            shutdown();
        
        SysInfo.logEvent( 8,
                          "My router ID = " + mi.getAddress().getRouterID() );
    }
    
    /**
     * Handles each incoming message by its type. CONFIG, STATUS and APT_LIST are applied to the
     * monitor node for the sender. UI_CONNECTION_ACK adds a host node, and UI_USER records the
     * logged-in user. Every branch reports its result to all GUIs.
     */
    public void serviceMessage( FSMMessage message )
    {
        FSMSvcAddress sender = message.getSrc();
        FSMMsgType type = message.getType();
        ArrayList data = null;

        // Only a list payload is kept. The ACK, CONFIG, STATUS and APT_LIST branches all require
        // data to be non-null, so one of those types with a payload that is not a list falls
        // through to the "Unhandled" log at the end.
        if( message.getData() instanceof ArrayList )
            data = (ArrayList) message.getData();

        // When a server connects
        if( type == FSMMsgType.UI_CONNECTION_ACK && data != null )
        {
            boolean versionCheck = true;
            
            // Element 0 is always the User the server reports for this connection. Elements 1 to
            // 3, when present, are version strings.
            User user = (User) data.get(0);
            
            // All three version strings are compared by exact string equality with the server's
            // strings, not by any version ordering.
            String myVersion = "13.3";
            String myFSMVersion = "13.3";
            String myGenLibVersion = "3.0.0";
            
            String theirVersion = "Unknown";
            String theirFSMVersion = "Unknown";
            String theirGenLibVersion = "Unknown";

            boolean monitor = false;
            
            // Versions are read only from a payload of exactly four elements. For any other size
            // the server's versions stay "Unknown", which never equals "13.3", so the connection
            // counts as a version mismatch.
            if( data.size() == 4 )
            {
                theirVersion = (String) data.get(1);
                theirFSMVersion = (String) data.get(2);
                theirGenLibVersion = (String) data.get(3);
            }
            // The first mismatching version sets versionCheck to false. All three must match to
            // reach the true branch.
            if( !theirVersion.equals( myVersion ) )
            {
                versionCheck = false;
            }
            else if( !theirFSMVersion.equals( myFSMVersion ) )
            {
                versionCheck = false;    
            }
            else if( !theirGenLibVersion.equals( myGenLibVersion ) )
            {
                versionCheck = false;
            }
            else
            {
                versionCheck = true;
            }
            
            if( versionCheck )
            {
                // See if the user can monitor
                try
                {
                    // A failed check throws AccessControlException, as the catch shows. Monitoring
                    // then needs the user to imply the "monitor" UIMgrPermission.
                    user.checkPassword( (String) mPassword.get( user.getName() ) );
                    monitor = user.implies( new UIMgrPermission( "monitor" ) );
                }
                catch( AccessControlException ace )
                {
                    // When the password check fails, monitor stays false, so this connection gets
                    // no host node.
                    SysInfo.logEvent( 128,
                                      "SECURITY ERROR ON CONNECTION: " + ace );
                    // As for UI_USER, a user whose password check fails is replaced by "nobody"
                    user = new User( "nobody" );
                }
                
                // Add the user to the temporary user list. It is recorded for this sender also
                // when monitoring is refused, so implies() can answer for this sender.
                synchronized( mUserList )
                {
                    // A later ACK or UI_USER from the same sender replaces this entry. implies()
                    // reads the latest entry.
                    mUserList.put( sender, user );
                }
                
                // This connection is valid
                if( monitor )
                {
                    UINode node = null;
                    

                    // Find the UIMgr node (i.e. a node named FSM or ETMS-FD)
                    node = rootNode.getChildByServiceName( getMessageAddressName( sender ) );

                    if( node != null )
                    {
                        // The sender's router IP names the host node, so one UIMgr node holds at
                        // most one host node per IP. A repeated ACK from the same IP is ignored.
                        String host = sender.getRouterIPString();
                        
                        // Don't do it again for same router
                        if( !node.containsChild( host ) )
                        {
                            // The tree is extended and the GUIs are told while holding the mGUI
                            // lock, so newGUI and removeGUI cannot run during the change.
                            synchronized( mGUI )
                            {
                                // Get the configured monitor nodes of this UIMgr
                                List addresses = (List) node.getData();
                                
                                // Create empty list (with the new size) to put the
                                // message address into
                                List<String> monitorAddr = new ArrayList<String>( addresses.size() );
                                
                                // Create a new node for this server, named by its host
                                UINode rootContainer = new UINode();
                                
                                // Update Status:Tool Tip
                                if( this instanceof TrayUIClient )
                                {
                                    // Build a string for the servicename addresses
                                    StringBuffer serviceNames = new StringBuffer();
                                    
                                    // Builds the tray tooltip text with one configured monitor
                                    // service name per line, each indented by three spaces. For
                                    // monitors A and B this gives "   A\n   B". No monitors gives
                                    // an empty string.
                                    if( addresses.size() > 0 )
                                    {    
                                        serviceNames.append( "   " );
                                        serviceNames.append( ((UINode)addresses.get(0)).getServiceName() );
                                        
                                        for( int i = 1; i < addresses.size(); i++ )
                                        {
                                            serviceNames.append( "\n" );
                                            serviceNames.append( "   " );
                                            serviceNames.append( ((UINode)addresses.get(i)).getServiceName() );
                                        }
                                    }
                                    ((TrayUIClient)this).serverConnected( sender, node.toString(), 
                                                                          serviceNames.toString() );
                                }
                                // The entry is logged before the host node is added to the tree.
                                SysInfo.logEvent( 8,
                                                  "Adding address of " + sender +
                                                  " <" + sender.getRouterID() + ">" );
                                // The host node's service name is its router ID written as decimal
                                // text, for example 42 becomes "42". lostRouters removes nodes by
                                // matching that text. The data is the sender's address, which
                                // sendMessage and sendReread use as the destination.
                                rootContainer.setName( host );
                                rootContainer.setServiceName( Long.toString(sender.getRouterID()) );
                                rootContainer.setData( sender );
                                
                                // Add the monitor ServiceNames into the provided objects
                                for( UINode monitorEntry : (List<UINode>) addresses )
                                {
                                    // Each configured entry is copied into a new node, so every
                                    // connected host gets its own Info objects. The configured
                                    // list in the UIMgr node's data stays unchanged.
                                    UINode monitorNode = new UINode();
                                    
                                    monitorNode.setName( monitorEntry.getName() );
                                    monitorNode.setServiceName( monitorEntry.getServiceName() );
                                    
                                    // The type string was stored by initializeMonitor, which only
                                    // accepts these four exact strings, so one of the branches
                                    // below always sets an Info object.
                                    String type2 = (String) monitorEntry.getData();
                                    
                                    // All types that currently can exist
                                    if( type2.equals( "ETMS-ADL" ) )
                                        monitorNode.setData( new ETMSADLInfo( monitorNode.getServiceName() ) );
                                    else if( type2.equals( "ETMS-FD" ) )
                                        monitorNode.setData( new ETMSFDInfo( monitorNode.getServiceName() ) );
                                    else if( type2.equals( "FSM" ) )
                                        monitorNode.setData( new FSMInfo( monitorNode.getServiceName() ) );
                                    else if( type2.equals( "Hist" ) )
                                        monitorNode.setData( new HISTInfo( monitorNode.getServiceName() ) );
                                    
                                    // The copies become children of the host node. Their service
                                    // names are collected in the same order and sent with the
                                    // UI_MONITOR message.
                                    rootContainer.add( monitorNode );
                                    monitorAddr.add( monitorEntry.getServiceName() );
                                }
                                
                                // Add the node to the list
                                node.add( rootContainer );
                                    
                                // Inform the server what monitor address in the list
                                sendMessage( FSMMsgType.UI_MONITOR, myAddr, sender, 0, 0, monitorAddr );
                                    
                                // Update the GUI(s)
                                for( int i=0; i<mGUI.size(); i++ )
                                     (( GUI ) mGUI.get( i )).addNode( rootNode, node.getName(), 
                                                                      rootContainer.getName() );
                            }
                        }
                        else
                            SysInfo.logEvent( 8, 
                                              "Already got CONNECTION_ACK from " + host );
                    }
                    else
                        SysInfo.logEvent( 8, "Not monitoring service " + sender );
                }
                else
                {
                    // Logged when the user, after any password failure, does not imply monitor
                    // permission; no host node is added.
                    SysInfo.logEvent( 256, "CAN'T MONITOR!" );
                }
            }
            else
            {
                // The alert shows all three version pairs, including those that matched. This
                // helps tell which part differs.
                SysInfo.logAlert( 128, "Version mismatch between UI Client " +
                                  "and server on " + sender.getRouterIPString() + ".\n" + 
                                  "UI Client running " + myVersion + " , server running "  +
                                  theirVersion + ".\n" + "UI Client running " + 
                                  myFSMVersion + " LibFSM, server running " + 
                                  theirFSMVersion + ".\n" + "UI Client running " +
                                  myGenLibVersion + " GenLib, server running " +
                                  theirGenLibVersion +".");
            }
        }
        else if( type == FSMMsgType.UI_USER )
        {
            // UI_USER carries the User itself, not a list, which is why it does not use data.
            User user = ( User ) message.getData();
            
            // The "nobody" user is accepted without a password check. Any other user whose check
            // throws is replaced by "nobody".
            if( !user.getName().equals( "nobody" ) )
            {
                try
                {
                    // Any exception, including a missing password for that name, turns the user
                    // into "nobody".
                    user.checkPassword( (String) mPassword.get( user.getName() ) );
                }
                catch( Exception e )
                {
                    SysInfo.logEvent( 64, 
                                      "Error checking password for user object. " + e );
                    user = new User( "nobody" );
                }
            }

            // Server forced logout
            if( message.getShortData() == 0 )
                SysInfo.logAlert( 8, "Server forced log out." );
           
            // A shortData of 0 marks a forced logout and is only logged. The user is still
            // recorded and shown below.
            SysInfo.logEvent( 8, "Got user object " + user );

            // The same map is read by newGUI and implies, so writes are made under its lock.
            synchronized( mUserList )
            {
                mUserList.put( sender, user );
            }

            synchronized( mGUI )
            {
                // The sender's UIMgr node gives the name the GUIs use to find the row where the
                // user is shown.
                String sName = getMessageAddressName( sender );
                UINode node = rootNode.getChildByServiceName( sName );
                
                for( GUI g : (ArrayList<GUI>) mGUI )
                    g.updateUser( node.getName(), sender.getRouterIPString(), user.getName() );
            }
        }
        else if( type == FSMMsgType.UI_CONFIG && data != null )
        {
            // The Param that generated this
            UIParam param = ( UIParam ) data.remove(0);

            // The first parameter was removed from the list, so data now holds only the parameters
            // for the update methods. Its key names the monitor service.
            String node = param.getKey();
            String sName = getMessageAddressName( sender );
            String server = sender.getRouterIPString();
            // Walks three levels: the UIMgr node by service name, the host node by router IP, and
            // the monitor node by service name. A miss at any level is logged with the name of
            // that level and nothing else happens.
            UINode cNode = this.rootNode.getChildByServiceName( sName );
            UINode sNode = null;
            
            if( cNode != null )
            {
                // Host nodes are named by router IP string, as set when the ACK was handled.
                sNode = cNode.getChildByName( server );
                if( sNode != null )
                {
                    // Monitor nodes carry the configured SERVICE_NAME, which the server puts in
                    // the parameter key.
                    UINode mNode = sNode.getChildByServiceName( node );
                    if( mNode != null )
                    {
                        // -Update data
                        Object cData = mNode.getData();
                        
                        // Determine the Info object and update block
                        if( cData instanceof ETMSADLInfo )
                            updateETMSADLConfig( (ETMSADLInfo) cData, data );
                        else if( cData instanceof ETMSFDInfo )
                            updateETMSFDConfig( (ETMSFDInfo) cData, data );
                        else if( cData instanceof FSMInfo )
                            updateFSMConfig( (FSMInfo) cData, data );
                        else if( cData instanceof HISTInfo )
                            updateHISTConfig( (HISTInfo) cData, data );
                        
                        // The Info object was updated in place, and the same object is handed to
                        // each GUI panel with its UIMgr, host and monitor names.
                        synchronized( mGUI )
                        {
                            // -Inform GUI to update panel's data
                            // No need to inform base
                            for( int i=0; i<mGUI.size(); i++ )
                                (( GUI ) mGUI.get( i )).updatePanel( cNode.getName(), server,
                                                                     mNode.getName(), cData );        
                        }
                    }
                    else
                        SysInfo.logEvent( 8, 
                                          "CONFIG monitor(" + node + ") == null" );
                }
                else
                    SysInfo.logEvent( 8, 
                                      "CONFIG server(" + server + ") == null" );
            }
            else
                SysInfo.logEvent( 8, "CONFIG node(" + sName +
                                  ") == null" );
        }
        else if( type == FSMMsgType.UI_STATUS && data != null )
        {
            // Removing the monitor service name leaves only "KEY value" status lines for the
            // update methods.
            String node = ( String ) data.remove(0);
            String sName = getMessageAddressName( sender );
            String server = sender.getRouterIPString();
            UINode cNode = this.rootNode.getChildByServiceName( sName );
            UINode sNode = null;
            
            if( cNode != null )
            {
                sNode = cNode.getChildByName( server );
                if( sNode != null )
                {
                    UINode mNode = sNode.getChildByServiceName( node );
                    if( mNode != null )
                    {
                        // -Update data
                        Object cData = mNode.getData();
                
                        // Determine the Info object and update block
                        if( cData instanceof ETMSADLInfo )
                            updateETMSADLStatus( (ETMSADLInfo) cData, data );
                        else if( cData instanceof ETMSFDInfo )
                            updateETMSFDStatus( (ETMSFDInfo) cData, data );
                        else if( cData instanceof FSMInfo )
                            updateFSMStatus( (FSMInfo) cData, data );
                        else if( cData instanceof HISTInfo )
                            updateHISTStatus( (HISTInfo) cData, data );
                
                        // Unlike the CONFIG branch, the status panel update passes only the UIMgr
                        // name and host, without the monitor name.
                        synchronized( mGUI )
                        {
                            // -Inform GUI to update panel's data
                            // No need to inform base
                            for( int i=0; i<mGUI.size(); i++ )
                                (( GUI ) mGUI.get( i )).updateServerPanel( cNode.getName(), server,
                                                                           cData );
                        }
                    }
                    else
                        SysInfo.logEvent( 8, 
                                          "STATUS monitor(" + node + ") == null" );
                }
                else
                    SysInfo.logEvent( 8, 
                                      "STATUS server(" + server + ") == null" );
            }
            else
                SysInfo.logEvent( 8, "STATUS node(" + sName +
                                  ") == null" );
        }
        else if( type == FSMMsgType.UI_APT_LIST && data != null )
        {
            String sName = getMessageAddressName( sender );
            // The payload is the monitor service name at index 0 and a SortedSet of airports at
            // index 1.
            String monitorName = (String) data.get(0);
            String node = null;
            String server = sender.getRouterIPString();
            UINode cNode = this.rootNode.getChildByServiceName( sName );
            UINode sNode = null;
            UINode mNode = null;
            
            if( cNode != null )
            {
                sNode = cNode.getChildByName( server );
                if( sNode != null )
                {
                    mNode = sNode.getChildByServiceName( monitorName );
                    if( mNode != null )
                    {
                        node = mNode.getName();
                        SortedSet aptList = ( SortedSet ) data.get( 1 );
                        // The key joins UIMgr node name, host IP and monitor node name with single
                        // spaces, for example "FSM <ip> Hist". A later list for the same monitor
                        // replaces the earlier one, and new GUIs get the whole map.
                        mAptList.put( cNode.getName() + " " + server + " " + node, aptList );
                        synchronized( mGUI )
                        {
                            // No need to inform base
                            for( int i=0; i<mGUI.size(); i++ )
                                (( GUI ) mGUI.get( i )).updateHistCombo( cNode.getName(), 
                                                                         server, node, aptList );
                        }
                    }
                    else
                        SysInfo.logEvent( 8, 
                                          "APT_LIST monitor(" + monitorName + ") == null" );
                }
                else
                    SysInfo.logEvent( 8, 
                                      "APT_LIST server(" + server + ") == null" );
            }
            else
                SysInfo.logEvent( 8, 
                                  "APT_LIST node(" + sName + ") == null" );
        }
        else if( type == FSMMsgType.UI_SECURITY_ERROR )
        {
            // The payload is the error text itself, not a list.
            String error = (String) message.getData();
            GUI frame = null;
            
            synchronized( mGUI )
            {
                // The first GUI is the dialog parent when one exists. Otherwise frame is null.
                frame = mGUI.isEmpty() ? null : (GUI) mGUI.get(0);
                // GUIs added by newGUI are never null, so the condition holds in both cases. With
                // a null parent the dialog shows without an owner window.
                if( frame != null || mGUI.isEmpty() )
                {
                    SysInfo.logEvent( 128, "SECURITY_ERROR = " + error );
                    
                    // showMessageDialog is modal and blocks the calling thread until dismissed,
                    // still inside the mGUI lock.
                    JOptionPane.showMessageDialog( frame, error, "ERROR", 
                                                   JOptionPane.ERROR_MESSAGE );
                }
            }
        }
        // Only handle this if it was not handled above
        else
            SysInfo.logEvent( 64, 
                              "Unhandled FSMMessage = " + message.toString() );
    }

    /**
     * Reads SERVER and FRAME_ICON entries; every other key goes to the base class. A null
     * parameter or key is ignored.
     */
    protected void evalConfigParam( ConfigParam configParam )
    {
        // Don't accept any null values
        if( configParam == null || configParam.getKey() == null )
            return;

        // The key is upper-cased, so "server" and "Server" both match. The value keeps its case
        // and becomes the node name.
        String key = configParam.getKey().toUpperCase();
        String value = configParam.getValue();
        // Sub-parameters are copied in order into a plain list for initializeServer.
        List<ConfigParam> list = new ArrayList<ConfigParam>();

        // Convert the sub-params to a List
        if( configParam.hasSubParams() )
        {
            for( int i=0; i<configParam.getSubParamCount(); i++ )
                list.add( configParam.getSubParam(i) );
        }

        // A SERVER value already present among the root's children is logged as a duplicate, and
        // its sub-entries are not read.
        if( key.equals( "SERVER" ) )
        {
            if( !this.rootNode.containsChild( value ) )
                initializeServer( value, list );
            else
                SysInfo.logEvent( 8, 
                                  "Duplicate servername " + value );
        }
        else if( key.equals("FRAME_ICON") )
        {
            String t_rn;

            // A missing value is logged and leaves any earlier icon in place.
            if( (t_rn=configParam.getValue()) != null )
            {
                ImageIcon ico = null;
                URL u = null;

                // The value "-" skips the resource lookup. ico stays null, so "-" leads to the
                // "Could not find" log.
                if( t_rn.compareTo("-") != 0 )
                {
                    // The name is looked up as a resource of the system class loader, so it must
                    // be on the classpath, for example a path inside a jar.
                    if( (u=ClassLoader.getSystemClassLoader().getResource(t_rn)) != null )
                        ico = new ImageIcon(u);
                }
            
                // Only a loaded icon replaces mIcon. A failed lookup keeps the previous image.
                if( ico != null )
                    mIcon = ico.getImage();
                else
                    SysInfo.logEvent( 128, "Could not find image icon resource name \""
                                      + t_rn + "\" in CLASSPATH for " + key + "\", ignored");
            }
            else
            {
                SysInfo.logEvent( 128, "Image icon resource name missing for \""
                                  + key + "\", ignored");                        
            }
        }
        else
        {
            // Keys this class does not handle are left to FSMServiceThread.
            super.evalConfigParam( configParam );
        }
    }
    
    /**
     * Runs after startup. It reads the log directory from the kernel's config manager, and opens
     * the first window unless this is a tray client.
     */
    protected void postStartup()
    {
        // The base startup steps run first, so kernelInterface is available for the command below.
        super.postStartup();
        
        Command cmd = new Command( "getConfigManager" );
        CommandResult result = null;

        // If the kernel answers with an error result, logDir falls back to ".", the working
        // directory.
        if( ( result = kernelInterface.kernelCommand(cmd) ) instanceof CommandResultError )
        {
            this.logDir = ".";
        }
        else
        {
            ConfigManager config = (ConfigManager) result.getResult();
            ConfigParam param = config.getRootConfigParam();
            // Only a LOG_DIR entry directly under the root config counts. Without it logDir is
            // also ".".
            ConfigParam tempParam = param.getSubParam( "LOG_DIR" );
            if( tempParam != null )
                this.logDir = tempParam.getValue();
            else
                this.logDir = ".";
        }

        // Start up a GUI by default if this is not a tray client
        if( !( this instanceof TrayUIClient ) )
            newGUI( "UI Client", true );
    }

    /**
     * Service address changes need no handling here. Servers are tracked through connection acks
     * and lostRouters.
     */
    public void newFSMSvcAddress( FSMSvcAddress addr )
    {
    }
    
    public void lostFSMSvcAddress( FSMSvcAddress addr )
    {
    }
    
    /**
     * Always returns an empty list.
     */
    public ArrayList currentStatus()
    {
        ArrayList<String> list = new ArrayList<String>();

        return list;
    }
    
    /**
     * Called for each group of lost routers. Every host node whose service name equals a lost
     * router ID is removed from every UIMgr node, and the GUIs and tray are told.
     */
    public void lostRouters( List routerIDList )
    {
        String routerID;
        
        SysInfo.logEvent( 2, "In lostRouters" );
        
        for( int idx=0; idx<routerIDList.size(); idx++ )
        {
            // Each ID is a Long. Its decimal text matches the service name given to host nodes,
            // for example 42L gives "42".
            routerID = ( ( Long ) routerIDList.get( idx ) ).toString();
            SysInfo.logEvent( 4, "Lost router " + routerID );
            
            // Every UIMgr node is searched, since one router can be connected under several of
            // them.
            Enumeration nodes = rootNode.children();
            UINode removeRoot;
            
            while( nodes.hasMoreElements() )
            {
                removeRoot = (UINode) nodes.nextElement();
                UINode removeNode;
                
                if( ( removeNode = removeRoot.getChildByServiceName( routerID ) ) != null )
                {
                    SysInfo.logEvent( 4, "Found match" );

                    // Update the tray client
                    if( this instanceof TrayUIClient )
                        ( (TrayUIClient) this).serverDisconnected( removeRoot.getName() );
                    
                    // The node is removed from the tree before the GUIs are told, so any GUI that
                    // reads the tree no longer sees it.
                    removeRoot.remove( removeNode );
                    
                    // Update the GUI
                    synchronized( mGUI )
                    {
                        // No need to inform base
                        for( GUI g : (ArrayList<GUI>) mGUI )
                            g.removeNode( removeRoot.getName(), removeNode.getName() );
                    }
                }
            }
        }
    }
    
    /**
     * Stores the password locally and asks one UIMgr, or every connected one when uiMgr is null,
     * to switch to this user. The reply is a UI_USER message checked against the stored password.
     */
    public void changeUser( MessageAddress uiMgr, String name, String password )
    {
        FSMSvcAddress serviceDest = null;
        ArrayList args = new ArrayList(2);
        
        // The password must be stored before the request goes out, or the reply User could be
        // checked against a missing entry and turned into "nobody".
        mPassword.put( name, password );
        
        // With a null uiMgr, serviceDest stays null and sendMessage sends to every host node.
        if( uiMgr != null )
            serviceDest = new FSMSvcAddress( FSMSvcType.UI_MGR, uiMgr );
        
        // Add username and password to argument list
        args.add( name );
        // The request payload is the two-element list [name, password].
        args.add( password );

        sendMessage( FSMMsgType.UI_CHANGE_USER, myAddr, serviceDest, 0, 0, args );
    }
    
    /**
     * Null before postStartup has run.
     */
    public String getLogDir()
    {
        return this.logDir;    
    }
    
    /**
     * Creates a new GUI piece and displays it to the user.
     */
    public void newGUI( String title, boolean show )
    {
        // The GUI is built, filled and added under the mGUI lock, so no message update can reach
        // it half-built. mUserList is locked inside mGUI, never the other way round.
        synchronized( mGUI )
        {
            // Create a new GUI
            GUI gui = new GUI( this );

            // Initialize it
            gui.init( title, show, mAptList );

            // Show the user each connected server is logged on as; the list also holds the users
            // of UIMgrs that are not configured servers, which have no node
            synchronized( mUserList )
            {
                // Users recorded before this window opened are replayed into it, since it missed
                // their UI_USER messages.
                for( MessageAddress sender : (Iterable<MessageAddress>) mUserList.keySet() )
                {
                    UINode node = rootNode.getChildByServiceName( getMessageAddressName( sender ) );
                    // Senders whose address text matches no configured UIMgr node are skipped.
                    if( node != null )
                        gui.updateUser( node.getName(), sender.getRouterIPString(),
                                        ((User) mUserList.get( sender )).getName() );
                }
            }

            // Add it to the list
            mGUI.add( gui );

            // The window becomes visible only after it is in mGUI, so later updates reach it.
            gui.setVisible( true );
        }
    }
    
    /**
     * Removes the chosen GUI. 
     * 
     * @param gui The GUI that will be removed.
     */
    public void removeGUI( GUI gui )
    {
        // gui must be in the list. Otherwise indexOf returns -1 and remove(-1) throws
        // IndexOutOfBoundsException.
        synchronized( mGUI )
        {
            mGUI.remove( mGUI.indexOf( gui ) );
            gui.setVisible( false );

            // Shutdown if all GUIs are closed
            if( mGUI.size() == 0 )
            {
                Command cmd = null;

                cmd = new Command( "getServiceList" );
                // The kernel returns a list of KernelInterface objects, one per loaded service.
                List serviceList = (List) kernelInterface.kernelCommand( cmd ).getResult();

                // Unload the loaded services, always taking the first one in the list
                while( serviceList.size() > 0 )
                {
                    // The loop condition reads the size of that same list object again. It ends
                    // only as each unloadService removes its entry, because index 0 is always the
                    // one unloaded.
                    cmd = new Command( "unloadService", ((KernelInterface)serviceList.get(0)).getService() );
                    kernelInterface.kernelCommand( cmd );
                }
                // The kernel shutdown comes after all services are unloaded. System.exit then ends
                // the JVM even if other threads are still running.
                kernelInterface.kernelCommand( new Command( "shutdown" ) );
                System.exit(0);
            }
        }
    }
    
    /**
     * Asks for a re-read of the node given as a backslash separated path
     * (root, server, UIMgr, monitor).
     */
    public void sendReread( String node )
    {
        // The path is split on backslashes, and the token count chooses the scope. One token
        // rereads everything; "Root\FSM" rereads each host under FSM; "Root\FSM\<ip>" rereads one
        // host; "Root\FSM\<ip>\Hist" rereads one monitor. Any other count sends nothing. The first
        // token is always skipped, and each named node must exist, since lookups are not checked
        // for null.
        StringTokenizer token = new StringTokenizer( node, "\\" );
        UINode search;
        Enumeration e;

        switch( token.countTokens() )
        {
            case 1: // Reread all UI Mgrs and monitors
                // Null data makes sendMessage build each host's own monitor list.
                sendMessage( FSMMsgType.UI_REREADALL, myAddr, 
                             null, 0, 0, null );
                break;
            // The second token names a root child, the UIMgr node from a SERVER entry. Its
            // children are the host nodes.
            case 2: // This will contain the Server data
                // Move past UICLIENT
                token.nextToken();

                // Get the server
                search = rootNode.getChildByName( token.nextToken() );

                // Search the Server's children (ie UIMgrs) and re-read those...
                e = search.children();
                
                while( e.hasMoreElements() )
                {
                    // Each child is a host node whose data is the sender address from its
                    // connection ack, used below as the UI_MGR destination.
                    search = ( UINode ) e.nextElement();
                    
                    // Child count to expect
                    int i, count = search.getChildCount();
                    
                    // Create the list of monitors
                    List data = new ArrayList( count );
                    
                    // Build the monitor list
                    for( i=0; i<count; i++ )
                        data.add( ( ( UINode ) search.getChildAt( i ) ).getServiceName() );
                    
                    // Send the list to each UIMgr
                    sendMessage( FSMMsgType.UI_REREADALL, myAddr, 
                                 new FSMSvcAddress( FSMSvcType.UI_MGR, 
                                                    (MessageAddress) search.getData() ), 0, 0, data );
                }
                break;
            // Three tokens pick one host node under the named root child and send it its full
            // monitor list.
            case 3: // This will contain the UIMgr data
                // Move past UICLIENT
                token.nextToken();
                
                // Get the server
                search = rootNode.getChildByName( token.nextToken() );
                
                // Search the Server's children (ie UIMgrs) and re-read those...
                UINode uimgrNode = search.getChildByName( token.nextToken() );
                
                // Child count to expect
                int i, count = uimgrNode.getChildCount();
                
                // Create the list of monitors
                List data = new ArrayList( count );
                
                // Build the monitor list
                for( i=0; i<count; i++ )
                    data.add( ( ( UINode ) uimgrNode.getChildAt( i ) ).getServiceName() );
                
                // Send the list to each UIMgr
                sendMessage( FSMMsgType.UI_REREADALL, myAddr, 
                             new FSMSvcAddress( FSMSvcType.UI_MGR, 
                                                (MessageAddress) uimgrNode.getData() ), 0, 0, data );
                
                break;
            // Four tokens reach a single monitor node, found by its display name.
            case 4: // This will contain the specific service
                // Move past UICLIENT
                token.nextToken();
                
                // Get the server
                search = rootNode.getChildByName( token.nextToken() );

                // Search the Server's children (ie UIMgrs) and re-read those...
                UINode uimgrNode2 = search.getChildByName( token.nextToken() );
                
                // Get the specific monitor data
                UINode monitorNode = uimgrNode2.getChildByName( token.nextToken() );

                // UI_REREAD carries one service name as a string, where UI_REREADALL carries a
                // list of them.
                sendMessage( FSMMsgType.UI_REREAD, myAddr,
                             new FSMSvcAddress( FSMSvcType.UI_MGR,
                                                (MessageAddress) uimgrNode2.getData() ), 
                             0, 0, monitorNode.getServiceName() );
                break;
        }
    }
    
    /**
     * Sends a message. If serviceDest is null, the message is sent to each known UIMgr.
     */
    public void sendMessage( FSMMsgType type,
                             FSMSvcAddress srcAddr,
                             FSMSvcAddress serviceDest,
                             int shortData,
                             int longData,
                             Object data )
    {
        // When there is no sender, the default is a UIClient
        if( srcAddr == null )
            srcAddr = myAddr;

        // With no destination, the message goes to every host node under every root child.
        // Configured UIMgrs with no acked host get nothing.
        if( serviceDest == null )
        {    
            Enumeration servers = rootNode.children();
            UINode d, s;
            
            while( servers.hasMoreElements() )
            {
                // d is a root child made from a SERVER entry, and s below is one of its host
                // nodes.
                d = ( UINode ) servers.nextElement(); //Server
                Enumeration uiMgrs = d.children();
                
                while( uiMgrs.hasMoreElements() )
                {
                    s = ( UINode ) uiMgrs.nextElement(); //UIMgr
                    // A host node's data is the sender address stored when its connection ack was
                    // handled.
                    MessageAddress dest = (MessageAddress) s.getData();

                    // For a UI_REREADALL with no data, each host gets its own monitor list. For a
                    // host with Hist and FSM monitors, that is their two service names in child
                    // order.
                    if( type == FSMMsgType.UI_REREADALL && data == null )
                    {
                         // Child count to expect
                        int i, count = s.getChildCount();
                        
                        // Create the list of monitors
                        List monitors = new ArrayList( count );
                            
                        // Build the monitor list
                        for( i=0; i<count; i++ )
                            monitors.add( ( ( UINode ) s.getChildAt( i ) ).getServiceName() );
                            
                        // Send the list to each UIMgr
                        super.sendMessage( new FSMMessage( type, srcAddr, new FSMSvcAddress( FSMSvcType.UI_MGR, dest ), shortData, longData, monitors ) );
                    }
                    else
                    {
                        // Other broadcasts send the same data object to every host.
                        super.sendMessage( new FSMMessage( type, srcAddr, new FSMSvcAddress( FSMSvcType.UI_MGR, dest ), shortData, longData, data ) );
                    }
                }
            }
        }
        else
        {
            // With an explicit destination, one message is sent unchanged.
            super.sendMessage( new FSMMessage( type, srcAddr, serviceDest, shortData, longData, data ) );
        }
    }

    /**
     * Returns <B>TRUE</B> if the permission specified in the argument
     * <i>level</i> is implied by the permissions characterized by this object.
     *
     * @param level The permission to check.
     *
     * @return return <B>TRUE</B> if level is implied.<br>
     *         return <B>FALSE</B> if level is not implied.
     */
    public boolean implies(MessageAddress uiMgr, Permission level)
    {
        // Returns false when no user was recorded for that address, and otherwise what the
        // recorded User's implies returns.
        User connectedUser = null;
        
        // Synchronize first
        synchronized( mUserList )
        {
            // The read is made under the lock shared with serviceMessage and newGUI. The
            // permission check itself runs after the lock is released.
            connectedUser = (User) mUserList.get( uiMgr );
        }
        
        if( connectedUser == null )
            return false;
        
        if( connectedUser.implies( level ) )
            return true;
        
        return false;
    }

    /**
     * Delegates to the root node, where UIMgr nodes carry the service names from their SERVER
     * entries.
     */
    protected UINode getChildByServiceName( String serviceName )
    {
        return this.rootNode.getChildByServiceName( serviceName );
    }
    
    /**
     * Sorts through the ArrayList of UIParam objects that is passed in and sets
     * the parameters to the data object.
     */
    private void updateETMSADLConfig( ETMSADLInfo data, ArrayList param )
    {
        // Applies CONFIG parameters to an ETMS ADL Info. Key ETMS_CONNECTION_INFO with REMOVE_ALL
        // clears the connections. "ADD" with "ETMS_CONNECTION_INFO x" is rewritten to key
        // ETMS_CONNECTION_INFO and value "x", then passed to evalParam. "REMOVE" with the same
        // form removes a connection. Any other key goes to evalParam as it is.
        ETMSADLInfo p = data;
        
        for( int i=0; i<param.size(); i++ )
        {
            UIParam tempParam = ( UIParam ) param.get(i);
            String key = tempParam.getKey();
            String value = tempParam.getValue();

            if( key.equals( "ETMS_CONNECTION_INFO" ) && value.equals( "REMOVE_ALL" ) )
            {
                p.removeAllConnections();
            }
            else
            {
                int index;
                
                if( key.equals( "ADD" ) )
                {
                    // An ADD value without a space has no sub-key and is skipped. An ADD whose
                    // sub-key is not ETMS_CONNECTION_INFO is skipped below.
                    if( ( index = value.indexOf( " " ) ) == -1 )
                        continue;
                    
                    // The text before the first space becomes the key and the rest the value.
                    // "ETMS_CONNECTION_INFO a b" gives key "ETMS_CONNECTION_INFO" and value "a b".
                    key = value.substring( 0, index );
                    
                    // Trim the begining
                    value = value.substring( index + 1 );

                    // ETMS_CONNECTION_INFO
                    if( !key.equals( "ETMS_CONNECTION_INFO" ) )
                        continue;
                }
                else if( key.equals( "REMOVE" ) )
                {
                    // REMOVE acts only for the ETMS_CONNECTION_INFO sub-key.
                    if( ( index = value.indexOf( " " ) ) != -1 )
                    {
                        String skey = value.substring( 0, index );
                        String svalue = value.substring( index + 1 );

                        if( skey.equals( "ETMS_CONNECTION_INFO" ) )
                            p.removeConnection( svalue );
                    }
                    // REMOVE always ends here, so it never reaches evalParam.
                    continue;
                }
                // Reached for plain keys and rewritten ADD entries. The original ConfigParam is
                // passed along with the key and value.
                p.evalParam( key, value, tempParam.getConfigParam() );
            }
        }
    }
    
    /**
     * Sorts through the ArrayList of UIParam objects that is passed in and sets
     * the parameters to the data object.
     */
    private void updateETMSFDConfig( ETMSFDInfo data, ArrayList param )
    {
        // Maps fixed keys to setters on the ETMS FD Info. Integer keys go through parseInt, so bad
        // text stores -1. Keys it does not recognise are ignored.
        ETMSFDInfo p = data;

        for( int i=0; i<param.size(); i++ )
        {
            UIParam tempParam = ( UIParam ) param.get(i);
            String key = tempParam.getKey();
            String value = tempParam.getValue();
            
            if( key.equals( "AOC_USERID" ) )
                p.setID(value);
            else if( key.equals( "CLIENT_TAG" ) )
                p.setTag( parseInt( key, value ) );
            else if( key.equals( "HB_INTERVAL" ) )
                p.setHBint( parseInt( key, value ) );
            else if( key.equals( "HB_MAX_TIMEOUTS" ) )
                p.setHBtimeout( parseInt( key, value ) );
            else if( key.equals( "RECONNECT_TIME" ) )
                p.setReconnectTime( parseInt( key, value ) );
            else if( key.equals( "CONNECT_INTERVAL" ) )
                p.setConnectInt( parseInt( key, value ) );
            else if( key.equals( "ETMS_CONNECTION_INFO" ) )
            {
                // REMOVE_ALL clears the connection list. Any other value is added as one
                // connection.
                if( value.equals( "REMOVE_ALL" ) )
                    p.removeAllConnections();
                else
                    p.addConnection( value );
            }
            else
            {
                int index;
                
                if( key.equals( "ADD" ) )
                {
                    // ADD and REMOVE split their value at the first space into a sub-key and a
                    // value. Only the ETMS_CONNECTION_INFO sub-key has an effect, and a value
                    // without a space is skipped.
                    if( ( index = value.indexOf( " " ) ) == -1 )
                        continue;                    
                    
                    String skey = value.substring( 0, index );
                    String svalue = value.substring( index + 1 );
                    
                    if( skey.equals( "ETMS_CONNECTION_INFO" ) )
                        p.addConnection( svalue );
                }
                else if( key.equals( "REMOVE" ) )
                {
                    if( ( index = value.indexOf( " " ) ) == -1 )
                        continue;
                    
                    String skey = value.substring( 0, index );
                    String svalue = value.substring( index + 1 );
                    
                    if( skey.equals( "ETMS_CONNECTION_INFO" ) )
                        p.removeConnection( svalue );
                }
            }
        }
    }
    
    /**
     * Sorts through the ArrayList of UIParam objects that is passed in and sets
     * the parameters to the data object.
     */
    private void updateFSMConfig( FSMInfo data, ArrayList param )
    {
        // Applies CONFIG parameters to an FSM Info. Keys it does not recognise are ignored, and
        // there is no ADD or REMOVE form.
        FSMInfo p = data;

        for( int i=0; i<param.size(); i++ )
        {
            UIParam tempParam = ( UIParam ) param.get(i);
            String key = tempParam.getKey();
            String value = tempParam.getValue();

            // Boolean.valueOf gives true only for "true" in any case, so any other text, including
            // null, turns encryption off.
            if( key.equals( "ENCRYPT_CLIENTS" ) )
                p.setEncrypt( Boolean.valueOf( value ) );
            else if( key.equals( "AIRLINE_NAME" ) )
                p.setName( value );
            else if( key.equals( "ENCRYPT_KEY" ) )
                p.setKey( value );
            else if( key.equals( "AIRPORTS_FILE" ) )
                p.setAirportFile( value );
            else if( key.equals( "CENTER_FILE" ) )
                p.setCenterFile( value );
            else if( key.equals( "SHOW_RUN_BUTTON" ) )
                p.setShowRunButton( value.equalsIgnoreCase( "true" ) );
        }
    }

    /**
     * Sorts through the List of UIParam objects that is passed in and sets
     * the parameters to the data object.
     */
    private void updateHISTConfig( HISTInfo data, List param )
    {
        // Applies CONFIG parameters to a Hist Info. The monitor, archive and archiver lists each
        // accept REMOVE_ALL to clear and any other value to add. ADD and REMOVE carry a sub-key
        // before the first space.
        HISTInfo p = data;
        
        for( int i=0; i<param.size(); i++ )
        {
            UIParam tempParam = ( UIParam ) param.get(i);
            String key = tempParam.getKey();
            String value = tempParam.getValue();
            
            if( key.equals( "FLIGHT_DATA_DIR" ) )
                p.setDir( value );
            else if( key.equals( "MONITOR_AIRPORT" ) )
            {
                if( value.equals( "REMOVE_ALL" ) )
                    p.getMonitor().clear();
                else
                    p.addMonitor( value );
            }
            else if( key.equals( "ARCHIVE_AIRPORT" ) )
            {
                if( value.equals( "REMOVE_ALL" ) )
                    p.getArchive().clear();
                else
                    p.addArchive( value );
            }
            else if( key.equals( "ARCHIVER" ) )
            {
                if( value.equals( "REMOVE_ALL" ) )
                    p.getArchivers().clear();
                else
                    p.addArchiver( value, tempParam );
            }
            else
            {
                int index;
                
                if( key.equals( "ADD" ) )
                {
                    if( ( index = value.indexOf( " " ) ) == -1 )
                        continue;
                    
                    String skey = value.substring( 0, index );
                    String svalue = value.substring( index + 1 );

                    if( skey.equals( "MONITOR_AIRPORT" ) )
                    {
                        // Monitor airports are matched by their first three characters. "ADD
                        // MONITOR_AIRPORT ABC rest" removes the entry for "ABC" and then adds "ABC
                        // rest", which replaces rather than duplicates it. The value needs at
                        // least three characters.
                        p.removeMonitor( svalue.substring( 0, 3 ) );
                        p.addMonitor( svalue );
                    }
                    else if( skey.equals( "ARCHIVE_AIRPORT" ) )
                        p.addArchive( svalue );
                    else if( skey.equals( "ARCHIVER" ) )
                        p.addArchiver( svalue, tempParam );
                }
                else if( key.equals( "REMOVE" ) )
                {
                    if( ( index = value.indexOf( " " ) ) == -1 )
                        continue;
                    
                    String skey = value.substring( 0, index );
                    String svalue = value.substring( index + 1 );
                    
                    // REMOVE MONITOR_AIRPORT uses the same three-character code to match.
                    if( skey.equals( "MONITOR_AIRPORT" ) )
                        p.removeMonitor( svalue.substring( 0, 3 ) );
                    else if( skey.equals( "ARCHIVE_AIRPORT" ) )
                        p.removeArchive( svalue );
                    else if( skey.equals( "ARCHIVER" ) )
                        p.removeArchiver( svalue );
                }
            }
        }
    }
        
    /**
     * Returns the integer, or -1 after logging when the text is not a valid int. "30" gives 30,
     * and "abc" or null gives -1.
     */
    private int parseInt( String key, String value )
    {
        int intParam = 0;
        
        try
        {
            intParam = Integer.parseInt( value );
        }
        catch( NumberFormatException e )
        {
            intParam = -1;
            
            SysInfo.logEvent( 128,
                              "Error parsing " + key + " with the value: " + 
                              value );
        }
        return intParam;
    }
    
    /**
     * Sorts through the ArrayList of "KEY value" status lines that is passed in
     * and sets the parameters to the data object.
     */
    private void updateETMSADLStatus( ETMSADLInfo data, ArrayList param )
    {
        // Reads "KEY value" status lines into an ETMS ADL Info. APT, FCA and FEA values are
        // gathered into fresh sorted sets.
        ETMSADLInfo p = data;
        
        // The sets start empty on every call and are set as a whole at the end, so a status with
        // no APT lines clears the earlier airports.
        SortedSet apts = new TreeSet();
        SortedSet fcas = new TreeSet();
        SortedSet feas = new TreeSet();
        
        for( int i=0; i<param.size(); i++ )
        {
            String line = (String) param.get(i);
            String key;
            String value;
            int index;

            // Lines without a space carry no value and are skipped. "APT ABC" gives key "APT" and
            // value "ABC".
            if( ( index = line.indexOf( " " ) ) == -1 )
                continue;

            key = line.substring( 0, index );
            value = line.substring( index + 1 );
            
            if( key.equals( "STATUS" ) )
            {
                // Inactive also resets the shown connection to "NONE". An unknown status value is
                // only logged.
                if( value.equals( "Active" ) )
                    p.setActive( true );
                else if( value.equals( "Inactive" ) )
                {
                    p.setActive( false );
                    p.setCurConnection( "NONE" );
                }
                else
                    SysInfo.logEvent( 128, "Error parsing ETMS ADL status" );
            }
            else if( key.equals( "CONNECTION" ) )
                p.setCurConnection( ETMSOptions.trim( value ) );
            else if( key.equals( "LAST_RESTART" ) )
                p.setRestart( value );
            else if( key.equals( "LAST_BROADCAST" ) )
                p.setBroadcast( value );
            else if( key.equals( "APT" ) )
                apts.add( value );
            else if( key.equals( "FCA" ) )
                fcas.add( value );
            else if( key.equals( "FEA" ) )
                feas.add( value );
        }
        // The three sets are handed over together, after all lines are read.
        p.setMonitored( apts, fcas, feas );
    }
    
    /**
     * Sorts through the ArrayList of "KEY value" status lines that is passed in
     * and sets the parameters to the data object.
     */
    private void updateETMSFDStatus( ETMSFDInfo data, ArrayList param )
    {
        // Same line format as the ADL status, without the monitored element sets. Keys it does not
        // recognise are ignored.
        ETMSFDInfo p = data;
        
        for( int i=0; i<param.size(); i++ )
        {
            String line = (String) param.get(i);
            String key;
            String value;
            int index;

            if( ( index = line.indexOf( " " ) ) == -1 )
                continue;
            
            key = line.substring( 0, index );
            value = line.substring( index + 1 );
            
            if( key.equals( "STATUS" ) )
            {
                if( value.equals( "Active" ) )
                    p.setActive( true );
                else if( value.equals( "Inactive" ) )
                {
                    p.setActive( false );
                    p.setCurConnection( "NONE" );
                }
                else
                    SysInfo.logEvent( 128, "Error parsing ETMS FD status" );
            }
            else if( key.equals( "CONNECTION" ) )
                p.setCurConnection( ETMSOptions.trim( value ) );
            else if( key.equals( "LAST_RESTART" ) )
                p.setRestart( value );
            
        }
    }
    
    /**
     * Sorts through the List of "KEY value" status lines that is passed in
     * and sets the parameters to the data object.
     */
    private void updateFSMStatus( FSMInfo data, List param )
    {
        // Reads "KEY value" status lines into an FSM Info. CLIENT values are kept in a list sorted
        // by insertion, and the list replaces the Info's clients.
        FSMInfo p = data;
        // The client list is rebuilt on every status, so clients not named in it disappear.
        ArrayList clients = new ArrayList();
        
        for( int i=0; i<param.size(); i++ )
        {
            String line = (String) param.get(i);
            String key;
            String value;
            int index;

            if( ( index = line.indexOf( " " ) ) == -1 )
                continue;
            
            key = line.substring( 0, index );
            value = line.substring( index + 1 );
            
            if( key.equals( "STATUS" ) )
            {
                if( value.equals( "Active" ) )
                    p.setActive( true );
                else if( value.equals( "Inactive" ) )
                    p.setActive( false );
                else
                    SysInfo.logEvent( 128, "Error parsing FSM status" );
            }
            else if( key.equals( "LAST_RESTART" ) )
                p.setRestart( value );
            else if( key.equals( "CLIENT" ) )
            {
                // Insertion sort - barely sorted and small addition, so this is efficient
                int location = Collections.binarySearch( (List<String>) clients, value );
                // A negative binarySearch result is minus the insertion point minus one. For [A,
                // C] and B it returns -2, giving index 1 and [A, B, C]. A value already present is
                // inserted at its match, so duplicates are kept.
                if( location < 0 )
                    location = -(location + 1);
                
                clients.add( location, value );
            }
        }
        p.setClients( clients );
    }

    /**
     * Sorts through the List of "KEY value" status lines that is passed in
     * and sets the parameters to the data object.
     */
    private void updateHISTStatus( HISTInfo data, List param )
    {
        // Reads "KEY value" status lines into a Hist Info. Every line whose key ElementType
        // recognises adds its value to a fresh current set.
        HISTInfo p = data;

        SortedSet currentList = new TreeSet();
        
        for( int i=0; i<param.size(); i++ )
        {
            String line = (String) param.get(i);
            String key;
            String value;
            int index;

            if( ( index = line.indexOf( " " ) ) == -1 )
                continue;
            
            key = line.substring( 0, index );
            value = line.substring( index + 1 );
            
            if( key.equals( "STATUS" ) )
            {
                if( value.equals( "Active" ) )
                    p.setActive( true );
                else if( value.equals( "Inactive" ) )
                    p.setActive( false );
                else
                    SysInfo.logEvent( 128, "Error parsing HIST status" );
            }
            else if( key.equals( "LAST_RESTART" ) )
                p.setRestart( value );
            else if( ElementType.getElementType( key ) != ElementType.NONE )
                currentList.add( value );
        }
        p.setCurrent( currentList );
    }
    
    /**
     * Gather the server name and the monitors it controls
     */
    private void initializeServer( String node, List param )
    {
        // Builds a root child from one SERVER entry. Its name is the SERVER value, its service
        // name is SERVICE_NAME, and its data is the list of accepted monitor nodes. It is added
        // only when SERVICE_NAME is present.
        String monitor = null;
     
        ArrayList monitorList = new ArrayList();
        
        UINode monitors = new UINode();
        
        // The monitor nodes are kept in the data list, not as children. Children are added later
        // as host nodes, one per acking router.
        monitors.setData( monitorList );
        monitors.setName( node );
        
        for( ConfigParam mainParam : (List<ConfigParam>) param )
        {
            String key = mainParam.getKey();
            String value = mainParam.getValue();
            
            // Sub-parameters are copied so initializeMonitor gets a plain list.
            List<ConfigParam> subParam = new ArrayList<ConfigParam>( mainParam.getSubParamCount() );
            
            // Convert the sub-params to a List
            if( mainParam.hasSubParams() )
                subParam.addAll( mainParam.getSubParams() );
                
            // The XML doesn't require this node to exist
            if( key.equals( "SERVICE_NAME" ) )
            {
                // The name is normalised the same way services name themselves. It must then match
                // getMessageAddressName of the sender for acks to find this node. A repeated
                // SERVICE_NAME overwrites the earlier one.
                monitor = FSMServiceThread.conformServiceName( value );
            }
            else if( key.equals( "MONITOR" ) )
            {
                // Create the monitor info object from the ConfigParam
                initializeMonitor( monitorList, value, subParam );
            }
            else
                SysInfo.logEvent( 8, "initializeServer Unknown key = " + key );
        }
        
        // No service name was given, so the server is not added
        if( monitor == null )
            return;
        
        // Set the service name
        monitors.setServiceName( monitor );

        // Only a node with a service name is added, and earlier checks already drop duplicates by
        // name.
        rootNode.add( monitors );
    }
 
    /**
     * Get the monitor parameters.
     */
    private void initializeMonitor( List monitorList, String node, List param )
    {
        // Builds a monitor entry from one MONITOR entry, whose value is the display name. It is
        // added to monitorList only with both SERVICE_NAME and TYPE set.
        String monitor = null;
        String type = null;

        UINode newNode = new UINode();
        
        newNode.setName( node );
        
        for( Object obj : (List<Object>) param )
        {
            ConfigParam mainParam = ( ConfigParam ) obj;
            
            String key = mainParam.getKey();
            String value = mainParam.getValue();
            
            // The XML doesn't require this node to exist
            if( key.equals( "SERVICE_NAME" ) )
            {
                monitor = FSMServiceThread.conformServiceName( value );
            }
            else if( key.equals( "TYPE" ) )
            {
                type = value;
            }
            else
                SysInfo.logEvent( 8, 
                                  "initializeMonitor Unknown key = " + key );
        }
        
        // One or none of these settings exists
        if( monitor == null || type == null )
            return;
        
        // Set the service name
        newNode.setServiceName( monitor );
        
        // TYPE must be one of four exact, case-sensitive strings. A monitor with any other type,
        // such as "HIST", is dropped without a log.
        if(    type.equals( "ETMS-ADL" )
            || type.equals( "ETMS-FD" )
            || type.equals( "FSM" )
            || type.equals( "Hist" ) )
        {
            // The type string is stored as data, which serviceMessage reads to choose the Info
            // class when a host connects.
            newNode.setData( type );

            // Place the new node
            monitorList.add( newNode );
        }
    }
    
    /**
     * Returns the part of a MessageAddress's text before the first '['.
     */
    protected String getMessageAddressName( MessageAddress sender )
    {
        // "FSM[7]" gives "FSM". Text without '[' is returned whole. The result is matched against
        // the service names of the UIMgr nodes.
        String name = sender.toString();
        String sub = name;

        int idx = name.indexOf( '[' );

        if( idx != -1 )
            sub = name.substring( 0, idx );
        
        return sub;
    }
    
    /**
     * Returns the root node.
     * 
     * @return The root node of the UINode tree structure.
     */
    public UINode getRoot()
    {
        // Returns the tree itself, so changes made through it are seen by this client and every
        // GUI.
        return this.rootNode;
    }

    public Image getIcon()
    {
        // Null unless a FRAME_ICON entry loaded an image.
        return mIcon;
    }
}
