package com.misarel.fsm.lib.msg;

import java.io.InvalidObjectException;
import java.io.Serializable;

public class FSMMsgType implements Serializable
{
    /**
     * Fixed stream version id; changing it makes previously serialized instances unreadable.
     */
    static final long serialVersionUID = -6167676992568245099L;

    public static final int CDM_MSG_VERSION = 15;

    /**
     * Array sizes bound the usable codes: external 1..246 and internal 1001..1100. A higher
     * constant needs a larger size here, or its constructor throws ArrayIndexOutOfBoundsException
     * during class initialization.
     */
    private static final int NUM_EXTERNAL_MSGS = 246;
    private static final int NUM_INTERNAL_MSGS = 100;

    /**
     * These registries must stay declared above the constants. Static fields initialize in textual
     * order, so the constructors below need these arrays to exist already.
     */
    private static final FSMMsgType[] externalMsg = new FSMMsgType[NUM_EXTERNAL_MSGS];
    private static final FSMMsgType[] internalMsg = new FSMMsgType[NUM_INTERNAL_MSGS];


    /**
     * Returns the single registered instance for a wire code. Codes in a gap (for example 6 or
     * 107) return null. Codes of 0 or below, 247..1000, or above 1100 throw
     * ArrayIndexOutOfBoundsException, for example 0 maps to index -1.
     */
    public static FSMMsgType getMsgType(int type) throws ArrayIndexOutOfBoundsException
    {
        // external messages are 1 to 1000, internal messages are 1001 to 1100
        if (type <= 1000) return externalMsg[type-1];
        // Internal codes are shifted down by 1001, so code 1001 is index 0 and code 1100 is index
        // 99.
        return internalMsg[type-1001];
    }


    /** **************************************************************************************
     * These are the message types for use in messages between processes.
     * They are limited in length because they occupy field allocations in a binary serial form.
     * *************************************************************************************** */
    // These are the messages that a client can send on connecting and
    // must not have overlapping values. Values 1-10 are reserved.
    // WARNING: make sure these marked appropriately in FSMMessage as external
    public static final FSMMsgType ATMS_CONNECT     = new FSMMsgType("ATMS_CONNECT", 1);  // client id behind a firewall
    /**
     * Codes 1..246 go into externalMsg. Each must be unique there, or class initialization fails
     * with InternalError.
     */
    public static final FSMMsgType ATMS_ACCEPT      = new FSMMsgType("ATMS_ACCEPT", 2);   // TMS/FSM server -> ALL
    public static final FSMMsgType ATMS_REJECT      = new FSMMsgType("ATMS_REJECT", 3);   // TMS/FSM server -> ALL
    public static final FSMMsgType DISCONNECT       = new FSMMsgType("DISCONNECT", 4);    // TMS/FSM server <- ALL
    public static final FSMMsgType SHUTDOWN         = new FSMMsgType("SHUTDOWN", 5);      // TMS/FSM server <- ALL

    public static final FSMMsgType HB_REQ           = new FSMMsgType("HB_REQ", 10);    // system -> Daemon
    public static final FSMMsgType HB_ACK           = new FSMMsgType("HB_ACK", 11);    // system <- Daemon

    // These are messages between the Built-in service programs and other programs.
    // Program specific messages are defined below (based on service packet type).
    // WARNING: make sure these marked appropriately in FSMMessage.
    public static final FSMMsgType FLT_DATA_PACKET  = new FSMMsgType("FLT_DATA_PACKET", 101);  // FCM/client -> TmsSvcServer
    public static final FSMMsgType FLT_DATA_REPLY   = new FSMMsgType("FLT_DATA_REPLY", 102);   // FCM/client <- TmsSvcServer
    public static final FSMMsgType SLOT_DATA        = new FSMMsgType("SLOT_DATA", 103);        // FCM/client <- TmsSvcServer
    public static final FSMMsgType GDP_REQ          = new FSMMsgType("GDP_REQ", 104);          // FCM/client -> TmsSvcServer
    public static final FSMMsgType GDP_REPLY        = new FSMMsgType("GDP_REPLY", 105);        // FCM/client <- TmsSvcServer
    public static final FSMMsgType GDP_MESSAGE      = new FSMMsgType("GDP_MESSAGE", 106);      // FCM/client <- TmsSvcServer
    public static final FSMMsgType SS_DATA_PACKET   = new FSMMsgType("SS_DATA_PACKET", 112);   // FCM/client -> TmsSvcServer

