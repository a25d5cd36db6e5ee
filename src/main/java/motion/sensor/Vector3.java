/*
 * A three-component vector type whose getters return 0 for any constructor arguments.
 */
package motion.sensor;

public class Vector3 {

	
	public Vector3(double d, double e, double f) {
	}

	
	public double getX() {
		return 0;
	}

	
	public double getY() {
		return 0;
	}

	
	public double getZ() {
		return 0;
	}

}
