/*
 * Stand-in (not the real product): a group of server and device commands; Server and Native ask
 * each area in turn, and the first answer that is not null is the reply.
 */
package standin;

public abstract class Area {
	/** The server's reply to a request, or null when this area does not serve the command. */
	public String server(int cmd, Req req) {
		return null;
	}

	/** A device's reply to a P2P command, or null when this area does not serve it. */
	public String p2p(Session session, int cmd, String body) {
		return null;
	}
}