    /**
     * This is an alias of the same instance, not a new registration, so it carries code 102 and
     * toString gives "FLT_DATA_REPLY". Creating a new instance with 102 instead would throw on the
     * duplicate.
     */
    public static final FSMMsgType SS_DATA_REPLY        = FLT_DATA_REPLY;

    // ADL Service Messages
    public static final FSMMsgType REGISTER         = new FSMMsgType("REGISTER", 201);           // Manager Service -> AdlSvcServer, client -> AdlSvcServer
    public static final FSMMsgType REGISTER_ACK     = new FSMMsgType("REGISTER_ACK", 202);       // Manager Service <- AdlSvcServer, client <- AdlSvcServer
    public static final FSMMsgType UN_REGISTER      = new FSMMsgType("UN_REGISTER", 203);        // Manager Service -> AdlSvcServer, client -> AdlSvcServer
    public static final FSMMsgType UN_REGISTER_ACK  = new FSMMsgType("UN_REGISTER_ACK", 204);    // Manager Service <- AdlSvcServer, client <- AdlSvcServer
    public static final FSMMsgType START_FILE       = new FSMMsgType("START_FILE", 205);         // Manager Service <- AdlSvcServer, client <- AdlSvcServer
    public static final FSMMsgType FILE_DATA        = new FSMMsgType("FILE_DATA", 206);          // Manager Service <- AdlSvcServer, client <- AdlSvcServer
    public static final FSMMsgType END_FILE         = new FSMMsgType("END_FILE", 207);           // Manager Service <- AdlSvcServer, client <- AdlSvcServer
    public static final FSMMsgType ELEMENT_DELETED  = new FSMMsgType("ELEMENT_DELETED", 208);    // Manager Service <- AdlSvcServer, client <- AdlSvcServer

    public static final FSMMsgType EDCT_COMMAND     = new FSMMsgType("EDCT_COMMAND", 212);       // Manager Service -> AdlSvcServer, client -> AdlSvcServer
    public static final FSMMsgType EDCT_REPLY       = new FSMMsgType("EDCT_REPLY", 213);         // Manager Service <- AdlSvcServer, client <- AdlSvcServer
    public static final FSMMsgType REQ_COMMAND      = new FSMMsgType("REQ_COMMAND", 214);        // Manager Service -> AdlSvcServer, client -> AdlSvcServer
    public static final FSMMsgType REQ_REPLY        = new FSMMsgType("REQ_REPLY", 215);          // Manager Service <- AdlSvcServer, client <- AdlSvcServer

    public static final FSMMsgType ADL_DATA_ACK     = new FSMMsgType("ADL_DATA_ACK", 218);       // Manager Service <- AdlSvcServer
    public static final FSMMsgType ADD_ADL_AAR      = new FSMMsgType("ADD_ADL_AAR", 219);        // Manager Service <- AdlSvcServer, client <- AdlSvcServer
    public static final FSMMsgType ADD_ADL_ADR      = new FSMMsgType("ADD_ADL_ADR", 220);        // Manager Service <- AdlSvcServer, client <- AdlSvcServer
    public static final FSMMsgType ADD_ADL_AAR_GDP  = new FSMMsgType("ADD_ADL_AAR_GDP", 221);    // Manager Service <- AdlSvcServer, client <- AdlSvcServer
    public static final FSMMsgType ADD_ADL_GDP_PARAM = new FSMMsgType("ADD_ADL_GDP_PARAM", 222); // Manager Service <- AdlSvcServer, client <- AdlSvcServer
    public static final FSMMsgType ADD_ADL_COMP_PARAM = new FSMMsgType("ADD_ADL_COMP_PARAM", 224); // Manager Service <- AdlSvcServer, client <- AdlSvcServer
    public static final FSMMsgType ADD_ADL_BLANK_PARAM = new FSMMsgType("ADD_ADL_BLANK_PARAM", 225);// Manager Service <- AdlSvcServer, client <- AdlSvcServer
    public static final FSMMsgType ADD_ADL_GS_PARAM = new FSMMsgType("ADD_ADL_GS_PARAM", 226);  // Manager Service <- AdlSvcServer, client <- AdlSvcServer
    public static final FSMMsgType DEL_ADL_AAR      = new FSMMsgType("DEL_ADL_AAR", 227);        // Manager Service <- AdlSvcServer, client <- AdlSvcServer
    public static final FSMMsgType DEL_ADL_ADR      = new FSMMsgType("DEL_ADL_ADR", 228);        // Manager Service <- AdlSvcServer, client <- AdlSvcServer
    public static final FSMMsgType DEL_ADL_AAR_GDP  = new FSMMsgType("DEL_ADL_AAR_GDP", 229);    // Manager Service <- AdlSvcServer, client <- AdlSvcServer
    public static final FSMMsgType DEL_ADL_GDP_PARAM = new FSMMsgType("DEL_ADL_GDP_PARAM", 230); // Manager Service <- AdlSvcServer, client <- AdlSvcServer
    public static final FSMMsgType DEL_ADL_COMP_PARAM = new FSMMsgType("DEL_ADL_COMP_PARAM", 232); // Manager Service <- AdlSvcServer, client <- AdlSvcServer
    public static final FSMMsgType DEL_ADL_BLANK_PARAM = new FSMMsgType("DEL_ADL_BLANK_PARAM", 233); // Manager Service <- AdlSvcServer, client <- AdlSvcServer
    public static final FSMMsgType DEL_ADL_GS_PARAM = new FSMMsgType("DEL_ADL_GS_PARAM", 234);  // Manager Service <- AdlSvcServer, client <- AdlSvcServer
    public static final FSMMsgType UPDATE_ADL_REQ   = new FSMMsgType("UPDATE_ADL_REQ", 235);    // Manager Service -> AdlSvcServer
    public static final FSMMsgType WEATHER_COMMAND  = new FSMMsgType("WEATHER_COMMAND", 236);   // Manager Service -> AdlSvcServer, client -> AdlSvcServer
    public static final FSMMsgType WEATHER_REPLY    = new FSMMsgType("WEATHER_REPLY", 237);     // Manager Service <- AdlSvcServer, client <- AdlSvcServer

