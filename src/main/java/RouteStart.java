/*
 * Builds the race route from this start marker and the route nodes by chaining them, then stores
 * the points, per-leg angles, lengths and running offsets, a route polygon and the total lapLength
 * on body.race. Nodes are chained by segments: each node's left side (x - 8) must lie in the
 * segment reached from the previous point's right side (x + 8), starting from the marker. Chaining
 * stops when no node matches, and the route closes by repeating the start point.
 */
import java.awt.Polygon;

public class RouteStart extends GameObject {
	public boolean init() {
		int[] objs = body.findNearestNode(GameConstants.TRIGGER_ROUTE_NODE, 0, 0, 0, Integer.MAX_VALUE);

		// Room for every node's x,y pair plus the start point at both ends.
		int[] pts = new int[objs.length + 4];
		body.race.routePoints = pts;

		int i, pos = 0, k;
		pts[pos++] = (int)posX;
		pts[pos++] = (int)posY;

		k = body.segmentAt(posX + 8, posY);

		while(true) {
			for(i = 0; i < objs.length; i += 2) {
				if(k == body.segmentAt(objs[i] - 8, objs[i + 1])) {
					k = body.segmentAt(objs[i] + 8, objs[i + 1]);

					pts[pos++] = objs[i];
					pts[pos++] = objs[i + 1];
					break;
				}
			}

			// The for loop ran to the end without a break, meaning no node continues the chain.
			if(i >= objs.length)
				break;
		}

		pts[pos++] = (int)posX;
		pts[pos++] = (int)posY;

		// One entry per leg: pos/2 points give pos/2 - 1 legs.
		double[] angles = new double[(pos >> 1) - 1];
		double[] lengths = new double[(pos >> 1) - 1];
		double[] lsq = new double[(pos >> 1) - 1];
		double[] offsets = new double[(pos >> 1) - 1];

		body.race.segmentAngles = angles;
		body.race.segmentLengthsSq = lsq;
		body.race.segmentLengths = lengths;
		body.race.segmentOffsets = offsets;

		double accum = 0;
		for(i = 0; i < pos - 2; i += 2) {
			double dx = pts[i + 2] - pts[i];
			double dy = pts[i + 3] - pts[i + 1];

			// The angle uses a doubled dy while the lengths use raw dy. For a leg of (100, 50) the
			// angle is atan2(100, 100) = pi/4 and the length is about 111.8.
			angles[i >> 1] = Math.atan2(dx, dy * 2);
			lsq[i >> 1] = dx * dx + dy * dy;
			lengths[i >> 1] = Math.sqrt(dx * dx + dy * dy);
			// Distance along the route where this leg begins. The first leg starts at 0.
			offsets[i >> 1] = accum;

			accum += lengths[i >> 1];
		}

		int[] cp = new int[(pos >> 1) - 1];
		int[] cq = new int[(pos >> 1) - 1];

		// The polygon takes each leg's start point, so the repeated closing point is left out.
		for(i = 0; i < pos - 2; i += 2) {
			cp[i >> 1] = pts[i];
			cq[i >> 1] = pts[i + 1];
		}

		body.race.routePolygon = new Polygon(cp, cq, cp.length);
		body.race.lapLength = accum;

		return false;
	}
}
