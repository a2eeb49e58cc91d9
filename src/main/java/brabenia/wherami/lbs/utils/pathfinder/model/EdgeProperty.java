/*
 * Serializable values attached to a path-finding edge: a float distance, a type string such as
 * TYPE_ROAD, and an obstacle-free path string, all set by the constructor.
 */
package brabenia.wherami.lbs.utils.pathfinder.model;

import java.io.Serializable;

public class EdgeProperty implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String TYPE_ROAD = "road";
	public float dis;
	public String type = TYPE_ROAD;
	public String obstacleFreePath;

	public EdgeProperty(float dis, String type, String obstacleFreePath) {
		this.dis = dis;
		this.type = type;
		this.obstacleFreePath = obstacleFreePath;
	}
}