    public static final FSMMsgType AUTO_MONITOR_REQ     = new FSMMsgType("AUTO_MONITOR_REQ", 242);      // Manager Service -> AdlSvcServer
    public static final FSMMsgType AUTO_MONITOR_REPLY   = new FSMMsgType("AUTO_MONITOR_REPLY", 243);    // Manager Service <- AdlSvcServer
    public static final FSMMsgType AUTO_MONITOR_MESSAGE = new FSMMsgType("AUTO_MONITOR_MESSAGE", 244);  // Manager Service <- AdlSvcServer
    public static final FSMMsgType ADD_ADL_AFP_PARAM    = new FSMMsgType("ADD_ADL_AFP_PARAM", 245);     // Manager Service <- AdlSvcServer, client <- AdlSvcServer
    public static final FSMMsgType DEL_ADL_AFP_PARAM    = new FSMMsgType("DEL_ADL_AFP_PARAM", 246);     // Manager Service <- AdlSvcServer

    // The following message types are for inter-process communication. These types are not
    // used in ADL service packets.
    // WARNING: make sure these marked appropriately in FSMMessage.
    // Command Types
    public static final FSMMsgType CDM_VERSION          = new FSMMsgType("CDM_VERSION", 1001);
    /**
     * Codes 1001..1100 go into internalMsg. A duplicate throws InternalError unless it equals
     * USR_MSG's code, in which case the first registered instance is kept.
     */
    public static final FSMMsgType SEND_TEXT_MSG        = new FSMMsgType("SEND_TEXT_MSG", 1002);
    public static final FSMMsgType END_ALARM_INFO       = new FSMMsgType("END_ALARM_INFO", 1003);
    public static final FSMMsgType ALARM_ID             = new FSMMsgType("ALARM_ID", 1004);
    public static final FSMMsgType ADD_ALARM            = new FSMMsgType("ADD_ALARM", 1005);
    public static final FSMMsgType CHG_ALARM            = new FSMMsgType("CHG_ALARM", 1006);
    public static final FSMMsgType CRT_ALARM_FILE       = new FSMMsgType("CRT_ALARM_FILE", 1007);
    public static final FSMMsgType DEL_ALARM            = new FSMMsgType("DEL_ALARM", 1008);
    public static final FSMMsgType CLIENT_START_DC      = new FSMMsgType("CLIENT_START_DC", 1009);
    public static final FSMMsgType CLIENT_STOP_DC       = new FSMMsgType("CLIENT_STOP_DC", 1010);
    public static final FSMMsgType CHOOSE_HIST          = new FSMMsgType("CHOOSE_HIST", 1011);
    public static final FSMMsgType CHOOSE_LIVE          = new FSMMsgType("CHOOSE_LIVE", 1012);
    public static final FSMMsgType REQ_AIRPORT_LIST     = new FSMMsgType("REQ_AIRPORT_LIST", 1013);
    public static final FSMMsgType FSM_ID               = new FSMMsgType("FSM_ID", 1014);
    public static final FSMMsgType RESET                = new FSMMsgType("RESET", 1015);
    public static final FSMMsgType ETMS_STARTUP         = new FSMMsgType("ETMS_STARTUP", 1016);
    public static final FSMMsgType UPDATE               = new FSMMsgType("UPDATE", 1017);
    public static final FSMMsgType UPDATE_ALARMS        = new FSMMsgType("UPDATE_ALARMS", 1018);
    public static final FSMMsgType REQ_FILE             = new FSMMsgType("REQ_FILE", 1019);
    public static final FSMMsgType FILE_START           = new FSMMsgType("FILE_START", 1020);
    public static final FSMMsgType FILE_CHUNK           = new FSMMsgType("FILE_CHUNK", 1021);
    public static final FSMMsgType FILE_STOP            = new FSMMsgType("FILE_STOP", 1022);
    public static final FSMMsgType ETMS_ID              = new FSMMsgType("ETMS_ID", 1023);
    public static final FSMMsgType NO_DATA_COLLECT      = new FSMMsgType("NO_DATA_COLLECT", 1024);
    public static final FSMMsgType DC_STARTED           = new FSMMsgType("DC_STARTED", 1025);
    public static final FSMMsgType DC_STOPPED           = new FSMMsgType("DC_STOPPED", 1026);

