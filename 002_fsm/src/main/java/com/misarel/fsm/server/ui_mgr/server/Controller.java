/*
 * Serves as the server side of the user-interface manager. It tracks UI clients, relays the
 * status, airport lists and configuration of local services to the clients watching them, and
 * carries out the permission-checked commands those clients send. Each UI_CLIENT or NWA_MGR
 * address gets a ClientMonitor, which queues outgoing messages and holds the client's current
 * user, and serviceMessage dispatches every incoming message by type. The first watcher of a
 * service starts its status stream through mapClientService, and unmapClientService stops it when
 * the last watcher leaves, while the address callbacks mark local services active or inactive and
 * push that to watchers. mUpdates, mMonitoring and mAptList are read and written under the lock on
 * mUpdates, mClients under its own lock, and postStartup sets mNobody, the fallback user given to
 * new monitors and restored after a failed login.
 */
package com.misarel.fsm.server.ui_mgr.server;

import com.misarel.fsm.lib.FSMServiceThread;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.fsm.lib.security.User;
import com.misarel.fsm.server.etms_mgr.ETMSOptions;
import com.misarel.fsm.server.ui_mgr.UIMgrPermission;
import com.misarel.fsm.server.ui_mgr.client.UIParam;
import com.misarel.genlib.message.MessageInterface;
import com.misarel.genlib.service.KernelCommandException;
import com.misarel.genlib.util.Command;
import com.misarel.genlib.util.ConfigManager;
import com.misarel.genlib.util.ConfigParam;
import com.misarel.genlib.util.DefaultConfigManager;
import com.misarel.genlib.util.StringUtility;

import java.io.IOException;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Timer;

/**
 * Handles client requests and service reports in serviceMessage, and address events in
 * newFSMSvcAddress and lostFSMSvcAddress.
 */
public final class Controller extends FSMServiceThread
{
    /**
     * Fully qualified class names searched for in the values of the KERNEL config entries, both by
     * UI_START and by getConfigParam, to find the entry that belongs to a service type; the
     * service type is the part of a service name after its last colon.
     */
    public static final String ADLMGR_CLASS =
        "com.misarel.fsm.server.etms_mgr.adl_mgr.ADLManager";

    public static final String FDMGR_CLASS =
        "com.misarel.fsm.server.etms_mgr.fd_mgr.FDManager";

    public static final String FSMMGR_CLASS =
        "com.misarel.fsm.server.fsm_mgr.FSMManager";

    public static final String HISTMGR_CLASS =
        "com.misarel.fsm.server.hist_mgr.HistManager";

    /**
     * ClientRouter is not among the types that mapClientService starts a status stream for; its
     * config is merged into the FSMManager view by rereadConfig, and UI_START and UI_STOP on an
     * FSMManager also start or stop the matching ClientRouter.
     */
    public static final String CR_CLASS =
        "com.misarel.fsm.server.fsm_mgr.ClientRouter";

    /**
     * Maps each UI client's FSMSvcAddress to its ClientMonitor; only UI_CLIENT and NWA_MGR
     * addresses are stored, and every access holds this map's lock.
     */
    private final Map            mClients;
    /**
     * Latest status per service name, as a list whose first element is the name followed by status
     * strings, including the Active or Inactive line kept by setActive; its lock also guards
     * mMonitoring and mAptList.
     */
    private final Map            mUpdates;
    /**
     * Last airport list each service reported, replayed to a client when it starts watching that
     * service.
     */
    private final Map            mAptList;
    /**
     * Service name to the ClientMonitors watching it; an entry exists from the first watch request
     * until the last watcher leaves, even while the service has no known address.
     */
    private final Map            mMonitoring;
    /**
     * Service name to address, only for services on this router, filled and emptied by the address
     * callbacks and used to reach a service by name.
     */
    private final Map            mAddress;
    /**
     * Fallback user: every new ClientMonitor starts as this user and a failed login reverts to it.
     */
    private       User           mNobody;
    /**
     * One timer shared by every ClientMonitor.
     */
    private final Timer          mTimer;

    public Controller()
    {
        // Registers as the UI_MGR service type.
        super(FSMSvcType.UI_MGR);

        mClients     = new HashMap();
        mUpdates     = new HashMap();
        mAptList     = new HashMap();
        mMonitoring  = new HashMap();
        mAddress     = new HashMap();
        mTimer       = new Timer();
        logEntry     = sInfo.getLogEntry();

        // Sets the default time zone of the whole JVM to GMT, so any code in this process that
        // formats or parses dates with the default zone uses GMT, not just this class.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
    }

    /**
     * On a new address, a UI client gets a monitor at once, and a service on this router is
     * recorded and marked active, after which its watchers receive the new status and the service
     * is asked to start sending status.
     */
    public final void newFSMSvcAddress(FSMSvcAddress addr)
    {
        sInfo.writeEvent(2,
                         "newMessageAddress " + addr);

        // Creates a ClientMonitor only for UI_CLIENT or NWA_MGR addresses; for any other type this
        // returns null and has no effect.
        getClientMonitor(addr, true);
        // Services on other routers are not recorded, so only local ones can be watched by
        // address, reread or sent text.
        if (addr.sameRouter(msgInt.getAddress()))
        {
            sInfo.writeEvent(4,"Adding address for: " + addr);
            mAddress.put(addr.getName(), addr);
            // Rewrites the cached status so it ends in "STATUS Active"; this also ensures mUpdates
            // holds a list for this name when it is read below.
            setActive(addr.getName(), true);

            synchronized (mUpdates)
            {
                ArrayList updates = (ArrayList)
                    mUpdates.get(addr.getName());

                List monitors;
                // Watchers may have registered before the service appeared, since mapClientService
                // keeps their entry; this is where they finally get its status and the stream is
                // started.
                if ((monitors = (List)
                     mMonitoring.get(addr.getName())) != null)
                {
                    for (Iterator i = monitors.iterator(); i.hasNext();)
                    {
                        ClientMonitor client = (ClientMonitor) i.next();
                        // Each client gets its own clone, because the cached list is replaced or
                        // edited by later STATUS messages and setActive.
                        client.addMessage
                            (new FSMMessage(FSMMsgType.UI_STATUS,
                                            myAddr,
                                            client.getAddress(),
                                            0,
                                            0,
                                            (ArrayList) updates.clone()));
                    }

                    // START_STATUS is sent only when someone is watching, the same rule
                    // mapClientService follows for the first watcher.
                    FSMMessage startMsg =
                        new FSMMessage(FSMMsgType.START_STATUS,
                                       myAddr,
                                       addr, 0, 0);

                    msgInt.sendMessage(startMsg);
                }
            }
        }
    }

