/*
 * Stand-in for the recording server, which cannot be had here: a small TCP server in plain Java
 * that speaks the protocol as networking/communication/protocol/Protocol.java and
 * ProtocolRealTime.java write and read it. It serves 127.0.0.1 on the given port.
 *
 *   java stubs/RecordingServer.java <port> [--login L] [--password P] [--brand N] [--no-camera] [--no-capture]
 *
 * It has nine cameras with mixed rights (one not visible, one disconnected), five I/Os, and a
 * recording of one image per second at any date with an event every minute. Images are JPEGs made
 * from each request: the requested size, a colour per camera, a mark that moves with the image
 * date, and the PTZ view and the requested centre and zoom applied. Each request is logged to
 * standard output.
 */
package stubs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class RecordingServer {

	static final int VERSION_MAJOR = 4, VERSION_MINOR = 8, VERSION_BUILD = 5;
	static final int FILE_CHUNK = 4096;

	/** A camera of the server and the PTZ view it films. */
	static class Cam {
		final int id;
		final String name;
		final int rights;
		final boolean disconnected;
		double ptzX = 500, ptzY = 500, ptzZoom = 1;

		Cam(int id, String name, int rights, boolean disconnected) {
			this.id = id;
			this.name = name;
			this.rights = rights;
			this.disconnected = disconnected;
		}
	}

	/** An input or output: type bits as IOAdapter reads them, rights read 1 and write 4. */
	static class Io {
		final int id, type, rights;
		final String name;
		long value;

		Io(int id, String name, int type, int rights, long value) {
			this.id = id;
			this.name = name;
			this.type = type;
			this.rights = rights;
			this.value = value;
		}
	}

	final Map<Integer, Cam> cameras = new LinkedHashMap<>();
	final Map<Integer, Io> ios = new LinkedHashMap<>();
	String login = "admin", password = "1234";
	int brand = 5;
	boolean capture = true;

	public static void main(String[] args) throws IOException {
		RecordingServer server = new RecordingServer();
		boolean noCamera = false;
		for (int i = 1; i < args.length; i++) {
			switch (args[i]) {
				case "--login": server.login = args[++i]; break;
				case "--password": server.password = args[++i]; break;
				case "--brand": server.brand = Integer.parseInt(args[++i]); break;
				case "--no-camera": noCamera = true; break;
				case "--no-capture": server.capture = false; break;
				default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		String[] names = {"Entrance", "Parking", "Hall", "Office", "Stock", "Garden", "Roof", "Back door", "Garage"};
		int[] rights = {15, 1, 3, 7, 11, 3, 0, 3, 1};
		for (int i = 0; i < names.length; i++) {
			server.cameras.put(i + 1, new Cam(i + 1, names[i], noCamera ? 0 : rights[i], i == 5));
		}
		server.ios.put(10, new Io(10, "\"Door contact\"", 1, 1, 1));
		server.ios.put(11, new Io(11, "\"Light\"", 0, 5, 0));
		server.ios.put(12, new Io(12, "\"Gate\"", 8, 5, 0));
		server.ios.put(13, new Io(13, "\"Temperature\"", 2, 1, 21));
		server.ios.put(14, new Io(14, "\"Siren\"", 0, 4, 0));
		try (ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"))) {
			System.out.println("recording server on " + listener.getLocalPort());
			while (true) {
				Socket socket = listener.accept();
				new Thread(() -> server.serve(socket)).start();
			}
		}
	}

	static void log(String line) {
		System.out.println(line);
		System.out.flush();
	}

	/** One client connection: requests one after the other, or a real-time stream. */
	void serve(Socket socket) {
		Stream stream = null;
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				ByteArrayOutputStream header = new ByteArrayOutputStream();
				byte[] magic = new byte[4];
				in.readFully(magic);
				String field = new String(magic, "ISO-8859-1");
				if (!field.equals("oboo") && !field.equals("ebli")) {
					log("bad header " + field);
					return;
				}
				header.write(magic);
				header.write(in.readUnsignedByte());
				int kind = in.readUnsignedByte();
				header.write(kind);
				if (kind == 1) {
					int session = in.readInt();
					header.write(session >>> 24);
					header.write(session >>> 16);
					header.write(session >>> 8);
					header.write(session);
				}
				int command = in.readUnsignedByte();
				header.write(command);
				if (command == 0x18) {
					if (stream == null) {
						stream = new Stream(header.toByteArray(), out);
					}
					stream.request(in);
					continue;
				}
				ByteArrayOutputStream answer = new ByteArrayOutputStream();
				if (!answer(command, in, new DataOutputStream(answer))) {
					log("unknown command " + command);
					return;
				}
				synchronized (out) {
					out.write(header.toByteArray());
					out.write(answer.toByteArray());
					out.flush();
				}
			}
		} catch (IOException e) {
			// the client closed the connection
		} finally {
			if (stream != null) {
				stream.stop();
			}
		}
	}

	// file being downloaded on this thread's connection
	private final ThreadLocal<byte[]> m_File = new ThreadLocal<>();
	private final ThreadLocal<Integer> m_FileOffset = ThreadLocal.withInitial(() -> 0);

	/** Reads the body of a request and writes its answer; false for an unknown command. */
	boolean answer(int command, DataInputStream in, DataOutputStream out) throws IOException {
		switch (command) {
			case 0x05: {
				int app = in.readUnsignedByte();
				log("version: app " + app + " " + in.readUnsignedByte() + "." + in.readUnsignedByte() + "." + in.readUnsignedByte());
				out.writeByte(app);
				out.writeByte(VERSION_MAJOR);
				out.writeByte(VERSION_MINOR);
				out.writeByte(VERSION_BUILD);
				return true;
			}
			case 0x08:
				log("brand " + brand);
				out.writeByte(brand);
				return true;
			case 0x07:
				out.writeUTF("STAND-IN-" + VERSION_MAJOR + VERSION_MINOR + VERSION_BUILD);
				return true;
			case 0x00: {
				String l = in.readUTF(), p = in.readUTF();
				boolean ok = l.equals(login) && p.equals(password);
				log("login " + l + " " + (ok ? "accepted" : "refused"));
				out.writeBoolean(ok);
				return true;
			}
			case 0x2a:
				out.writeShort(ios.size());
				for (Io io : ios.values()) {
					out.writeInt(io.id);
					out.writeUTF(io.name);
					out.writeInt(io.type);
					out.writeInt(io.rights);
				}
				return true;
			case 0x03: {
				boolean open = in.readUnsignedByte() == 0;
				int id = in.readInt();
				out.writeByte(open ? 1 : 0);
				out.writeInt(open ? (id & 0x7fffffff) : 0);
				return true;
			}
			case 0x04:
				out.writeShort(cameras.size());
				for (Cam cam : cameras.values()) {
					out.writeInt(cam.id);
					out.writeUTF(cam.name);
					out.writeInt(cam.rights);
				}
				return true;
			case 0x0a: {
				Cam cam = cameras.get(in.readInt());
				int mode = in.readInt(), x = in.readInt(), y = in.readInt(), z = in.readInt();
				if (cam != null) {
					synchronized (cam) {
						if (mode == 0) {
							// the view point (x, y), on the 0..1000 scale, becomes the centre
							cam.ptzX = clamp(cam.ptzX + (x - 500) / cam.ptzZoom, 0, 1000);
							cam.ptzY = clamp(cam.ptzY + (y - 500) / cam.ptzZoom, 0, 1000);
						} else {
							cam.ptzZoom = clamp(cam.ptzZoom * (1 + z / 1000.0), 1, 20);
						}
						log("ptz camera " + cam.id + " mode " + mode + " " + x + "," + y + "," + z
								+ " -> centre " + (int) cam.ptzX + "," + (int) cam.ptzY + " zoom " + cam.ptzZoom);
					}
				}
				return true;
			}
			case 0x17: {
				in.readUnsignedByte();
				Cam cam = cameras.get(in.readInt());
				in.readInt();
				int mode = in.readByte();
				long date = in.readLong();
				in.readShort();
				int width = in.readShort(), height = in.readShort(), cx = in.readShort(), cy = in.readShort(), zoom = in.readShort();
				in.readByte();
				if (cam == null || (cam.rights & 1) == 0 || (mode != 0 && (cam.rights & 2) == 0)) {
					out.writeByte(0);
				} else if (cam.disconnected) {
					out.writeByte(3);
				} else {
					long imageDate = recordedDate(mode, date);
					log("image camera " + cam.id + " mode " + mode + " date " + date + " -> " + imageDate + " size " + width + "x" + height);
					byte[] jpeg = jpeg(cam, imageDate, width, height, cx, cy, zoom);
					out.writeByte(1);
					out.writeByte(0);
					out.writeInt((int) (imageDate / 1000));
					out.writeLong(imageDate);
					out.writeShort(width);
					out.writeShort(height);
					out.writeByte(1);
					out.writeShort(0);
					out.writeShort(0);
					out.writeInt(jpeg.length);
					out.write(jpeg);
				}
				return true;
			}
			case 0x28: {
				Cam cam = cameras.get(in.readInt());
				long date = in.readLong();
				String name = "";
				if (capture && cam != null && (cam.rights & 8) != 0) {
					name = "camera" + cam.id + "_" + date + ".jpg";
				}
				log("capture -> '" + name + "'");
				out.writeUTF(name);
				return true;
			}
			case 0x26: {
				String name = in.readUTF();
				String[] parts = name.replace("camera", "").replace(".jpg", "").split("_");
				Cam cam = cameras.get(Integer.parseInt(parts[0]));
				m_File.set(jpeg(cam, Long.parseLong(parts[1]), 640, 480, 500, 500, 1));
				m_FileOffset.set(0);
				log("file " + name + " " + m_File.get().length + " bytes");
				fileChunk(out);
				return true;
			}
			case 0x27:
				fileChunk(out);
				return true;
			case 0x21: {
				byte[] matrix = new byte[150];
				in.readFully(matrix);
				int cells = 0;
				for (byte b : matrix) {
					cells += Integer.bitCount(b & 0xff);
				}
				log("event matrix " + cells + " cells");
				return true;
			}
			case 0x2b: {
				Io io = ios.get(in.readInt());
				boolean readable = io != null && (io.rights & 1) != 0;
				out.writeBoolean(readable);
				if (readable) {
					out.writeByte(io.type);
					out.writeLong(io.value);
				}
				return true;
			}
			case 0x2c: {
				Io io = ios.get(in.readInt());
				in.readByte();
				long value = in.readLong();
				if (io != null && (io.rights & 4) != 0) {
					io.value = value;
					log("io " + io.id + " set " + value);
				}
				return true;
			}
			default:
				return false;
		}
	}

	/** Sends the next chunk of the file: size (0 at the end), bytes, progress in percent. */
	void fileChunk(DataOutputStream out) throws IOException {
		byte[] file = m_File.get();
		int offset = m_FileOffset.get();
		int size = file == null ? 0 : Math.min(FILE_CHUNK, file.length - offset);
		out.writeInt(size);
		if (size > 0) {
			out.write(file, offset, size);
			m_FileOffset.set(offset + size);
		}
		out.writeByte(file == null ? 100 : (offset + size) * 100 / file.length);
	}

	/**
	 * The recording holds one image per second and an event every minute. Mode 0 is live; 5 and
	 * 7 give the image at or after, or at or before the date; 1 and 2 the next and previous image;
	 * 3 and 4 the next and previous event.
	 */
	static long recordedDate(int mode, long date) {
		switch (mode) {
			case 0: return System.currentTimeMillis();
			case 1: return Math.floorDiv(date, 1000) * 1000 + 1000;
			case 2: return Math.floorDiv(date - 1, 1000) * 1000;
			case 3: return Math.floorDiv(date, 60000) * 60000 + 60000;
			case 4: return Math.floorDiv(date - 1, 60000) * 60000;
			case 7: return Math.floorDiv(date, 1000) * 1000;
			default: return Math.floorDiv(date + 999, 1000) * 1000;
		}
	}

	static double clamp(double v, double min, double max) {
		return Math.max(min, Math.min(max, v));
	}

	/**
	 * The camera's scene is a 1000 x 1000 square of its colour with a grid and a white mark that
	 * crosses it once a minute; the image shows its PTZ view, then the requested centre and zoom.
	 */
	static byte[] jpeg(Cam cam, long date, int width, int height, int cx, int cy, int zoom) throws IOException {
		width = width > 0 ? width : 320;
		height = height > 0 ? height : 240;
		double z = Math.max(1, zoom);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, width, height);
		g.translate(width / 2.0, height / 2.0);
		g.scale(z * width / 1000.0, z * height / 1000.0);
		g.translate(z > 1 ? 500 - cx : 0, z > 1 ? 500 - cy : 0);
		synchronized (cam) {
			g.scale(cam.ptzZoom, cam.ptzZoom);
			g.translate(-cam.ptzX, -cam.ptzY);
		}
		g.setColor(Color.getHSBColor(cam.id / 9f, 0.8f, 0.8f));
		g.fillRect(0, 0, 1000, 1000);
		g.setColor(Color.getHSBColor(cam.id / 9f, 0.8f, 0.5f));
		g.setStroke(new BasicStroke(4));
		for (int i = 100; i < 1000; i += 100) {
			g.drawLine(i, 0, i, 1000);
			g.drawLine(0, i, 1000, i);
		}
		g.setColor(Color.WHITE);
		int x = (int) (Math.floorMod(date, 60000) * 1000 / 60000);
		g.fillOval(x - 40, 460, 80, 80);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}

	/** The real-time stream of one connection: frames sent while it is started. */
	class Stream implements Runnable {
		private final byte[] m_Header;
		private final OutputStream m_Out;
		private Cam m_Cam;
		private int m_Width, m_Height, m_CenterX, m_CenterY, m_Zoom;
		private boolean m_Started, m_Stopped;
		private Thread m_Thread;

		Stream(byte[] header, OutputStream out) {
			m_Header = header;
			m_Out = out;
		}

		/** A start (1) or stop (0) request, after its header. */
		void request(DataInputStream in) throws IOException {
			in.readUnsignedByte();
			in.readUnsignedByte();
			Cam cam = cameras.get(in.readInt());
			boolean start = in.readUnsignedByte() == 1;
			in.readShort();
			int width = in.readShort(), height = in.readShort(), cx = in.readShort(), cy = in.readShort(), zoom = in.readShort();
			in.readByte();
			log("stream camera " + (cam == null ? "?" : cam.id) + (start ? " start " : " stop ") + width + "x" + height);
			synchronized (this) {
				m_Cam = cam;
				m_Width = width;
				m_Height = height;
				m_CenterX = cx;
				m_CenterY = cy;
				m_Zoom = zoom;
				m_Started = start;
			}
			if (!start) {
				frame(new byte[] {0});
			} else if (m_Thread == null) {
				m_Thread = new Thread(this);
				m_Thread.start();
			}
		}

		synchronized void stop() {
			m_Stopped = true;
		}

		@Override
		public void run() {
			try {
				while (true) {
					Cam cam;
					int width, height, cx, cy, zoom;
					synchronized (this) {
						if (m_Stopped) {
							return;
						}
						cam = m_Cam;
						width = m_Width;
						height = m_Height;
						cx = m_CenterX;
						cy = m_CenterY;
						zoom = m_Zoom;
						if (!m_Started) {
							cam = null;
						}
					}
					if (cam != null) {
						if ((cam.rights & 1) == 0) {
							frame(new byte[] {3});
						} else if (cam.disconnected) {
							frame(new byte[] {4});
						} else {
							long date = System.currentTimeMillis();
							byte[] jpeg = jpeg(cam, date, width, height, cx, cy, zoom);
							ByteArrayOutputStream body = new ByteArrayOutputStream();
							DataOutputStream d = new DataOutputStream(body);
							d.writeByte(1);
							d.writeByte(0);
							d.writeLong(date);
							d.writeShort(width);
							d.writeShort(height);
							d.writeByte(1);
							d.writeShort(0);
							d.writeShort(0);
							d.writeInt(jpeg.length);
							d.write(jpeg);
							frame(body.toByteArray());
						}
					}
					Thread.sleep(200);
				}
			} catch (IOException | InterruptedException e) {
				// connection closed
			}
		}

		private void frame(byte[] body) throws IOException {
			synchronized (m_Out) {
				m_Out.write(m_Header);
				m_Out.write(body);
				m_Out.flush();
			}
		}
	}
}
