/**
 * Surcharge légère d'un vecteur.. les opérations autorisées ici
 * sont surtout les calculs de base, dont l'initialisation 
 * - nécessaires pour les tests.. 
 */
class Point3D {
	public Point3D () {}
	
	public Point3D (float _x, float _y, float _z) {
		x = _x;
		y = _y;
		z = _z;
	}

    public float x, y, z;

	/**
	 * This changes the vector in place and returns it, so calls can be chained.
	 */
	public Point3D add (Point3D to_add) {
		x += to_add.x;
		y += to_add.y;
		z += to_add.z;
		return this;
	}
	public Point3D normalize() {
		// A zero vector gives an infinite factor and NaN components.
		float normal = 1 / (float)Math.sqrt(x * x + y * y + z * z);
		x *= normal;
		y *= normal;
		z *= normal;
		return this;
	}
	public Point3D crossProduct (Point3D cross) {
		// Both operands are left unchanged.
		Point3D result = new Point3D();
	    result.x = y * cross.z - z * cross.y;
	    result.y = z * cross.x - x * cross.z;
	    result.z = x * cross.y - y * cross.x;

	    return result;
	}
	public float dotProduct (Point3D dot) {
        return x * dot.x + y * dot.y + z * dot.z;
	}
}
