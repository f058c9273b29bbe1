/*
 * Tests the .obj to .b3d conversion from start to finish. Each test writes OBJ text, and sometimes
 * an MTL, into a temporary folder, converts it and reads the output back. The output is checked in
 * order: a "vert" section, then "norm" and "text" sections, a "minm" block of six bound floats,
 * and material text ending in " FIN". Other tests check that the source files are deleted and that
 * a missing model only prints a message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConverterTest {

	/** Three vertices and one face of plain vertex indices, with no texture or normal index. */
	private static final String TRIANGLE = "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n";

	/**
	 * Each test gets a fresh folder, so converted and deleted files never carry over between
	 * tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String fileName, String text) throws IOException {
		File f = new File(tmp.getRoot(), fileName);
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	private static ByteBuffer read(File b3d) throws IOException {
		// Reads in the platform's native byte order, which is the layout these assertions expect
		// for the ints and floats.
		return ByteBuffer.wrap(Files.readAllBytes(b3d.toPath())).order(ByteOrder.nativeOrder());
	}

	/** Writes model.obj, converts it by name and returns the .b3d it gives. */
	private ByteBuffer convert(String model, String obj) throws IOException {
		write(model + ".obj", obj);
		// The name has no extension; the converter reads name.obj and writes name.b3d.
		String name = new File(tmp.getRoot(), model).getPath();
		Converter.convertFile(name);
		return read(new File(name + ".b3d"));
	}

	/** Reads the next n bytes as text: a marker, its padded count, or the material values. */
	private static String text(ByteBuffer b, int n) {
		byte[] t = new byte[n];
		b.get(t);
		return new String(t);
	}

	/**
	 * Uses the "%4.2f" width of the material text, so 0.1f gives "0.10".
	 */
	private static String f(float v) {
		return String.format("%4.2f", v);
	}

	@Test
	public void convertsOneNamedModelWithItsMaterial() throws IOException {
		File mtl = write("model.mtl", "newmtl m\n\nKa 0.1 0.2 0.3\nKd 0.4 0.5 0.6\nKs 0.7 0.8 0.9\nd 0.5\n");
		ByteBuffer b = convert("model", "# cube part\n"
				+ "v 1.5 0 -2\n"
				+ "v  0.5 1 0.25\n"
				+ "v -1 -0.5 3\n"
				+ "v 2 2 2\n"
				+ "vt 0 0.25 0\n"
				+ "vt 1 1 0\n"
				+ "vt 0.5 0 0\n"
				+ "vn 0 0 1\n"
				+ "f 1/1/1 2/2/1 3/3/1\n"
				+ "f 2/2/1 4/1/1 3/3/1\n");
		// Each face corner is written out, so two faces give six vertices. The count is
		// right-aligned after the four-letter marker.
		assertEquals("vert   6", text(b, 8));
		// Coordinates are fixed point with 65536 as one: 1.5 gives 98304 and -2 gives -131072.
		assertEquals(98304, b.getInt());
		assertEquals(0, b.getInt());
		assertEquals(-131072, b.getInt());
		assertEquals(32768, b.getInt());
		assertEquals(65536, b.getInt());
		assertEquals(16384, b.getInt());
		// Skips the remaining four vertices of three ints each.
		b.position(b.position() + 12 * 4);
		assertEquals("norm   6", text(b, 8));
		assertEquals(0, b.getInt());
		assertEquals(0, b.getInt());
		assertEquals(65536, b.getInt());
		// Skips the other five normals, which are 15 ints.
		b.position(b.position() + 15 * 4);
		assertEquals("text   6", text(b, 8));
		assertEquals(0, b.getInt());
		// The v coordinate is flipped: 0.25 becomes 1 - 0.25 = 0.75, which is 49152.
		assertEquals(49152, b.getInt());
		b.position(b.position() + 10 * 4);
		assertEquals("minm", text(b, 4));
		// Minimum x, y and z, then maximum x, y and z, taken over all vertices.
		float[] bounds = { -1f, -0.5f, -2f, 2f, 2f, 3f };
		for (float v : bounds)
			assertEquals(v, b.getFloat(), 0f);
		assertEquals("  Ka" + f(0.1f) + f(0.2f) + f(0.3f) + "  Kd" + f(0.4f) + f(0.5f) + f(0.6f)
				+ "  Ks" + f(0.7f) + f(0.8f) + f(0.9f) + "  Tr" + f(0.5f) + " FIN", text(b, b.remaining()));
		// A successful conversion deletes both the .obj file and its .mtl file.
		assertFalse(new File(tmp.getRoot(), "model.obj").exists());
		assertFalse(mtl.exists());
	}

	@Test
	public void twoValueTexturesColouredVerticesAndEmptyTextureSlots() throws IOException {
		// Extra numbers on the v lines, two-value vt lines and a double space inside a face must
		// not upset the layout.
		ByteBuffer b = convert("uv", "v 1 0 0 0.2 0.3 0.4\nv 0 1 0 0.2 0.3 0.4\nv 0 0 1 0.2 0.3 0.4\n"
				+ "vt 0.5 0.25\nf 1/1 2/1  3/1\n");
		assertEquals("vert   3", text(b, 8));
		assertEquals(65536, b.getInt());
		assertEquals(0, b.getInt());
		// Skips one int left of the first vertex and six for the other two.
		b.position(b.position() + 7 * 4);
		// Faces with no normal index give an empty normal section, followed at once by the text
		// header.
		assertEquals("norm   0", text(b, 8));
		assertEquals("text   3", text(b, 8));
		assertEquals(32768, b.getInt());
		assertEquals(49152, b.getInt());

		b = convert("vn", "v 0 0 0\nv 1 0 0\nv 0 1 0\nvn 0 0 1\nf 1//1 2//1 3//1\n");
		// Jumps past the 8-byte header and three vertices of three ints each.
		b.position(8 + 9 * 4);
		assertEquals("norm   3", text(b, 8));
		b.position(b.position() + 9 * 4);
		assertEquals("text   0", text(b, 8));
	}

	@Test
	public void plainFacesWithoutMtlAndMissingModel() throws IOException {
		ByteBuffer b = convert("plain", TRIANGLE);
		assertEquals("vert   3", text(b, 8));
		b.position(b.position() + 9 * 4);
		assertEquals("norm   0", text(b, 8));
		assertEquals("text   0", text(b, 8));
		// Skips the 4-byte "minm" marker and the six 4-byte bounds.
		b.position(b.position() + 4 + 24);
		// Without an .mtl file, only a default ambient colour is written.
		assertEquals("  Ka" + f(0.6f) + f(0.6f) + f(0.6f) + " FIN", text(b, b.remaining()));

		String missing = new File(tmp.getRoot(), "missing").getPath();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Standard output is captured so the error message can be checked; the finally block
		// restores it.
		System.setOut(new PrintStream(out));
		try {
			Converter.convertFile(missing);
		} finally {
			System.setOut(stdout);
		}
		assertTrue(out.toString().contains(missing + ".obj"));
		assertFalse(new File(missing + ".b3d").exists());
	}

	@Test
	public void convertsEveryObjInTheWorkingFolder() throws Exception {
		write("a.obj", TRIANGLE);
		write("b.obj", "v 0 0 0\nv 0 0 1\nv 0 1 0\nv 1 1 1\nf 1 2 3\nf 2 3 4\n");
		// Runs Converter's main with no arguments in a separate JVM whose working directory is the
		// temporary folder.
		Process p = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "Converter")
				.directory(tmp.getRoot()).inheritIO().start();
		assertEquals(0, p.waitFor());

		assertEquals("vert   3", text(read(new File(tmp.getRoot(), "a.b3d")), 8));
		// b.obj has two faces, so it gives six vertices.
		assertEquals("vert   6", text(read(new File(tmp.getRoot(), "b.b3d")), 8));
		assertFalse(new File(tmp.getRoot(), "a.obj").exists());
		assertFalse(new File(tmp.getRoot(), "b.obj").exists());
	}
}
