/*
 * Stand-in (not the real product): one device as the stand-in server and P2P layer know it.
 */
package standin;

import java.util.HashMap;
import java.util.Map;

public class Dev {
	public final String id;
	public String did;
	public String type;
	public String key;
	public String name;
	public String version;
	public String check = "0";
	public String push = "1";
	/** Whether the device answers P2P connections (powered and on a network). */
	public boolean online = true;
	/** What each area keeps of this device (slaves, events, alarms, video size…). */
	public final Map<String, Object> state = new HashMap<String, Object>();

	public Dev(String id, String key) {
		this.id = id;
		this.key = key;
		this.did = "DID-" + id;
		this.name = id;
		this.version = id.substring(0, 2).toLowerCase() + "_woans_v190101v1.bin";
		this.type = id.startsWith("CL") ? "2" : "1";
	}

	/** Devices listed by GID (0xB8/0xB6) rather than by devId (0x24/0x26). */
	public boolean byGid() {
		return id.startsWith("MC") || id.startsWith("GW") || id.startsWith("PR");
	}
}