    // Update Types
    public static final FSMMsgType GDP_UPDATE           = new FSMMsgType("GDP_UPDATE", 1027);
    public static final FSMMsgType AIRPORT_UPDATE       = new FSMMsgType("AIRPORT_UPDATE", 1028);
    public static final FSMMsgType AAR_UPDATE           = new FSMMsgType("AAR_UPDATE", 1029);
    public static final FSMMsgType AFIX_UPDATE          = new FSMMsgType("AFIX_UPDATE", 1030);
    public static final FSMMsgType GDP_PARAM_UPDATE     = new FSMMsgType("GDP_PARAM_UPDATE", 1031);
    public static final FSMMsgType COMP_PARAM_UPDATE    = new FSMMsgType("COMP_PARAM_UPDATE", 1032);
    public static final FSMMsgType BLANKET_PARAM_UPDATE = new FSMMsgType("BLANKET_PARAM_UPDATE", 1033);
    public static final FSMMsgType SUBSTITUTION_FLG     = new FSMMsgType("SUBSTITUTION_FLG", 1034);
    public static final FSMMsgType AIRPORT_LIST         = new FSMMsgType("AIRPORT_LIST", 1035);
    public static final FSMMsgType END_AIRPORT_LIST     = new FSMMsgType("END_AIRPORT_LIST", 1036);
    public static final FSMMsgType END_FLT_INFO         = new FSMMsgType("END_FLT_INFO", 1037);
    public static final FSMMsgType FLT_INFO             = new FSMMsgType("FLT_INFO", 1038);
    public static final FSMMsgType START_FLT_INFO       = new FSMMsgType("START_FLT_INFO", 1039);
    public static final FSMMsgType NO_AIRPORT           = new FSMMsgType("NO_AIRPORT", 1040);
    public static final FSMMsgType NO_ALARM_FILE        = new FSMMsgType("NO_ALARM_FILE", 1041);
    public static final FSMMsgType UPD_TIME             = new FSMMsgType("UPD_TIME", 1042);

    // FSM Client Info
    public static final FSMMsgType ADD_FSM_CLIENT       = new FSMMsgType("ADD_FSM_CLIENT", 1043);
    public static final FSMMsgType DEL_FSM_CLIENT       = new FSMMsgType("DEL_FSM_CLIENT", 1044);
    public static final FSMMsgType FSM_AIRPORT          = new FSMMsgType("FSM_AIRPORT", 1045);
    public static final FSMMsgType FSM_MGR_ID           = new FSMMsgType("FSM_MGR_ID", 1046);
    public static final FSMMsgType PROCESS_DOWN         = new FSMMsgType("PROCESS_DOWN", 1047);
    public static final FSMMsgType FORCE_EXIT           = new FSMMsgType("FORCE_EXIT", 1048);
    public static final FSMMsgType PASSWORD             = new FSMMsgType("PASSWORD", 1049);

