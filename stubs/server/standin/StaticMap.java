/*
 * Stand-in for the static map service (not the real one) that the access page asks for its map
 * picture: http://maps.google.com/maps/api/staticmap?center=<lat>,<lng>&size=<w>x<h>&markers=...|<lat>,<lng>
 * (stubs/hosts points the name at 127.0.0.1, port 80). It draws a plain placeholder map for the
 * requested centre: a background whose colour follows the coordinates, a street grid and a red
 * marker at each requested marker point (the centre of the picture when it is the centre).
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

public final class StaticMap implements Runnable {
	public static final String PATH = "/maps/api/staticmap";
	/** The centres asked for, in order ("lat,lng"). */
	public static final List<String> centres = Collections.synchronizedList(new ArrayList<String>());
	private static ServerSocket server;

	/**
	 * Serves the map on 127.0.0.1:80 once per JVM; if the port is taken by a running stand-in, reuses it.
	 * A plain socket server, because the map URL carries '|', which com.sun.net.httpserver refuses (400).
	 */
	public static synchronized String startOrReuse() throws Exception {
		if (server != null) return "static map already running";
		try {
			server = new ServerSocket(80, 50, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
		} catch (BindException e) {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1" + PATH + "?center=0,0&size=1x1").openConnection();
			if (c.getResponseCode() == 200) return "static map reused on 80";
			throw e;
		}
		Thread t = new Thread(new StaticMap(), "stand-in static map");
		t.setDaemon(true);
		t.start();
		return "static map started on http://127.0.0.1" + PATH;
	}

	public void run() {
		while (true) {
			try (Socket s = server.accept()) {
				answer(s);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** One request: "GET|POST <path>?<query> HTTP/1.1", headers, an optional body; one PNG answer, then close. */
	private static void answer(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		String request = line(in), target = request.split(" ")[1];
		StringBuilder head = new StringBuilder(request).append("\r\n");
		int length = 0;
		for (String h; !(h = line(in)).isEmpty(); ) {
			if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
			head.append(h).append("\r\n");
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int c; length-- > 0 && (c = in.read()) >= 0; ) body.write(c);
		if (!target.startsWith(PATH)) { // another plain-HTTP host: StandInHosts answers it
			try (Socket relay = new Socket(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), StandInHosts.HTTP_PORT)) {
				OutputStream to = relay.getOutputStream();
				to.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
				to.write(body.toByteArray());
				to.flush();
				relay.shutdownOutput();
				InputStream from = relay.getInputStream();
				OutputStream out = s.getOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = from.read(buf)) > 0; ) out.write(buf, 0, n);
				out.flush();
			}
			return;
		}
		String centre = "0,0", size = "300x300";
		List<String> markers = new ArrayList<String>();
		String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			String v = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
			if (kv[0].equals("center")) centre = v;
			else if (kv[0].equals("size")) size = v;
			else if (kv[0].equals("markers")) markers.add(v.substring(v.lastIndexOf('|') + 1));
		}
		byte[] png = draw(centre, markers, size);
		if (target.startsWith(PATH)) centres.add(centre);
		OutputStream out = s.getOutputStream();
		out.write(((target.startsWith(PATH) ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Type: image/png\r\nContent-Length: "
				+ png.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(png);
		out.flush();
	}

	private static String line(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') b.append((char) c);
		return b.toString();
	}

	private static byte[] draw(String centre, List<String> markers, String size) throws IOException {
		String[] wh = size.split("x");
		int w = Math.max(1, Math.min(640, Integer.parseInt(wh[0]))), h = Math.max(1, Math.min(640, Integer.parseInt(wh[1])));
		double[] c = point(centre);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		// the land colour follows the coordinates, so each place looks different
		g.setColor(Color.getHSBColor((float) (Math.abs(c[0] * 37 + c[1] * 13) % 1.0), 0.25f, 0.95f));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		for (int i = w / 6; i < w; i += w / 3 + 1) g.fillRect(i, 0, Math.max(1, w / 40), h);
		for (int i = h / 6; i < h; i += h / 3 + 1) g.fillRect(0, i, w, Math.max(1, h / 40));
		// markers: 1/1000 degree is one pixel from the centre
		g.setColor(Color.RED);
		int r = Math.max(1, w / 30);
		for (String m : markers) {
			double[] p = point(m);
			g.fillOval(w / 2 + (int) Math.round((p[1] - c[1]) * 1000) - r, h / 2 - (int) Math.round((p[0] - c[0]) * 1000) - r, 2 * r, 2 * r);
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		return png.toByteArray();
	}

	private static double[] point(String latLng) {
		String[] p = latLng.split(",");
		try {
			return new double[] {Double.parseDouble(p[0]), Double.parseDouble(p[1])};
		} catch (RuntimeException e) {
			return new double[] {0, 0};
		}
	}
}
