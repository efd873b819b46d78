/*
 * Stand-in for an IP camera, which cannot be had here: a small HTTP camera in plain Java written
 * from what device/CameraLive.java, codec/CodecMJPEG.java and codec/CodecJPEG.java send and
 * expect. It serves 127.0.0.1 on the given port.
 *
 *   java stubs/HttpCamera.java <port> [--login L] [--password P]
 *
 * It checks HTTP Basic auth (or the 64 + 64 byte login of the ACTi case), serves a multipart MJPEG
 * stream or one JPEG per request by path, and moves its view on ptz.cgi center= and areazoom=.
 * Frames are JPEGs made when sent: a scene with a grid and a mark that moves with the time, seen
 * through the current PTZ view. Each request is logged to standard output.
 */
package stubs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

public class HttpCamera {

	static final List<String> STREAM_PATHS = Arrays.asList("/axis-cgi/mjpg/video.cgi", "/cgi-bin/faststream.jpg", "/mjpeg",
			"/-wvhttp-01-/GetOneShot?frame_count=0");
	static final List<String> IMAGE_PATHS = Arrays.asList("/config/jpeg.cgi", "/oneshotimage.jpg", "/image", "/-wvhttp-01-/GetOneShot");
	static final int WIDTH = 640, HEIGHT = 480;

	String login = "admin", password = "1234";
	// PTZ view: centre of the scene shown, on 0..1000, and its zoom
	double ptzX = 500, ptzY = 500, ptzZoom = 1;

	public static void main(String[] args) throws IOException {
		HttpCamera camera = new HttpCamera();
		for (int i = 1; i < args.length; i++) {
			switch (args[i]) {
				case "--login": camera.login = args[++i]; break;
				case "--password": camera.password = args[++i]; break;
				default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		try (ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"))) {
			System.out.println("camera on " + listener.getLocalPort());
			while (true) {
				Socket socket = listener.accept();
				new Thread(() -> camera.serve(socket)).start();
			}
		}
	}

	static void log(String line) {
		System.out.println(line);
		System.out.flush();
	}

	void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] start = new byte[4];
			in.readFully(start);
			if (!new String(start, StandardCharsets.ISO_8859_1).equals("GET ")) {
				// ACTi: login and password, each NUL-padded to 64 bytes, then a raw stream
				byte[] rest = new byte[124];
				in.readFully(rest);
				byte[] all = new byte[128];
				System.arraycopy(start, 0, all, 0, 4);
				System.arraycopy(rest, 0, all, 4, 124);
				String l = new String(all, 0, 64, StandardCharsets.ISO_8859_1).replace("\0", "");
				String p = new String(all, 64, 64, StandardCharsets.ISO_8859_1).replace("\0", "");
				boolean ok = l.equals(login) && p.equals(password);
				log("acti login " + (ok ? "accepted" : "refused"));
				if (ok) {
					stream(out, false);
				}
				return;
			}
			String path = readLine(in).split(" ")[0];
			String authorization = "";
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				if (line.toLowerCase().startsWith("authorization: basic ")) {
					authorization = new String(Base64.getDecoder().decode(line.substring(21).trim()), StandardCharsets.UTF_8);
				}
			}
			if (!authorization.equals(login + ":" + password)) {
				log("GET " + path + " refused");
				out.write("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"camera\"\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			log("GET " + path);
			String base = path.startsWith("/cgi-bin/faststream.jpg") ? "/cgi-bin/faststream.jpg" : path;
			if (path.startsWith("/axis-cgi/com/ptz.cgi?")) {
				ptz(path.substring(path.indexOf('?') + 1));
				try {
					out.write("HTTP/1.1 204 No Content\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				} catch (IOException e) {
					// the client closes right after sending
				}
			} else if (STREAM_PATHS.contains(base)) {
				stream(out, true);
			} else if (IMAGE_PATHS.contains(path)) {
				byte[] jpeg = frame();
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(jpeg);
				out.flush();
			} else {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			}
		} catch (IOException | InterruptedException e) {
			// connection closed
		}
	}

	static String readLine(DataInputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				throw new IOException("closed");
			}
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	/** center=x,y puts that view point in the middle; areazoom=x,y,z also zooms by z / 100. */
	synchronized void ptz(String query) {
		for (String parameter : query.split("&")) {
			String[] pair = parameter.split("=");
			if (pair[0].equals("center") || pair[0].equals("areazoom")) {
				String[] v = pair[1].split(",");
				ptzX = clamp(ptzX + (Integer.parseInt(v[0]) - 500) / ptzZoom, 0, 1000);
				ptzY = clamp(ptzY + (Integer.parseInt(v[1]) - 500) / ptzZoom, 0, 1000);
				if (pair[0].equals("areazoom")) {
					ptzZoom = clamp(ptzZoom * Integer.parseInt(v[2]) / 100.0, 1, 20);
				}
				log("ptz " + parameter + " -> centre " + (int) ptzX + "," + (int) ptzY + " zoom " + ptzZoom);
			}
		}
	}

	static double clamp(double v, double min, double max) {
		return Math.max(min, Math.min(max, v));
	}

	/** Sends frames until the client leaves, as multipart HTTP or as raw JPEGs. */
	void stream(OutputStream out, boolean http) throws IOException, InterruptedException {
		if (http) {
			out.write("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		}
		try {
			while (true) {
				byte[] jpeg = frame();
				if (http) {
					out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				}
				out.write(jpeg);
				if (http) {
					out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
				}
				out.flush();
				Thread.sleep(150);
			}
		} finally {
			log("stream ended");
		}
	}

	/** The scene, blue with a grid, and a white mark crossing it every 6 s, seen through the PTZ view. */
	byte[] frame() throws IOException {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.translate(WIDTH / 2.0, HEIGHT / 2.0);
		g.scale(WIDTH / 1000.0, HEIGHT / 1000.0);
		synchronized (this) {
			g.scale(ptzZoom, ptzZoom);
			g.translate(-ptzX, -ptzY);
		}
		g.setColor(Color.getHSBColor(0.6f, 0.8f, 0.8f));
		g.fillRect(0, 0, 1000, 1000);
		g.setColor(Color.getHSBColor(0.6f, 0.8f, 0.5f));
		g.setStroke(new BasicStroke(6));
		for (int i = 100; i < 1000; i += 100) {
			g.drawLine(i, 0, i, 1000);
			g.drawLine(0, i, 1000, i);
		}
		g.setColor(Color.WHITE);
		int x = (int) (System.currentTimeMillis() % 6000 * 1000 / 6000);
		g.fillOval(x - 40, 460, 80, 80);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}
}
