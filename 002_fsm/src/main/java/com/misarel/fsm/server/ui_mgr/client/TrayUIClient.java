package com.misarel.fsm.server.ui_mgr.client;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.msg.FSMSvcAddress;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * A UI client that starts without a window. It shows an icon in the system tray whose tooltip
 * lists the connected servers and their monitored services; the icon opens a window.
 */
public class TrayUIClient extends UIClient implements ActionListener
{
    private static final String TITLE = "UI Client";

    /**
     * Server name -> tooltip lines of its monitored service names.
     */
    private final Map mServers = new LinkedHashMap();

    private TrayIcon mTrayIcon = null;

    public TrayUIClient()
    {
        super();
    }

    protected void postStartup()
    {
        super.postStartup();

        // The icon is built on the event thread, after the base class has finished starting up.
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                addTrayIcon();
            }
        } );
    }

    /**
     * A server connected; serviceNames holds one "   name" line per monitored service.
     */
    public void serverConnected( FSMSvcAddress sender, String serverName, String serviceNames )
    {
        SysInfo.logEvent( 8, "Tray: connected to " + serverName + " at " + sender.getRouterIPString() );

        // The map is shared between these callers and updateToolTip, which reads it under the same
        // lock.
        synchronized( mServers )
        {
            // A server that connects again gets its lines replaced but keeps its first place in
            // the tooltip.
            mServers.put( serverName, serviceNames );
        }
        updateToolTip();
    }

    /**
     * A server was lost.
     */
    public void serverDisconnected( String serverName )
    {
        SysInfo.logEvent( 8, "Tray: disconnected from " + serverName );

        synchronized( mServers )
        {
            mServers.remove( serverName );
        }
        updateToolTip();
    }

    /**
     * The icon (double click) or its "Open Window" item was chosen.
     */
    public void actionPerformed( ActionEvent e )
    {
        newGUI( TITLE, true );
    }

    /**
     * The icon is added last, and its tooltip is filled in once it is in the tray. Until then,
     * tooltip updates are dropped.
     */
    private void addTrayIcon()
    {
        // Without a tray there would be no way to reach the client, so a window is opened instead.
        if( !SystemTray.isSupported() )
        {
            SysInfo.logEvent( 128, "System tray not supported; opening a window" );
            newGUI( TITLE, true );
            return;
        }

        Image image = getIcon();
        // TrayIcon needs an image, so a blank transparent 16x16 one stands in when no icon is
        // available.
        if( image == null )
            image = new BufferedImage( 16, 16, BufferedImage.TYPE_INT_ARGB );

        PopupMenu menu = new PopupMenu();
        MenuItem open = new MenuItem( "Open Window" );
        open.addActionListener( this );
        menu.add( open );

        mTrayIcon = new TrayIcon( image, TITLE, menu );
        // The image is scaled to whatever size the tray uses.
        mTrayIcon.setImageAutoSize( true );
        mTrayIcon.addActionListener( this );

        try
        {
            SystemTray.getSystemTray().add( mTrayIcon );
        }
        catch( AWTException e )
        {
            SysInfo.logEvent( 128, "Could not add the tray icon (" + e + "); opening a window" );
            // Cleared so that later tooltip updates do nothing.
            mTrayIcon = null;
            newGUI( TITLE, true );
            return;
        }
        updateToolTip();
    }

    private void updateToolTip()
    {
        // Built under the lock and only read afterwards on the event thread. Example: "UI Client\n
        // S1:\n   svcA".
        final StringBuffer tip = new StringBuffer( TITLE );

        synchronized( mServers )
        {
            // Each line after the first starts with blanks, so the text stays readable where the
            // tray shows the tooltip on one line.
            if( mServers.isEmpty() )
                tip.append( "\n No server connected" );

            for( Iterator i = mServers.entrySet().iterator(); i.hasNext(); )
            {
                Map.Entry entry = (Map.Entry) i.next();

                tip.append( "\n " ).append( entry.getKey() ).append( ":" );
                // A server with no monitored services shows only its name line.
                if( ((String) entry.getValue()).length() > 0 )
                    tip.append( "\n" ).append( entry.getValue() );
            }
        }

        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                // mTrayIcon is null before addTrayIcon has run or when no tray could be used.
                if( mTrayIcon != null )
                    mTrayIcon.setToolTip( tip.toString() );
            }
        } );
    }
}
