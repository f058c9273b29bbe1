/*
 * Checks Point3D vector arithmetic. add changes the point and returns that same object, so calls
 * chain. crossProduct leaves both of its operands unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class Point3DTest {

	private static void assertPoint(float x, float y, float z, Point3D p) {
		assertEquals(x, p.x, 1e-6f);
		assertEquals(y, p.y, 1e-6f);
		assertEquals(z, p.z, 1e-6f);
	}

	@Test
	public void vectorCalls() {
		Point3D p = new Point3D(1, 2, 3);
		assertSame(p, p.add(new Point3D(1, 1, 1)).add(new Point3D(0, 0, -4)));
		assertPoint(2, 3, 0, p);

		Point3D a = new Point3D(1, 0, 0), b = new Point3D(0, 1, 0);
		assertPoint(0, 0, 1, a.crossProduct(b));
		assertPoint(1, 0, 0, a);
		assertPoint(0, 1, 0, b);

		assertEquals(32f, new Point3D(1, 2, 3).dotProduct(new Point3D(4, 5, 6)), 0f);
		// A 3-4-5 vector has length 5, so normalizing gives 0.6, 0.8, 0.
		assertPoint(0.6f, 0.8f, 0, new Point3D(3, 4, 0).normalize());
	}
}
