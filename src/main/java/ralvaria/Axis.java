package ralvaria;

/**
 * A chart or gauge axis with round tick steps. The kind is the field code of the values it
 * carries, which picks the unit the steps are round in: 3 altitude, 6 speed, 10 distance,
 * 28 vertical speed (in the units the settings choose), 5 time of day and 14 elapsed time (in
 * ms, with second, minute, hour and day steps); other kinds step in plain numbers. Values stay
 * in the stored units (metres, m/s, ms).
 */
public final class Axis {

	private static final long[] TIME_STEPS = {1000L, 2000L, 5000L, 10000L, 15000L, 30000L, 60000L,
			120000L, 300000L, 600000L, 900000L, 1800000L, 3600000L, 7200000L, 10800000L,
			21600000L, 43200000L, 86400000L, 172800000L, 604800000L};

	private int kind;
	private int divisions = 5;
	private double low = 0, high = 1;

	/**
	 * The range rounded out to whole label steps.
	 */
	protected double minValue, maxValue;

	/**
	 * First tick (minValue) and end of the ticks (maxValue).
	 */
	protected double start, end;

	/**
	 * Step of the grid lines or short ticks.
	 */
	protected double gridStep;

	/**
	 * Step of the labelled lines or ticks.
	 */
	protected double labelStep;

	public Axis(int kind) {
		this.kind = kind;
		update();
	}

	public Axis(int kind, int divisions) {
		this.kind = kind;
		this.divisions = Math.max(1, divisions);
		update();
	}

	/**
	 * Sets the range to cover and rounds it out to the label steps.
	 */
	protected void setRange(double min, double max) {
		low = Math.min(min, max);
		high = Math.max(min, max);
		update();
	}

	/**
	 * Sets how many labelled steps the range is split into.
	 */
	protected void setDivisions(int divisions) {
		this.divisions = Math.max(1, divisions);
		update();
	}

	protected double extent() {
		return maxValue - minValue;
	}

	private double unitFactor() {
		switch (kind) {
			case 3:
				return Formatter.heightFactor();
			case 6:
				return Formatter.speedFactor();
			case 10:
				return Formatter.distanceFactor();
			case 28:
				return Formatter.unitFactor();
			default:
				return 1;
		}
	}

	private void update() {
		double raw = (high - low) / divisions;
		if (kind == 5 || kind == 14) {
			// Steps of whole seconds, minutes, hours or days.
			int i = 0;
			while (i < TIME_STEPS.length - 1 && TIME_STEPS[i] < raw) {
				i++;
			}
			labelStep = TIME_STEPS[i];
			// The largest smaller step that divides it, so grid lines meet the labels.
			int j = i - 1;
			while (j >= 0 && TIME_STEPS[i] % TIME_STEPS[j] != 0) {
				j--;
			}
			gridStep = j >= 0 ? TIME_STEPS[j] : labelStep / 2;
		} else {
			// 1, 2 or 5 times a power of ten in the display unit.
			double factor = unitFactor();
			raw *= factor;
			if (!(raw > 0)) {
				raw = 1;
			}
			double power = 1;
			while (power > raw) {
				power /= 10;
			}
			while (power * 10 <= raw) {
				power *= 10;
			}
			double mantissa = raw / power;
			double step;
			if (mantissa <= 1) {
				step = 1;
			} else if (mantissa <= 2) {
				step = 2;
			} else if (mantissa <= 5) {
				step = 5;
			} else {
				step = 10;
			}
			labelStep = step * power / factor;
			gridStep = labelStep / (step == 2 ? 4 : 5);
		}
		minValue = Math.floor(low / labelStep) * labelStep;
		maxValue = Math.ceil(high / labelStep) * labelStep;
		if (maxValue <= minValue) {
			maxValue = minValue + labelStep;
		}
		start = minValue;
		end = maxValue;
	}
}
