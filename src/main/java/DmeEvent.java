/**
 * A queued event at a map position, with its type and direction.
 */
public final class DmeEvent
{
	/** Column of the event. */
	 int x;
	/** Row of the event. */
	 int y;
	 int domina;
	/** Event code. */
	 int event;
	/** Direction of the event. */
	 int dir;
	/** Event timer; starts at zero. */
	 int time;

	DmeEvent(int inX, int inY, int inDomina, int inEvent, int inDir)
	{
		x = inX;
		y = inY;
		domina = inDomina;
		event = inEvent;
		dir = inDir;
		time = 0;
	}

	public final String toString()
	{
		return new StringBuffer().append("Dme at ").append(x).append(",").append(y).append("; domina=").append(domina).append("; event=").append(event).append("; dir=").append(dir).append("; t=").append(time).toString();
	}
}
