/*
 * Eases a value toward a target like a damped spring: each step adds stiffness times the remaining
 * distance to velocity, scales velocity by damping and adds it to the value. The range is applied
 * only when getValue reads the value, which then also stops the motion.
 */
package lorvalio.math;

public class SpringValue {

	public double velocity;
	private double target;
	private double value;
	private double stiffness;
	private double damping;
	private double minValue;
	private double maxValue;
	private double stepRemainder;

	public void resetVelocity() {
		velocity = 0.0D;
	}

	public void setRange(double min, double max) {
		minValue = min;
		maxValue = max;
	}

	public void setDamping(double d) {
		// d = 4 keeps 0.75 of velocity per step; d = 1 keeps none.
		damping = 1.0D - 1.0D / d;
	}

	public void snapToTarget() {
		value = target;
		velocity = 0.0D;
	}

	public SpringValue() {
		stiffness = 1.0D;
		damping = 1.0D;
		velocity = 0.0D;
		minValue = -Double.MAX_VALUE;
		maxValue = Double.MAX_VALUE;
		stepRemainder = 0.0D;
		value = 0.0D;
		target = 0.0D;
	}

	public SpringValue(double d) {
		stiffness = 1.0D;
		damping = 1.0D;
		velocity = 0.0D;
		minValue = -Double.MAX_VALUE;
		maxValue = Double.MAX_VALUE;
		stepRemainder = 0.0D;
		value = d;
		target = d;
	}

	public void setStiffness(double d) {
		// Stored inverted, so a larger d pulls more gently.
		stiffness = 1.0D / d;
	}

	public void setTarget(double d) {
		target = d;
	}

	public double getValue() {
		if (value < minValue) {
			value = minValue;
			velocity = 0.0D;
		}
		if (value > maxValue) {
			value = maxValue;
			velocity = 0.0D;
		}
		return value;
	}

	public void setVelocity(double d) {
		velocity = d;
	}

	public void step() {
		velocity = velocity + (target - value) * stiffness;
		velocity = velocity * damping;
		value = value + velocity;
	}

	// runs whole steps and carries the fractional part over to the next call
	public void advance(double d) {
		// Calls with 0.6 and then 0.6 run no step, then one step, leaving about 0.2.
		double total = d + stepRemainder;
		int i = (int)total;
		stepRemainder = total - i;
		for (int j = 0; j < i; j++)
			step();

	}
}
