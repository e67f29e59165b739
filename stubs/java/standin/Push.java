/*
 * Stand-in (not the real product): the push-related server commands, and the picture a device
 * sends over P2P for an IR alarm.
 */
package standin;

public class Push extends Area {

	static int recvPicFromP2P(Session s, Object buffer) {
		return -1;
	}
}