    /**
     * On a lost address, a UI client's monitor is torn down, and a local service is forgotten,
     * marked inactive and reported to its watchers; watchers stay registered, so they are served
     * again when the address returns.
     */
    public final void lostFSMSvcAddress(FSMSvcAddress addr)
    {
        sInfo.writeEvent(2,
                         "lostMessageAddress: " + addr);

        ClientMonitor client;
        // Looks up without creating, so an unknown client or a non-client address gives null and
        // nothing is removed.
        if ((client = getClientMonitor(addr, false)) != null)
        {
            // Unwatches every service the client had, which may send STOP_STATUS, then stops and
            // forgets the monitor.
            removeClient(client);
        }

        if (addr.sameRouter(msgInt.getAddress()))
        {
            mAddress.remove(addr.getName());
            sInfo.writeEvent(4,
                             "Calling setActive(" + addr.getName() + ", + false)");
            // Replaces the cached status with only the name and "STATUS Inactive", dropping every
            // detail the service had reported.
            setActive(addr.getName(), false);

            synchronized (mUpdates)
            {
                ArrayList updates = (ArrayList)
                    mUpdates.get(addr.getName());

                List monitors;
                if ((monitors = (List)
                     mMonitoring.get(addr.getName())) != null)
                {
                    if (updates == null)
                    {
                        updates = new ArrayList();
                    }

                    // No START_STATUS is sent here, since the service is gone; watchers only learn
                    // that it is inactive.
                    for (int i = 0; i < monitors.size(); i++)
                    {
                        client = (ClientMonitor) monitors.get(i);

                        client.addMessage
                            (new FSMMessage(FSMMsgType.UI_STATUS,
                                            myAddr,
                                            client.getAddress(),
                                            0,
                                            0,
                                            (ArrayList) updates.clone()));
                    }
                }
            }
        }
    }

    /**
     * Takes no action when a message interface is supplied; all sending goes through msgInt.
     */
    public final void newMessageInterface(MessageInterface msgInt)
    {
    }

