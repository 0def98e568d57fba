package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the OpenStreetMap tile servers that custom area maps fetch from (app.maps.TileDownloader):
 * GET /&lt;z&gt;/&lt;x&gt;/&lt;y&gt;.png on {a,b,c}.tile.openstreetmap.org answers a 256 px PNG rendered for
 * that tile: a plain placeholder whose colour is computed from z/x/y, framed so tile edges show. A tile
 * outside the world at its zoom (or another path) is 404. Each tile asked is recorded (StubServer.posted).
 */
public class TileServer extends Host {

	@Override
	public String[] names() {
		return new String[] { "a.tile.openstreetmap.org", "b.tile.openstreetmap.org", "c.tile.openstreetmap.org" };
	}

	@Override
	public void handle(Request request) throws Exception {
		String[] zxy = request.path().replaceFirst("^/(\\d+)/(\\d+)/(\\d+)\\.png$", "$1 $2 $3").split(" ");
		if (zxy.length != 3 || Integer.parseInt(zxy[0]) > 19 || Long.parseLong(zxy[1]) >= 1L << Integer.parseInt(zxy[0])
				|| Long.parseLong(zxy[2]) >= 1L << Integer.parseInt(zxy[0])) {
			request.reply(404, "no such tile");
			return;
		}
		request.record();
		request.reply(200, "image/png", render(Integer.parseInt(zxy[0]), Long.parseLong(zxy[1]), Long.parseLong(zxy[2])));
	}

	/** The tile's placeholder: a light colour picked by z/x/y, with a grey frame. */
	static byte[] render(int z, long x, long y) throws Exception {
		BufferedImage tile = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = tile.createGraphics();
		g.setColor(Color.getHSBColor((z * 37 + x * 11 + y * 7) % 360 / 360f, 0.25f, 0.95f));
		g.fillRect(0, 0, 256, 256);
		g.setColor(Color.GRAY);
		g.drawRect(0, 0, 255, 255);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(tile, "png", png);
		return png.toByteArray();
	}
}
