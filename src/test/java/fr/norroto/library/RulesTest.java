/*
 * Checks the rules under the screens against hand-worked values: the section and row mapping of
 * SeparatedListAdapter, pattern search in KPM, the end of a JPEG frame in CodecJPEG over a local
 * socket, and numeric version comparison. It also covers camera rights, I/O view types and the
 * clamping in BasicZoomControl. Each test builds its objects directly, with no activity.
 */
package fr.norroto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import fr.norroto.library.codec.CodecJPEG;
import fr.norroto.library.device.Camera;
import fr.norroto.library.device.IO;
import fr.norroto.library.utils.KPM;
import fr.norroto.library.utils.Version;
import fr.norroto.library.zoom.AspectQuotient;
import fr.norroto.library.zoom.BasicZoomControl;

/** The rules the screens rest on: list sections, stream framing, versions, rights, I/O rows, local zoom. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void sectionsCountAHeaderRowEach() {
		SeparatedListAdapter adapter = new SeparatedListAdapter(RuntimeEnvironment.getApplication());
		adapter.addSection("a", new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), 0, Arrays.asList("a0", "a1")));
		adapter.addSection("b", new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), 0, new ArrayList<String>()));
		adapter.addSection("c", new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), 0, Arrays.asList("c0")));
		// Each section adds one header row, even the empty section b: 3 headers plus 2 + 0 + 1
		// items give 6.
		assertEquals(6, adapter.getCount());
		int[] sections = {0, 0, 0, 1, 2, 2};
		// Header rows have relative id -1 and are disabled; position 5 is item 0 of section 2.
		int[] rows = {-1, 0, 1, -1, -1, 0};
		for (int i = 0; i < 6; i++) {
			assertEquals(sections[i], adapter.getItemSectionId(i));
			assertEquals(rows[i], adapter.getRelativeItemId(i));
			assertEquals(rows[i] >= 0, adapter.isEnabled(i));
		}
		assertEquals("c0", adapter.getItem(5));
	}

	@Test
	public void kpmFindsThePatternAtOrAfterFrom() {
		byte[] header = {0x6F, 0x62, 0x6F, 0x6F, 0x02, 0x00, 0x18};
		byte[] data = {0x6F, 0x62, 0x6F, 0x6F, 0x62, 0x6F, 0x6F, 0x02, 0x00, 0x18, 1, 0x6F, 0x62, 0x6F, 0x6F, 0x02, 0x00, 0x18};
		// Bytes 0 to 3 match the start of the pattern and byte 4 breaks it. The search must fall
		// back to the match that begins inside them, at 3.
		assertEquals(3, KPM.indexOf(data, 0, header));
		assertEquals(11, KPM.indexOf(data, 4, header));
		// The last match starts at 11, before the from index of 12, so none is found.
		assertEquals(-1, KPM.indexOf(data, 12, header));
	}

	@Test
	public void jpegEndMarkerSplitAcrossTwoReadsEndsTheFrame() throws Exception {
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		byte[] image = jpeg.toByteArray();
		try (java.net.ServerSocket server = new java.net.ServerSocket(0)) {
			// The server socket is bound before the codec starts, so the codec's first connection
			// waits in the accept queue.
			CodecJPEG codec = new CodecJPEG("127.0.0.1", String.valueOf(server.getLocalPort()), "GET /image HTTP/1.1\r\n\r\n");
			codec.startCodec();
			try (java.net.Socket camera = server.accept()) {
				// FF ends the first read, D9 starts the second
				camera.getOutputStream().write(image, 0, image.length - 1);
				camera.getOutputStream().flush();
				Thread.sleep(300);
				camera.getOutputStream().write(image, image.length - 1, 1);
				// with its frame complete, the codec connects again for the next one
				server.setSoTimeout(5000);
				// If the codec does not connect again within 5 s, accept throws
				// SocketTimeoutException and the test fails.
				server.accept().close();
			} finally {
				codec.stopCodec();
			}
			assertNotNull(codec.getImage(16, 16));
		}
	}

	@Test
	public void versionCompareTellsWhetherTheArgumentIsHigher() {
		Version server = new Version(4, 8, 5);
		assertEquals(-1, server.compare("4.7.2"));
		assertEquals(0, server.compare("4.8.5"));
		// Parts compare as numbers: 10 ranks above 8, where text order would put it below.
		assertEquals(1, server.compare("4.10.0"));
		// The static form returns 1 when the second version is the higher one.
		assertEquals(1, Version.compare("0.0.0", "1.9.3"));
		assertEquals(1, Version.compare("4.8.100", "4.8.200"));
		// A fourth part does not change the result against a three-part version; the no-argument
		// Version ranks below 4.7.2.
		assertEquals(-1, new Version(4, 8, 5, 2).compare("4.7.2"));
		assertEquals(1, new Version().compare("4.7.2"));
	}

	@Test
	public void rightsDependOnVisibility() {
		Camera camera = new Camera();
		camera.setM_Rights(Camera.CONSULTATION | Camera.PILOTING | Camera.EXPORTATION);
		// Without VISUALISATION, none of these three rights takes effect.
		assertFalse(camera.isConsultable() || camera.isPilotable() || camera.isExportable());
		camera.setM_Rights(Camera.VISUALISATION | Camera.CONSULTATION);
		assertTrue(camera.isConsultable());
		camera.setM_DisplayMode(Camera.DISPLAY_MODE.VCR);
		assertTrue(camera.isDisplayable());
		camera.setM_Rights(Camera.VISUALISATION);
		// In VCR display mode, displayable needs CONSULTATION as well as VISUALISATION.
		assertFalse(camera.isDisplayable());
	}

	@Test
	public void ioTypesChooseTheRow() {
		int[] types = {0, 1, 2, 3, 4, 8, 9};
		// rows[i] is the expected view type for types[i]. Types 2 and 3 share view type 0, types 0
		// and 4 share 2, and types 1 and 9 share 3.
		int[] rows = {2, 3, 0, 0, 2, 1, 3};
		ArrayList<IO> ios = new ArrayList<IO>();
		for (int type : types) {
			IO io = new IO();
			io.setM_Type(type);
			ios.add(io);
		}
		IOAdapter adapter = new IOAdapter(RuntimeEnvironment.getApplication(), 0, ios);
		for (int i = 0; i < types.length; i++) {
			assertEquals("type " + types[i], rows[i], adapter.getItemViewType(i));
		}
	}

	@Test
	public void localZoomStaysAtOneOrMoreAndPanStaysOnTheImage() {
		BasicZoomControl control = new BasicZoomControl();
		AspectQuotient quotient = new AspectQuotient();
		quotient.updateAspectQuotient(400, 400, 800, 400);
		control.setAspectQuotient(quotient);
		control.zoom(0.5f, 0, 0);
		// A zoom below 1 is raised to 1.
		assertEquals(1f, control.getZoomState().getZoom(), 0.001f);
		control.pan(0.4f, 0.4f);
		// At zoom 1 the vertical pan stays at the centre, 0.5, whatever pan is asked for.
		assertEquals(0.5f, control.getZoomState().getPanY(), 0.001f);
		control.zoom(4f, 0.25f, 0);
		assertEquals(4f, control.getZoomState().getZoom(), 0.001f);
		// the point a quarter of the view right of the centre stays in place: 0.5 + 0.25 * (1 - 1/4)
		assertEquals(0.6875f, control.getZoomState().getPanX(), 0.001f);
		control.pan(-3f, 0);
		// A pan of -3 would go far past the left edge; panX stops at 0.125.
		assertEquals(0.125f, control.getZoomState().getPanX(), 0.001f);
	}
}
