// Stand-in for etms.nwa.AddressFieldId of the ETMS NWA Java API: one field of an NWA address.
package etms.nwa;

import java.io.Serializable;

/**
 * One field (site, node or process) of an NWA address: a numeric id and a name.
 */
public class AddressFieldId implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Numeric id; -1 when the field was given by name only. */
	public short id;
	/** Name; null when the field was given by id only. */
	public String name;

	public AddressFieldId(short id) {
		this.id = id;
	}

	public AddressFieldId(String name) {
		this.id = -1;
		this.name = name;
	}

	@Override
	public String toString() {
		if (name == null)
			return Short.toString(id);
		return id < 0 ? name : name + "(" + id + ")";
	}
}
