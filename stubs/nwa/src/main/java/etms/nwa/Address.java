// Stand-in for etms.nwa.Address of the ETMS NWA Java API: an NWA address (site, node, process).
package etms.nwa;

import java.io.Serializable;

/**
 * An NWA address: site, node and process fields.
 */
public class Address implements Serializable {

	private static final long serialVersionUID = 1L;

	public AddressFieldId siteId;
	public AddressFieldId nodeId;
	public AddressFieldId procId;

	/**
	 * The two shorts are accepted and not used by this stand-in.
	 */
	public Address(AddressFieldId siteId, AddressFieldId nodeId, AddressFieldId procId, short a, short b) {
		this.siteId = siteId;
		this.nodeId = nodeId;
		this.procId = procId;
	}

	@Override
	public String toString() {
		return siteId + "/" + nodeId + "/" + procId;
	}
}
