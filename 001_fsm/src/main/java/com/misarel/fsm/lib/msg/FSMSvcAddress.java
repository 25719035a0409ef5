package com.misarel.fsm.lib.msg;

import com.misarel.genlib.message.MessageAddress;

import java.io.Serializable;

/**
 * The address for any FSM message. An FSM address has a name and
 * an FSMsvcType. FSMsvcType is used with the name 
 * to uniquely identify the source of any client message. This additional parameter
 * allows for naming that is similar to common naming schemes,
 * so it is clear what component any message is coming from.
 * <p> 
 * Names are not explicitly required to be unique for type since
 * the tcp/ip address is ultimately used to identify the unique client device.
 * <p>
 * One can think of the unique identified for a client consisting
 * of the tcp/ip address plus the FSMsvcType. 
 */
public class FSMSvcAddress extends MessageAddress implements Serializable
{
    private static final long serialVersionUID = 6153578621299163033L;
    

    private final FSMSvcType svcType;

    /**
     * construct an address with only the service type specified
     */
    public FSMSvcAddress(FSMSvcType stype) { this(stype,-1L,-1); }

    /**
     * construct an address with full information
     * @param svcType the service type, whose name is used as the address name
     * @param routerID the router id
     * @param servID the service id
     */
    public FSMSvcAddress(FSMSvcType svcType,long routerID,int servID)
    {
        // The service type's name becomes the address name, and router and service ids default to
        // -1 in the single-argument form.
        super(svcType.svcName,routerID,servID);
        this.svcType = svcType;
    }

    /**
     * construct an address with information from the given base MessageAddress
     * @param svcType the service type
     * @param mAddr the address supplying name, router id and service id
     */
    public FSMSvcAddress(FSMSvcType svcType,MessageAddress mAddr)
    {
        // Here the name comes from mAddr, not from svcType, so the name and the type may differ.
        super(mAddr.getName(), mAddr.getRouterID(), mAddr.getServiceID());
        this.svcType = svcType;
    }


    /**
     * @return this address's FSMsvcType
     */
    public FSMSvcType getType() { return svcType; }

    /**
     * @return String representing this address
     */
    public String toString()
    {
        // Produces the form name[type]@routerIP.
        StringBuffer sb = new StringBuffer(getName());
        // add the FSMSvcType
        sb.append('[').append(svcType).append("]@").append(getRouterIPString());

        return sb.toString();
    }

    /**
     * Besides the base address fields, the service type must be the very same instance, since the
     * comparison is by reference.
     */
    public boolean equals(Object obj)
    {
        // equal base address and the same service type
        if (obj instanceof FSMSvcAddress && super.equals(obj))
            return ((FSMSvcAddress) obj).svcType == svcType;
        return false;
    }

}