    /**
     * Dispatches one incoming message by type. UI_ requests come from clients, each gated by a
     * UIMgrPermission check, with a UI_SECURITY_ERROR queued back on refusal; STATUS and
     * AIRPORT_LIST come from services and are cached and fanned out to watchers. Most client
     * branches end with resetTimer on the client, but the early returns and the server shutdown
     * branch skip it.
     */
    public final void serviceMessage(final FSMMessage fsm)
    {
        // Creates a monitor on first contact from a UI client; for a message from a service this
        // is null, and the service branches reuse the variable while walking watchers.
        ClientMonitor client = getClientMonitor(fsm.getSrc(), true);
        Object data = fsm.getData();
        ArrayList list = null;
        FSMMsgType type = fsm.getType();

        // Types tested together with list != null fall through to the final unhandled branch when
        // data is not an ArrayList.
        if (data instanceof ArrayList)
        {
            list = (ArrayList) data;
        }

        // The list holds the user name, then the password.
        if (type == FSMMsgType.UI_CHANGE_USER &&
            list != null)
        {
            String name = (String) list.get(0);
            String pass = (String) list.get(1);
            // Starts as the fallback, so any failure below leaves the client as nobody.
            User newUser = mNobody;
            StringBuffer error = new StringBuffer();

            sInfo.writeEvent(4,"Changing user to " + name);

            // Exceptions from either call are sorted by type below: KernelCommandException is
            // reported as an unknown user, AccessControlException as a wrong password, anything
            // else as a general error.
            try
            {
                // A null result would fail at checkPassword with a NullPointerException and be
                // reported by the generic catch.
                newUser =
                    (User) kernelInterface.
                    kernelCommand(new Command("getUser", name)).getResult();

                sInfo.writeEvent(4,"Got user object " + newUser);

                newUser.checkPassword(pass);
                sInfo.writeEvent(4,"Checked password");
            }
            catch(KernelCommandException kce)
            {
                error.append("No such user: ").append(name);
            }
            catch(AccessControlException ace)
            {
                error.append("Incorrect password for ").append(name);
            }
            catch(Exception e)
            {
                error.append("Error changing user: ").append(e);
            }
            finally
            {
                // The finally block runs after any catch has filled error, so the client always
                // ends up with a user: the looked-up one on success, or nobody with a
                // UI_SECURITY_ERROR explaining why on failure.
                if (error.length() != 0)
                {
                    sInfo.writeEvent(64,
                                     error.toString());

                    client.addMessage
                        (new FSMMessage(FSMMsgType.UI_SECURITY_ERROR,
                                        myAddr,
                                        client.getAddress(),
                                        0,
                                        0,
                                        error.toString()));

                    newUser = mNobody;
                }

                client.changeUser(newUser, true);
                client.resetTimer();
            }
        }
        else if (type == FSMMsgType.UI_MONITOR &&
                 list != null)
        {
            sInfo.writeEvent(4,"Received MONITOR message");

            // Without the monitor permission none of the listed services is watched.
            if (client.implies(new UIMgrPermission("monitor")))
            {
                for (int a = 0; a < list.size(); a++)
                {
                    // Each entry is a service name; watching it sends this client the cached
                    // status, the cached airport list and the service's config.
                    mapClientService(client, (String) list.get(a));
                }
            }
            else
            {
                String error = "SECURITY FAILURE:USER CANNOT MONITOR SERVICES";
                sInfo.writeEvent(64, error);

                client.addMessage
                    (new FSMMessage(FSMMsgType.UI_SECURITY_ERROR,
                                    myAddr,
                                    client.getAddress(),
                                    0,
                                    0,
                                    error));
            }

            client.resetTimer();
        }
        else if (type == FSMMsgType.UI_CONFIG &&
                 list != null)
        {
            if (client.implies(new UIMgrPermission("config")))
            {
                // The first UIParam's key names the service whose config is edited; the remaining
                // UIParams are edits applied in order.
                UIParam uiParam = (UIParam) list.get(0);
                String serviceName = uiParam.getKey();
                DefaultConfigManager configManager = (DefaultConfigManager)
                    kernelInterface.kernelCommand
                    (new Command("getConfigManager")).getResult();

                // Resolves the service name to its top-level config entry through the KERNEL
                // entries; see getConfigParam.
                ConfigParam param =
                    getConfigParam(configManager, serviceName);

                if (param == null)
                {
                    sInfo.writeEvent(64,"Can't find config param for " +
                                     serviceName);
                    // Returns without saving, broadcasting or resetting the client's timer.
                    return;
                }

                for (int p = 1; p < list.size(); p++)
                {
                    uiParam = (UIParam) list.get(p);
                    String key = uiParam.getKey();
                    String value = uiParam.getValue();

                    // An ADD value has the form "SUBKEY rest" and a value with no space is
                    // ignored; a matching entry is removed first, so ADD replaces rather than
                    // duplicates.
                    if (key.equals("ADD"))
                    {
                        int index = value.indexOf(" ");
                        if (index != -1)
                        {
                            String subKey = value.substring(0, index);
                            String subValue = value.substring(index+1);

                            // MONITOR_AIRPORT entries match on the first token of the new value:
                            // for value "MONITOR_AIRPORT K1 2", subKey is MONITOR_AIRPORT and
                            // subValue "K1 2", and an existing entry whose trimmed value starts
                            // with "K1" is removed before "K1 2" is added.
                            if (subKey.equals("MONITOR_AIRPORT"))
                            {
                                // Only the first match is removed; the break also stops the index
                                // loop before the removal shifts later entries.
                                for (int t = 0; t < param.getSubParamCount(); t++)
                                {
                                    ConfigParam sub = param.getSubParam(t);
                                    StringTokenizer st = new StringTokenizer(subValue);

                                    if (sub.getKey().equals(subKey) &&
                                        ETMSOptions.trim(sub.getValue()).startsWith(st.nextToken()))
                                    {
                                        param.removeSubParam(sub);
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                // Other keys match only on an identical key and an identical
                                // untrimmed value.
                                for (int t = 0; t < param.getSubParamCount(); t++)
                                {
                                    ConfigParam sub = param.getSubParam(t);
                                    if (sub.getKey().equals(subKey) &&
                                        sub.getValue().equals(subValue))
                                    {
                                        param.removeSubParam(sub);
                                        break;
                                    }
                                }
                            }

                            // The new entry takes the edit's nested UIParams as its own children,
                            // converted back to ConfigParams.
                            ConfigParam sub = new ConfigParam(subKey, subValue);

                            if (uiParam.hasSubParams())
                            {
                                for (Iterator ui = uiParam.getSubParams().iterator(); ui.hasNext();)
                                {
                                    UIParam uiSubParam = (UIParam) ui.next();

                                    sub.addSubParam(uiSubParam.getConfigParam());
                                }
                            }

                            param.addSubParam(sub);
                        }
                    }
                    else if (key.equals("REMOVE"))
                    {
                        // REMOVE uses the same "SUBKEY rest" form; the rest is trimmed with
                        // ETMSOptions.trim and compared with trimmed stored values, and only the
                        // first match is removed.
                        int index = value.indexOf(" ");
                        if (index != -1)
                        {
                            String subKey = value.substring(0, index);
                            String subValue = ETMSOptions.trim(value.substring(index+1));

                            for (int t = 0; t < param.getSubParamCount(); t++)
                            {
                                ConfigParam sub = param.getSubParam(t);
                                if (subKey.equals(sub.getKey()))
                                {
                                    // For MONITOR_AIRPORT only the first token of the given value
                                    // has to prefix the stored value, so the value
                                    // "MONITOR_AIRPORT K1" removes an entry stored as "K1 2".
                                    if (subKey.equals("MONITOR_AIRPORT"))
                                    {
                                        StringTokenizer st = new StringTokenizer(subValue);
                                        String keyPrefix = st.nextToken();

                                        if (ETMSOptions.trim(sub.getValue()).startsWith(keyPrefix))
                                        {
                                            param.removeSubParam(sub);
                                            break;
                                        }
                                    }
                                    else
                                    {
                                        if (subValue.equals(ETMSOptions.trim(sub.getValue())))
                                        {
                                            param.removeSubParam(sub);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Any other key names a sub-parameter directly: with nested values, the
                        // entry under that key is removed and replaced by the edit with its
                        // children; otherwise setSubParam stores the edit.
                        if (uiParam.hasSubParams())
                        {
                            param.removeSubParam(key);
                            param.addSubParam(uiParam.getConfigParam());
                        }
                        else
                        {
                            param.setSubParam(uiParam.getConfigParam());
                        }
                    }
                }

                try
                {
                    // The edits are already applied in memory, so a failed save is only logged and
                    // the running config can differ from the file until a later save succeeds.
                    configManager.saveConfigFile();
                }
                catch(IOException ioe)
                {
                    sInfo.writeEvent(256,
                                     "ERROR saving config file " + ioe);
                }

                // ClientRouter settings are shown to clients as part of the FSMManager view built
                // by rereadConfig, so the broadcast goes to FSMManager watchers and the list's
                // first element is swapped for that name as a plain String; "X:ClientRouter"
                // becomes "X:FSMManager".
                if (serviceName.indexOf("ClientRouter") != -1)
                {
                    serviceName = StringUtility.replaceSubstring(serviceName,
                                                                 "ClientRouter",
                                                                 "FSMManager");

                    list.set(0, serviceName);
                }

                // Every watcher of the service, including the sender if it watches, gets its own
                // copy of the edits.
                synchronized (mUpdates)
                {
                    // There may be no watchers for the name, in which case nothing is sent.
                    List c = (List) mMonitoring.get(serviceName);
                    if (c != null)
                    for (Iterator i = c.iterator(); i.hasNext();)
                    {
                        ClientMonitor monitor = (ClientMonitor) i.next();
                        monitor.addMessage
                            (new FSMMessage(FSMMsgType.UI_CONFIG,
                                            myAddr,
                                            monitor.getAddress(),
                                            0,
                                            0,
                                            (ArrayList) list.clone()));
                    }
                }
            }
            else
            {
                String error = "SECURITY FAILURE:USER CANNOT CHANGE CONFIG";
                sInfo.writeEvent(64, error);

                client.addMessage
                    (new FSMMessage(FSMMsgType.UI_SECURITY_ERROR,
                                    myAddr,
                                    client.getAddress(), 0, 0,
                                    error));
            }

            client.resetTimer();
        }
        else if (type == FSMMsgType.UI_REREADALL)
        {
            if (client.implies(new UIMgrPermission("reread")))
            {
                // The kernel reloads config before the manager is fetched, so the lists sent below
                // reflect the reload.
                kernelInterface.kernelCommand
                    (new Command("reloadConfigParams"));

                ConfigManager manager =
                    (ConfigManager)
                    kernelInterface.kernelCommand
                    (new Command("getConfigManager")).getResult();

                // The list holds service names; each service's config goes to every connected
                // client, because rereadConfig broadcasts when given a null client.
                for (int i = 0; i < list.size(); i++)
                {
                    String service = (String) list.get(i);
                    rereadConfig(manager, service, null);
                }
                // REREAD_CFG then goes to every local service in mAddress, not only the ones named
                // in the list.
                for (Iterator i = mAddress.values().iterator(); i.hasNext();)
                {
                    FSMSvcAddress addr = (FSMSvcAddress) i.next();
                    msgInt.sendMessage
                        (new FSMMessage(FSMMsgType.REREAD_CFG,
                                        myAddr,
                                        addr,
                                        0,
                                        0));
                }
            }
            else
            {
                String error = "SECURITY FAILURE:USER CANNOT FORCE REREADALL";
                sInfo.writeEvent(64, error);

                client.addMessage
                    (new FSMMessage(FSMMsgType.UI_SECURITY_ERROR,
                                    myAddr,
                                    client.getAddress(),
                                    0,
                                    0,
                                    error));
            }

            client.resetTimer();
        }
        else if (type == FSMMsgType.UI_REREAD)
        {
            if (client.implies(new UIMgrPermission("reread")))
            {
                // Here data is a single service name, not a list.
                String service = (String) data;
                FSMSvcAddress addr =
                    (FSMSvcAddress) mAddress.get(service);

                kernelInterface.kernelCommand
                    (new Command("reloadConfigParams"));

                ConfigManager manager =
                    (ConfigManager)
                    kernelInterface.kernelCommand
                    (new Command("getConfigManager")).getResult();

                // Clients are updated even when the service has no local address; only the
                // REREAD_CFG to the service is skipped then.
                rereadConfig(manager, service, null);

                if (addr == null)
                {
                    sInfo.writeEvent(4,"NO ADDRESS FOR " + service);
                    return;
                }

                msgInt.sendMessage
                    (new FSMMessage(FSMMsgType.REREAD_CFG,
                                    myAddr,
                                    addr,
                                    0,
                                    0));
            }
            else
            {
                String error = "SECURITY FAILURE:USER CANNOT FORCE REREAD";
                sInfo.writeEvent(64, error);

                client.addMessage
                    (new FSMMessage(FSMMsgType.UI_SECURITY_ERROR,
                                    myAddr,
                                    client.getAddress(),
                                    0,
                                    0,
                                    error));
            }

            client.resetTimer();
        }
        else if (type == FSMMsgType.UI_MESSAGE &&
                 list != null)
        {
            if (client.implies(new UIMgrPermission("message")))
            {
                // The list holds the target service name, then the text.
                String service = (String) list.get(0);
                String text = (String) list.get(1);

                FSMSvcAddress addr =
                    (FSMSvcAddress) mAddress.get(service);

                if (addr == null)
                {
                    sInfo.writeEvent(4,"NO ADDRESS FOR " + service);
                    return;
                }

                // SEND_TEXT_MSG carries the text to the named local service; an unknown name only
                // logs and returns.
                msgInt.sendMessage
                    (new FSMMessage(FSMMsgType.SEND_TEXT_MSG,
                                    myAddr,
                                    addr,
                                    0,
                                    1,
                                    text));
            }
            else
            {
                String error = "SECURITY FAILURE:USER CANNOT SEND MESSAGE";
                sInfo.writeEvent(64, error);

                client.addMessage
                    (new FSMMessage(FSMMsgType.UI_SECURITY_ERROR,
                                    myAddr,
                                    client.getAddress(),
                                    0,
                                    0,
                                    error));
            }

            client.resetTimer();
        }
        else if (type == FSMMsgType.UI_CLIENT_SHUTDOWN &&
                 list != null)
        {
            // The list holds the target service name, then the text, just as for UI_MESSAGE, but
            // the clientshutdown permission is required.
            if (client.implies(new UIMgrPermission("clientshutdown")))
            {
                String service = (String) list.get(0);
                String text = (String) list.get(1);

                FSMSvcAddress addr =
                    (FSMSvcAddress) mAddress.get(service);

                if (addr == null)
                {
                    sInfo.writeEvent(4,"NO ADDRESS FOR " + service);
                    return;
                }

                // Sends the same SEND_TEXT_MSG form as the UI_MESSAGE branch.
                msgInt.sendMessage
                    (new FSMMessage(FSMMsgType.SEND_TEXT_MSG,
                                    myAddr,
                                    addr,
                                    0,
                                    1,
                                    text));
            }
            else
            {
                String error = "SECURITY FAILURE:USER CANNOT SHUT DOWN CLIENT";
                sInfo.writeEvent(64, error);

                client.addMessage
                    (new FSMMessage(FSMMsgType.UI_SECURITY_ERROR,
                                    myAddr,
                                    client.getAddress(),
                                    0,
                                    0,
                                    error));
            }

            client.resetTimer();
        }
        else if (type == FSMMsgType.UI_SERVER_SHUTDOWN)
        {
            if (client.implies(new UIMgrPermission("servershutdown")))
            {
                // No resetTimer follows in this branch.
                kernelInterface.kernelCommand
                    (new Command("shutdownFSMServer"));
            }
            else
            {
                String error = "SECURITY FAILURE:USER CANNOT SHUT DOWN SERVER";
                sInfo.writeEvent(64, error);

                client.addMessage
                    (new FSMMessage(FSMMsgType.UI_SECURITY_ERROR,
                                    myAddr,
                                    client.getAddress(),
                                    0,
                                    0,
                                    error));
            }
        }
        else if (type == FSMMsgType.UI_START)
        {
            if (client.implies(new UIMgrPermission("startstop")))
            {
                // The service type is the text after the last colon, or the whole name when there
                // is none; "X:FDManager" gives "FDManager".
                String serviceName = (String) data;
                String className = null;
                String serviceType =
                    serviceName.substring(serviceName.lastIndexOf(":") + 1);

                if (serviceType.equals("ADLManager"))
                {
                    className = ADLMGR_CLASS;
                }
                else if (serviceType.equals("FDManager"))
                {
                    className = FDMGR_CLASS;
                }
                else if (serviceType.equals("FSMManager"))
                {
                    className = FSMMGR_CLASS;
                }
                else if (serviceType.equals("HistManager"))
                {
                    className = HISTMGR_CLASS;
                }
                else if (serviceType.equals("ClientRouter"))
                {
                    className = CR_CLASS;
                }
                else
                {
                    sInfo.writeEvent(64,
                                     "Unknown service type: " +
                                     serviceType);
                    // The KERNEL search then looks for the text UNKNOWN, and nothing is run unless
                    // an entry's value contains it.
                    className = "UNKNOWN";
                }

                DefaultConfigManager configManager = (DefaultConfigManager)
                    kernelInterface.kernelCommand
                    (new Command("getConfigManager")).getResult();

                ConfigParam param = configManager.getConfigParam("KERNEL");
                String command = null;
                String serviceID = "";

                // The first KERNEL entry whose value contains the class name supplies the command:
                // its first token is the kernel command and the remaining tokens, joined by single
                // spaces, its argument, so "cmd a b c" gives command "cmd" and serviceID "a b c".
                for (int i = 0; i < param.getSubParamCount(); i++)
                {
                    ConfigParam p = param.getSubParam(i);

                    if (p.getValue().indexOf(className) != -1)
                    {
                        StringTokenizer st =
                            new StringTokenizer(p.getValue());

                        if (st.hasMoreTokens())
                        {
                            command = st.nextToken();
                        }

                        while (st.hasMoreTokens())
                        {
                            serviceID += " " + st.nextToken();
                        }

                        serviceID = serviceID.trim();
                        break;
                    }
                }

                // Nothing is started when no entry matched or the matching entry had only one
                // token.
                if (command != null &&
                    !serviceID.equals(""))
                {
                    kernelInterface.kernelCommand(new Command(command, serviceID));
                }

                // Starting an FSMManager also starts the ClientRouter with the same name prefix,
                // passed to processMessage as a UI_START with the original client as source.
                if (serviceName.indexOf("FSMManager") != -1)
                {
                    String crName = StringUtility.replaceSubstring
                        (serviceName, "FSMManager", "ClientRouter");

                    processMessage
                        (new FSMMessage(FSMMsgType.UI_START,
                                        fsm.getSrc(),
                                        myAddr,
                                        0,
                                        0,
                                        crName));

                }
            }
            else
            {
                String error = "SECURITY FAILURE:USER CANNOT START SERVICE";
                sInfo.writeEvent(64, error);

                client.addMessage
                    (new FSMMessage(FSMMsgType.UI_SECURITY_ERROR,
                                    myAddr,
                                    client.getAddress(),
                                    0,
                                    0,
                                    error));
            }

            client.resetTimer();
        }
        else if (type == FSMMsgType.UI_STOP)
        {
            if (client.implies(new UIMgrPermission("startstop")))
            {
                String serviceName = (String) data;

                // Stops by service name directly, with no KERNEL lookup, unlike UI_START.
                kernelInterface.kernelCommand
                    (new Command("unloadCriticalService", serviceName));

                if (serviceName.indexOf("FSMManager") != -1)
                {
                    String crName = StringUtility.replaceSubstring
                        (serviceName, "FSMManager", "ClientRouter");

                    processMessage
                        (new FSMMessage(FSMMsgType.UI_STOP,
                                        fsm.getSrc(),
                                        myAddr,
                                        0,
                                        0,
                                        crName));
                }
            }
            else
            {
                String error = "SECURITY FAILURE:USER CANNOT STOP SERVICE";
                sInfo.writeEvent(64, error);

                client.addMessage
                    (new FSMMessage(FSMMsgType.UI_SECURITY_ERROR,
                                    myAddr,
                                    client.getAddress(),
                                    0,
                                    0,
                                    error));
            }

            client.resetTimer();
        }
        else if (type == FSMMsgType.UI_CHANGE_PASSWORD &&
                 list != null)
        {
            // The nobody account is never changed, and this returns before resetTimer.
            if (client.isUser(mNobody))
            {
                String error = "SECURITY FAILURE:USER NOBODY PASSWORD CANNOT BE CHANGED";
                sInfo.writeEvent(64, error);

                client.addMessage
                    (new FSMMessage(FSMMsgType.UI_SECURITY_ERROR,
                                    myAddr,
                                    client.getAddress(),
                                    0,
                                    0,
                                    error));
                return;
            }
            else
            {
                String name = client.getName();
                String oldPassword = (String) list.get(0);
                String newPassword = (String) list.get(1);

                try
                {
                    // Uses the client's current user name, so a client can only change the
                    // password of the user it is logged in as.
                    kernelInterface.kernelCommand
                        (new Command("changePassword",
                                     new Object[]{name, oldPassword, newPassword}));

                    // The security file is written only after changePassword returned normally; a
                    // failure in either step is sent to the client as a UI_SECURITY_ERROR.
                    kernelInterface.kernelCommand
                        (new Command("writeSecurityFile"));
                }
                catch(Exception e)
                {
                    String error = "ERROR CHANGING PASSWORD " + e;
                    sInfo.writeEvent(64, error);

                    client.addMessage
                        (new FSMMessage(FSMMsgType.UI_SECURITY_ERROR,
                                        myAddr,
                                        client.getAddress(),
                                        0,
                                        0,
                                        error));
                }
            }

            client.resetTimer();
        }
        else if (type == FSMMsgType.STATUS)
        {
            // STATUS comes from a service, and its name keys the cache.
            String service = fsm.getSrc().getName();
            // Cloned so the edits below do not alter the message's own data list.
            ArrayList status = (ArrayList) ((ArrayList) fsm.getData()).clone();

            synchronized (mUpdates)
            {
                ArrayList old;
                // Carries the first "STATUS" line of the old entry over to the end of the new
                // list, so the Active or Inactive mark from setActive survives a fresh report: old
                // [svc, "x", "STATUS Active"] with data ["a", "b"] gives [svc, "a", "b", "STATUS
                // Active"].
                if ((old = (ArrayList) mUpdates.get(service)) != null)
                {
                    for (Iterator i = old.iterator(); i.hasNext();)
                    {
                        String s = (String) i.next();

                        if (s.startsWith("STATUS"))
                        {
                            status.add(s);
                            break;
                        }
                    }
                }
                // The name goes first, the layout every cached status list and UI_STATUS payload
                // uses.
                status.add(0, service);
                mUpdates.put(service, status);

                synchronized (mUpdates)
                {
                    // There may be no watchers for the service, in which case nothing is sent.
                    List c = (List) mMonitoring.get(service);
                    if (c != null)
                    for (Iterator i = c.iterator(); i.hasNext();)
                    {
                        client = (ClientMonitor) i.next();
                        client.addMessage
                            (new FSMMessage(FSMMsgType.UI_STATUS,
                                            myAddr,
                                            client.getAddress(), 0, 0,
                                            (ArrayList) status.clone()));

                    }
                }
            }
        }
        else if (type == FSMMsgType.AIRPORT_LIST)
        {
            // The list is cached by service name so mapClientService can replay it to later
            // watchers.
            String service = fsm.getSrc().getName();
            synchronized (mUpdates)
            {
                mAptList.put(service, fsm.getData());
                List c = (List) mMonitoring.get(service);

                if (c != null)
                for (Iterator i = c.iterator(); i.hasNext();)
                {
                    client = (ClientMonitor) i.next();
                    // Each watcher gets its own two-element list of service name and reported
                    // list, while the reported list object itself is shared.
                    ArrayList list2 = new ArrayList(2);
                    list2.add(service);
                    list2.add(fsm.getData());
                    client.addMessage
                        (new FSMMessage(FSMMsgType.UI_APT_LIST,
                                        myAddr,
                                        client.getAddress(), 0, 0,
                                        list2));
                }
            }
        }
        else
        {
            // Also reached by UI types whose data was not an ArrayList.
            sInfo.writeEvent(64,
                             "Unhandled FSMMessage = " + fsm.toString());
        }
    }

    /**
     * Reports no status of its own; the result is always an empty list.
     */
    public final ArrayList currentStatus()
    {
        return new ArrayList();
    }

    @Override
    protected final void postStartup()
    {
        // Looked up once at startup; the User built below is used when the kernel lookup fails.
        try
        {
            mNobody = (User) kernelInterface.
                kernelCommand(new Command("getUser", "nobody")).getResult();
        }
        catch(Exception e)
        {
            sInfo.writeEvent(128,
                             "Can't get user nobody " + e);
            mNobody = new User("nobody");
        }

        super.postStartup();
    }

    /**
     * Builds a UI_CONFIG list for one service from the current config and sends it to one client,
     * or to every connected client when client is null. The list starts with a UIParam naming the
     * service, then REMOVE_ALL markers for list-valued keys of that service type, then one UIParam
     * per sub-parameter. Nothing is sent when the service's config cannot be found.
     */
    private void rereadConfig(ConfigManager configManager, String serviceName, ClientMonitor client)
    {
        ConfigParam param = getConfigParam(configManager, serviceName);

        if (param != null)
        {
            ArrayList configList = new ArrayList();
            configList.add(new UIParam(serviceName));

            // The REMOVE_ALL markers come before the current entries, so a receiver that handles
            // the list in order clears those keys before the fresh entries arrive.
            if (serviceName.indexOf("ADLManager") != -1 ||
                serviceName.indexOf("FDManager") != -1)
            {
                configList.add(new UIParam("ETMS_CONNECTION_INFO", "REMOVE_ALL"));
            }
            else if (serviceName.indexOf("HistManager") != -1)
            {
                configList.add(new UIParam("MONITOR_AIRPORT", "REMOVE_ALL"));
                configList.add(new UIParam("ARCHIVE_AIRPORT", "REMOVE_ALL"));
                configList.add(new UIParam("ARCHIVER", "REMOVE_ALL"));
            }

            if (param.hasSubParams())
            {
                for (Iterator c = param.getSubParams().iterator(); c.hasNext();)
                {
                    ConfigParam cp = (ConfigParam) c.next();
                    configList.add(new UIParam(cp));
                }
            }

            ConfigParam crSubParam;
            // For an FSMManager, the ClientRouter with the same name prefix is looked up too and
            // its sub-parameters are appended, which matches the renaming done in the UI_CONFIG
            // broadcast.
            if (serviceName.indexOf("FSMManager") != -1 &&
                (crSubParam = getConfigParam(configManager,
                                             StringUtility.replaceSubstring(serviceName,
                                                                            "FSMManager",
                                                                            "ClientRouter"))) != null &&
                crSubParam.hasSubParams())
            {
                for (Iterator c = crSubParam.getSubParams().iterator(); c.hasNext();)
                {
                    ConfigParam cp = (ConfigParam) c.next();
                    configList.add(new UIParam(cp));
                }
            }

            if (client != null)
            {
                client.addMessage
                    (new FSMMessage(FSMMsgType.UI_CONFIG,
                                    myAddr,
                                    client.getAddress(),
                                    0,
                                    0,
                                    configList));
            }
            else
            {
                // The broadcast goes to every connected client, watcher or not, each getting a
                // clone addressed by its map key.
                synchronized (mClients)
                {
                    for (Iterator i = mClients.entrySet().iterator(); i.hasNext();)
                    {
                        Map.Entry entry = (Map.Entry) i.next();
                        client = (ClientMonitor) entry.getValue();
                        client.addMessage
                            (new FSMMessage(FSMMsgType.UI_CONFIG,
                                            myAddr,
                                            (FSMSvcAddress) entry.getKey(),
                                            0,
                                            0,
                                            (ArrayList) configList.clone()));
                    }
                }
            }
        }
    }

    /**
     * Updates the cached status of a service under the mUpdates lock. Active removes the first
     * "STATUS" line and appends "STATUS Active", keeping the rest; inactive discards everything
     * and stores only [service, "STATUS Inactive"]. A service with no cached entry starts from
     * [service].
     */
    private void setActive(String service, boolean active)
    {
        synchronized (mUpdates)
        {
            ArrayList status;
            if ((status = (ArrayList) mUpdates.get(service)) != null)
            {
                for (Iterator i = status.iterator(); i.hasNext();)
                {
                    String s = (String) i.next();
                    if (s.startsWith("STATUS"))
                    {
                        // Removing through the iterator avoids a ConcurrentModificationException,
                        // and the break stops after the first STATUS line.
                        i.remove();
                        break;
                    }
                }
            }
            else
            {
                status = new ArrayList();
                status.add(0, service);
            }

            if (active)
            {
                status.add("STATUS Active");
            }
            else
            {
                sInfo.writeEvent(4,"Setting status for " + service + " to Inactive");
                status = new ArrayList();
                status.add(0, service);
                status.add("STATUS Inactive");
            }

            mUpdates.put(service, status);
        }
    }

    /**
     * Sends straight through msgInt with no extra handling.
     */
    @Override
    public final void sendMessage(FSMMessage fsm)
    {
        msgInt.sendMessage(fsm);
    }

    /**
     * Registers client as a watcher of service and brings it up to date with the cached status,
     * the cached airport list and then the service's config; the first watcher of a service also
     * starts that service's status stream.
     */
    private void mapClientService(ClientMonitor client, String service)
    {
        sInfo.writeEvent(2,
                         "Start monitoring " + service + " for " + client);

        synchronized (mUpdates)
        {
            List clients = (List) mMonitoring.get(service);

            // First watcher: only the four manager types get START_STATUS, and HIST_MGR also gets
            // REQ_AIRPORT_LIST. An unknown local service is only logged, but the empty watcher
            // list is still stored, so newFSMSvcAddress starts the stream once the address
            // appears.
            if (clients == null)
            {
                FSMSvcAddress addr =
                    (FSMSvcAddress) mAddress.get(service);

                FSMSvcType type =
                    (addr == null ? null : addr.getType());

                sInfo.writeEvent(4,"First request for " + service);

                clients = new ArrayList();
                if (type == null)
                {
                    sInfo.writeEvent(64,
                                     "Local service not found: " +
                                     service);
                }
                else if (type == FSMSvcType.ADL_MGR ||
                         type == FSMSvcType.FD_MGR ||
                         type == FSMSvcType.FSM_MGR ||
                         type == FSMSvcType.HIST_MGR)
                {
                    FSMMessage startMsg =
                        new FSMMessage(FSMMsgType.START_STATUS,
                                       myAddr,
                                       addr,
                                       0,
                                       0);

                    msgInt.sendMessage(startMsg);

                    if (type == FSMSvcType.HIST_MGR)
                    {
                        FSMMessage aptMsg =
                            new FSMMessage(FSMMsgType.REQ_AIRPORT_LIST,
                                           myAddr,
                                           addr,
                                           0,
                                           0);

                        msgInt.sendMessage(aptMsg);
                    }
                }
            }

            // The client also keeps its own list of watched services, which removeClient walks
            // later.
            client.putService(service);
            clients.add(client);
            mMonitoring.put(service, clients);

            // Replays the last known status, if any, so the client need not wait for the next
            // report.
            ArrayList update = (ArrayList) mUpdates.get(service);
            if (update != null)
            {
                client.addMessage
                    (new FSMMessage(FSMMsgType.UI_STATUS,
                                    myAddr,
                                    client.getAddress(), 0, 0,
                                    (ArrayList) update.clone()));
            }

            SortedSet airportList = (SortedSet) mAptList.get(service);

            if (airportList != null)
            {
                ArrayList list2 = new ArrayList(2);
                list2.add(service);
                list2.add(airportList);

                client.addMessage
                    (new FSMMessage(FSMMsgType.UI_APT_LIST,
                                    myAddr,
                                    client.getAddress(), 0, 0,
                                    list2));
            }
        }

        // The config is fetched and sent outside the lock, and only to this client.
        rereadConfig
            ((ConfigManager)kernelInterface.kernelCommand(new Command("getConfigManager")).getResult(),
             service,
             client);
    }

    /**
     * Removes client from the watchers of service; when none remain, the entry is dropped and the
     * four manager types get STOP_STATUS. The client's own service list is updated last, outside
     * the lock.
     */
    private void unmapClientService(ClientMonitor client, String service)
    {
        sInfo.writeEvent(2,
                         "Stop monitoring " + service + " for " + client);

        synchronized (mUpdates)
        {
            List clients = (List) mMonitoring.get(service);
            // Expects the service to be watched, so mMonitoring must hold an entry for it.
            clients.remove(client);

            if (clients.size() == 0)
            {
                FSMSvcAddress addr =
                    (FSMSvcAddress) mAddress.get(service);

                FSMSvcType type =
                    (addr == null ? null : addr.getType());

                sInfo.writeEvent(4,"No more clients monitoring " + service);

                mMonitoring.remove(service);

                if (type == FSMSvcType.ADL_MGR ||
                    type == FSMSvcType.FD_MGR ||
                    type == FSMSvcType.FSM_MGR ||
                    type == FSMSvcType.HIST_MGR)
                {
                    FSMMessage startMsg =
                        new FSMMessage(FSMMsgType.STOP_STATUS,
                                       myAddr,
                                       addr,
                                       0,
                                       0);

                    msgInt.sendMessage(startMsg);
                }
            }
        }

        client.removeService(service);
    }

    /**
     * Tears down one client: every watched service is unmapped, the monitor is shut down and it is
     * removed from mClients.
     */
    private void removeClient(ClientMonitor client)
    {
        sInfo.writeEvent(2,
                         "Stopping ClientMonitor " + client);

        // Always unmaps the first remaining service; the loop ends only because unmapClientService
        // calls removeService, which has to shrink the same list getServices returned.
        for (List c = client.getServices(); c.size() > 0;)
        {
            unmapClientService(client, (String) c.get(0));
        }

        client.shutdown();

        synchronized (mClients)
        {
            mClients.remove(client.getAddress());
        }
    }

    /**
     * Finds the top-level config entry for a service name. The type after the last colon picks a
     * class name, and the first KERNEL entry whose value contains it gives the config key as its
     * fourth whitespace token, so "t1 t2 t3 KEY more" yields KEY. Returns null for an unknown type
     * or when no KERNEL entry matches.
     */
    private ConfigParam getConfigParam(ConfigManager configManager, String serviceName)
    {
        String className = null;
        String configKey = null;
        String serviceType =
            serviceName.substring(serviceName.lastIndexOf(":") + 1);

        if (serviceType.equals("ADLManager"))
        {
            className = ADLMGR_CLASS;
        }
        else if (serviceType.equals("FDManager"))
        {
            className = FDMGR_CLASS;
        }
        else if (serviceType.equals("FSMManager"))
        {
            className = FSMMGR_CLASS;
        }
        else if (serviceType.equals("HistManager"))
        {
            className = HISTMGR_CLASS;
        }
        else if (serviceType.equals("ClientRouter"))
        {
            className = CR_CLASS;
        }
        else
        {
            sInfo.writeEvent(64,
                             "Unknown service type: " +
                             serviceType);
            return null;
        }

        ConfigParam param = configManager.getConfigParam("KERNEL");
        for (int c = 0; c < param.getSubParamCount(); c++)
        {
            ConfigParam p = param.getSubParam(c);
            if (p.getValue().indexOf(className) != -1)
            {
                StringTokenizer st = new StringTokenizer(p.getValue());
                // The first three tokens are skipped, so a matching entry needs at least four
                // tokens or nextToken throws NoSuchElementException.
                st.nextToken();
                st.nextToken();
                st.nextToken();
                configKey = st.nextToken();

                break;
            }
        }

        if (configKey == null)
        {
            return null;
        }

        return configManager.getConfigParam(configKey);
    }

    /**
     * Appends each direct child of parent to l as "key value", skipping children whose key or
     * value is null; grandchildren are not visited.
     */
    private void configToArray(List l, ConfigParam parent)
    {
        if (parent.hasSubParams())
        {
            for (int c = 0; c < parent.getSubParamCount(); c++)
            {
                ConfigParam child = parent.getSubParam(c);

                if (child.getKey() != null &&
                    child.getValue() != null)
                {
                    l.add(child.getKey() + " " + child.getValue());
                }
            }
        }
    }

    /**
     * Returns the monitor for a UI_CLIENT or NWA_MGR address, creating and starting one when
     * create is true; it returns null for any other address type, or when none exists and create
     * is false.
     */
    private ClientMonitor getClientMonitor(FSMSvcAddress addr, boolean create)
    {
        FSMSvcType t = addr.getType();
        ClientMonitor client = null;
        if (t == FSMSvcType.UI_CLIENT ||
            t == FSMSvcType.NWA_MGR)
        {
            synchronized (mClients)
            {
                if ((client = (ClientMonitor)
                     mClients.get(addr)) == null &&
                    create)

                {
                    // A new monitor starts as the nobody user and shares the one timer.
                    client = new ClientMonitor(myAddr, addr, mNobody, mTimer);

                    sInfo.writeEvent(4,
                                     "Starting ClientMonitor for " + addr + " <" + 
                                     addr.getRouterID() + "/" +
                                     addr.getServiceID() + ">");

                    // Started before it is put in the map, both under the mClients lock, so other
                    // lookups through the map never see an unstarted monitor.
                    client.start(this);
                    mClients.put(addr, client);
                }
            }
        }
        return client;
    }
}
