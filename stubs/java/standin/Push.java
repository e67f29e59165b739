/*
 * Stand-in (not the real product): the push-related server commands, and the picture a device
 * sends over P2P for an IR alarm.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class Push extends Area {
	/** Each phone's (imei's) push token and push type, as uploaded by 0x92. */
	public static final Map<String, String[]> tokens = new LinkedHashMap<String, String[]>();

	@Override
	public String server(int cmd, Req req) {
		if (cmd != 0x92) { // token upload
			return null;
		}
		String imei = req.get("imei");
		String token = req.get("token");
		if (imei == null || imei.isEmpty() || token == null || token.isEmpty()) {
			return Server.result(1);
		}
		tokens.put(imei, new String[] { token, req.get("type") });
		return Server.result(0);
	}

	@Override
	public String p2p(Session session, int cmd, String body) {
		if (cmd != 0x39) { // take a picture, fetched next with recvPicFromP2P
			return null;
		}
		session.state.put("picture", Long.valueOf(System.currentTimeMillis()));
		return Server.result(0);
	}

	/**
	 * Writes the picture the device took after 0x39 into the direct buffer as a PNG, leaving the
	 * buffer's position alone as native code does, and returns its size; -1 when no picture was
	 * asked for on this session or it does not fit.
	 */
	static int recvPicFromP2P(Session s, Object buffer) {
		if (s == null || s.lost || !(buffer instanceof ByteBuffer) || s.state.remove("picture") == null) {
			return -1;
		}
		byte[] png = picture(s.dev.id);
		ByteBuffer out = ((ByteBuffer) buffer).duplicate();
		out.clear();
		if (png == null || png.length > out.capacity()) {
			return -1;
		}
		out.put(png);
		return png.length;
	}

	/** A 320x240 picture: a plain field in a colour taken from the device id, with a bar. */
	private static byte[] picture(String id) {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(id.hashCode() & 0xFFFFFF));
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.WHITE);
		g.fillRect(40, 100, 240, 40);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (Exception e) {
			return null;
		}
		return out.toByteArray();
	}
}
