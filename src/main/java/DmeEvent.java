/**
 * A queued event at a map position, with its type and direction.
 */
public final class DmeEvent
{
	/** Column of the event. */
	 int x;
	/** Row of the event. */
	 int y;
	 int type;
	/** Event code. */
	 int motion;
	/** Direction of the event. */
	 int direction;
	/** Event timer; starts at zero. */
	 int frame;

	DmeEvent(int inX, int inY, int inType, int inMotion, int inDir)
	{
		x = inX;
		y = inY;
		type = inType;
		motion = inMotion;
		direction = inDir;
		frame = 0;
	}

	public final String toString()
	{
		// Debug text only; type is printed under the label "domina" and motion under "event".
		return new StringBuffer().append("Dme at ").append(x).append(",").append(y).append("; domina=").append(type).append("; event=").append(motion).append("; dir=").append(direction).append("; t=").append(frame).toString();
	}
}