    // More Updates
    public static final FSMMsgType ADR_UPDATE           = new FSMMsgType("ADR_UPDATE", 1050);
    public static final FSMMsgType FADT_UPDATE          = new FSMMsgType("FADT_UPDATE", 1051);
    public static final FSMMsgType GS_PARAM_UPDATE      = new FSMMsgType("GS_PARAM_UPDATE", 1052);
    public static final FSMMsgType DFIX_UPDATE          = new FSMMsgType("DFIX_UPDATE", 1053);

    public static final FSMMsgType UNASSIGNED_SLOT      = new FSMMsgType("UNASSIGNED_SLOT", 1054);

    // Health & Status
    public static final FSMMsgType START_STATUS         = new FSMMsgType("START_STATUS", 1056);
    public static final FSMMsgType STOP_STATUS          = new FSMMsgType("STOP_STATUS", 1057);
    public static final FSMMsgType STATUS               = new FSMMsgType("STATUS", 1058);
    public static final FSMMsgType REREAD_CFG           = new FSMMsgType("REREAD_CFG", 1059);
    public static final FSMMsgType RECONNECT            = new FSMMsgType("RECONNECT", 1060);
    public static final FSMMsgType SEND_HB              = new FSMMsgType("SEND_HB", 1061);

    // Db other
    public static final FSMMsgType REQ_HISTORICAL_DATA_DIR  = new FSMMsgType("REQ_HISTORICAL_DATA_DIR", 1062);
    public static final FSMMsgType REQ_AIRPORT_INFO_DB      = new FSMMsgType("REQ_AIRPORT_INFO_DB", 1063);
    public static final FSMMsgType SET_SIMULATION_TIME      = new FSMMsgType("SET_SIMULATION_TIME", 1064);
    public static final FSMMsgType REQ_CENTER_INFO_DB       = new FSMMsgType("REQ_CENTER_INFO_DB", 1065);

    // FSM UI Messages for ATMS Client Interface
    public static final FSMMsgType UI_CONNECTION_ACK    = new FSMMsgType("UI_CONNECTION_ACK", 1066);
    public static final FSMMsgType UI_USER              = new FSMMsgType("UI_USER", 1067);
    public static final FSMMsgType UI_SECURITY_ERROR    = new FSMMsgType("UI_SECURITY_ERROR", 1068);
    public static final FSMMsgType UI_STATUS            = new FSMMsgType("UI_STATUS", 1069);
    public static final FSMMsgType UI_CONFIG            = new FSMMsgType("UI_CONFIG", 1070);
    public static final FSMMsgType UI_APT_LIST          = new FSMMsgType("UI_APT_LIST", 1071);
    public static final FSMMsgType UI_MONITOR           = new FSMMsgType("UI_MONITOR", 1072);
    public static final FSMMsgType UI_CHANGE_USER       = new FSMMsgType("UI_CHANGE_USER", 1073);
    public static final FSMMsgType UI_REREADALL         = new FSMMsgType("UI_REREADALL", 1074);
    public static final FSMMsgType UI_REREAD            = new FSMMsgType("UI_REREAD", 1075);
    public static final FSMMsgType UI_CHANGE_PASSWORD   = new FSMMsgType("UI_CHANGE_PASSWORD", 1076);
    public static final FSMMsgType UI_START             = new FSMMsgType("UI_START", 1077);
    public static final FSMMsgType UI_STOP              = new FSMMsgType("UI_STOP", 1078);
    public static final FSMMsgType UI_MESSAGE           = new FSMMsgType("UI_MESSAGE", 1079);
    public static final FSMMsgType UI_CLIENT_SHUTDOWN   = new FSMMsgType("UI_CLIENT_SHUTDOWN", 1080);
    public static final FSMMsgType UI_SERVER_SHUTDOWN   = new FSMMsgType("UI_SERVER_SHUTDOWN", 1081);
    public static final FSMMsgType REQ_PROGRAM_PARAM    = new FSMMsgType("REQ_PROGRAM_PARAM", 1082);
    public static final FSMMsgType MON_AIRPORT          = new FSMMsgType("MON_AIRPORT", 1083);
    public static final FSMMsgType ARC_AIRPORT          = new FSMMsgType("ARC_AIRPORT", 1084);
    public static final FSMMsgType FTP_COMMAND_MESSAGE  = new FSMMsgType("FTP_COMMAND_MESSAGE", 1085);
    public static final FSMMsgType ADV_NUM_REQUEST      = new FSMMsgType("ADV_NUM_REQUEST", 1086);
    public static final FSMMsgType ADV_NUM_CANCEL_REQ   = new FSMMsgType("ADV_NUM_CANCEL_REQ", 1087);
    public static final FSMMsgType ADV_NUM_REPLY        = new FSMMsgType("ADV_NUM_REPLY", 1088);
    public static final FSMMsgType ADV_NUM_ERROR        = new FSMMsgType("ADV_NUM_ERROR", 1089);

    public static final FSMMsgType ETMS_MGR_REPLY      = new FSMMsgType("ETMS_MGR_REPLY", 1090);
    public static final FSMMsgType USR_MSG             = new FSMMsgType("USR_MSG", 1091);
    public static final FSMMsgType REQ_OPSNET_INFO_DB  = new FSMMsgType("REQ_OPSNET_INFO_DB", 1092);

    public static final FSMMsgType MSG_DIST_REQUEST    = new FSMMsgType("MSG_DIST_REQUEST", 1093);   // client -> TmsSvcServer
    public static final FSMMsgType MSG_DIST_CANCEL_REQ = new FSMMsgType("MSG_DIST_CANCEL_REQ", 1094);// client -> TmsSvcServer
    public static final FSMMsgType MSG_DIST_REPLY      = new FSMMsgType("MSG_DIST_REPLY", 1095);    // client <- TmsSvcServer
    public static final FSMMsgType MSG_DIST_ERROR      = new FSMMsgType("MSG_DIST_ERROR", 1096);    // client <- TmsSvcServer

    public static final FSMMsgType FADT_SEND_REQUEST   = new FSMMsgType("FADT_SEND_REQUEST", 1097);   // client -> TmsSvcServer
    public static final FSMMsgType FADT_SEND_CANCEL_REQ= new FSMMsgType("FADT_SEND_CANCEL_REQ",  1098);// client -> TmsSvcServer
    public static final FSMMsgType FADT_SEND_REPLY     = new FSMMsgType("FADT_SEND_REPLY", 1099);    // client <- TmsSvcServer
    public static final FSMMsgType FADT_SEND_ERROR     = new FSMMsgType("FADT_SEND_ERROR", 1100);    // client <- TmsSvcServer


    /**
     * This is the only serialized state. equals, hashCode and readResolve all rely on this code
     * alone.
     */
    public final int msgVal;

    // we do not want to serialize message name
    public final transient String msgName;

    // disallow access to superclass ctor
    FSMMsgType() { throw new InternalError(); }

    // disallow access to ctor
    FSMMsgType(String nam,int val)
    {
        // The constructor registers this instance as the canonical one for its code as a side
        // effect. Constructing any further instance collides with that registration.
        msgName = nam;
        msgVal = val;
        // Code 0 or below reaches index -1 and throws, so valid codes start at 1.
        if (msgVal <= 1000) {
            if (externalMsg[msgVal-1] != null)
                throw new InternalError("External msg " + msgVal + " already set: " + externalMsg[msgVal-1]);
            externalMsg[msgVal-1] = this;
        } else {
            if (internalMsg[msgVal-1001] == null)
                internalMsg[msgVal-1001] = this;
            else if (msgVal != FSMMsgType.USR_MSG.msgVal)
                throw new InternalError("Internal msg " + msgVal + " already set: " + internalMsg[msgVal-1001]);
        }
    }

    /**
     * Swaps a deserialized copy for the registered instance. This restores the transient msgName,
     * which is otherwise null after reading, and keeps identity comparison consistent across
     * processes.
     */
    Object readResolve() throws InvalidObjectException
    {
        try {
            return getMsgType(msgVal);
        } catch (ArrayIndexOutOfBoundsException e) {
            // A code outside both arrays is reported as a stream corruption rather than an
            // unchecked index error.
            throw new InvalidObjectException("bad msgVal read for FSMMsgType: " + e);
        }
    }

    /**
     * Hashes on the code, matching equals, so aliases and deserialized copies hash alike.
     */
    public int hashCode() { return msgVal; }

    public boolean equals(Object obj)
    {
        if (obj instanceof FSMMsgType)
            return((FSMMsgType) obj).msgVal == this.msgVal;
        else
            return false;
    }

    public String toString() { return msgName; }

}
