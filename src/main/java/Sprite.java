/*
 * Holds the position, animation playback and stats of one on-screen entity, reading frame ids and
 * frame sizes from static tables shared by all sprites. setAnimation picks an animation, and
 * advanceFrame, called once a frame, steps through it and refreshes width and height from
 * frameData, which keeps five values per frame. moveTo keeps positions inside the map bounds.
 * setCategory sets one static category from a tile type.
 */
import javax.microedition.lcdui.Image;

/**
 * An animated, moveable on-screen entity.
 *
 * Owns position, current animation/frame, and image reference.
 * Animation data is shared by all sprites through static arrays.
 */
public class Sprite
{
	// -----------------------------------------------------------------------
	// Lifecycle
	// -----------------------------------------------------------------------
	public byte pose;
	public boolean active = false;
	/** Remaining movement distance of the current action. */
	public byte timer = 0;

	// -----------------------------------------------------------------------
	// Static shared animation data
	// -----------------------------------------------------------------------
	public static byte[][][]  animations    = null;
	/** Frame attributes, five values per frame. */
	public static short[]      frameData      = null;
	/** Base offsets into frameData for each animation set. */
	public static short[]      frameOffsets   = null;
	/**
	 * Static, so all sprites share one value; setCategory sets it.
	 */
	public static byte category = 0;

	public static byte[] upOffsets =
	{
		38, 32, 37, 32, 16, 36,
		34, 6, 6, 10, 4, 1, 2
	};

	public static byte[] downOffsets =
	{
		-6, -6, -12, -4, -6, -4,
		-4, -6, -6, -12, -4, -6, -4
	};
	// -----------------------------------------------------------------------
	// Animation state
	// -----------------------------------------------------------------------
	/** Current animation index (into animations[set]). */
	public byte animation = 0;
	/** Remaining loops; -1 = repeat forever, 0 = hold the last frame. */
	public byte loops;
	/** True when the current frame sequence has completed. */
	public boolean finished = true;
	/** Current playback frame within the animation sequence. */
	 byte frame = 0;

	// -----------------------------------------------------------------------
	// Instance fields
	// -----------------------------------------------------------------------
	public byte set;
	public byte kind;
	public byte variant;
	public short range;
	public short hitHeight;
	public int posX;
	public int posY;
	public int startX;
	public int startY;
	public int prevX = 0;
	public int prevY = 0;
	public boolean moved;
	public boolean visible;
	public byte frameId;
	public byte frameAlt;
	public byte speed;
	public byte facing;
	public byte dirY;
	public byte dirX = 1;
	public byte step;
	public short holdTimer;
	public byte actionLock;
	public byte attackCooldown;
	public boolean triggered;
	public byte lastFacing;
	public byte state;
	public boolean pendingChange = false;
	public Image image;
	public short width;
	public short height;
	public byte ammo;
	public byte hits;

	public Sprite(byte animIndex, byte imgIndex, int x, int y, byte task, short range, byte variant, short hitHeight, short gridW, short gridH, byte speedSteps)
	{
		init(animIndex, imgIndex, x, y, task, range, variant, hitHeight, gridW, gridH, speedSteps);
	}

	/**
	 * Resets the sprite for reuse; Assets.images must already be loaded. The given position
	 * becomes both the current and the start point. speed is speedSteps times 4, so 8 gives 32.
	 * The sprite starts hidden and facing right, with loops at 0.
	 */
	public final void init(byte animIndex, byte imgIndex, int x, int y,
							byte task, short range, byte variant, short hitHeight, short gridW, short gridH,
							byte speedSteps)
	{
		image = Assets.images[imgIndex];
		set = animIndex;
		posX = x;
		startX = x;
		kind = task;
		posY = y;
		startY = y;
		this.range = range;
		this.variant = variant;
		this.hitHeight = hitHeight;
		visible = false;
		loops = 0;
		speed = (byte) (speedSteps * 64 / 16);
		moved = false;
		facing = 1;
		lastFacing = 1;
		dirY = -2;
		pose = 0;
		active = true;
	}

	// -----------------------------------------------------------------------
	// Static methods
	// -----------------------------------------------------------------------

	public static final short lookupFrame(int animIndex, int frameIndex, int attrIndex)
	{
		// Indexes frameData as frameOffsets[animIndex] + 5 * frameIndex + attrIndex; with offset
		// 100, frame 3 and attribute 2, that is entry 117. Callers pass the sprite's set as
		// animIndex and read attribute 2 as width and attribute 3 as height.
		return frameData[frameOffsets[animIndex] + 5 * frameIndex + attrIndex];
	}

	/**
	 * Switches to an animation and loads its current frame id and size. frame is kept unless reset
	 * is true, but is wrapped to 0 if it lies past the new animation's end. In set 0, animations
	 * below 14 also take frameAlt from the animation 17 places higher. Any exception is printed
	 * and may leave the sprite partly updated.
	 */
	public static final void setAnimation(Sprite sprite, byte animation, boolean reset, byte loops)
	{
		try {
			sprite.animation = animation;
			sprite.loops = loops;
			if (reset)
				sprite.frame = 0;
			if (sprite.frame >= animations[sprite.set][sprite.animation].length)
				sprite.frame = 0;
			sprite.frameId = animations[sprite.set][sprite.animation][sprite.frame];

			if (sprite.animation < 14 && sprite.set == 0)
				sprite.frameAlt = animations[sprite.set][sprite.animation + 17][sprite.frame];

			sprite.width = lookupFrame(sprite.set, sprite.frameId, 2);
			sprite.height = lookupFrame(sprite.set, sprite.frameId, 3);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Loads the current frame's id and size, then moves on to the next frame. A loops value of -1
	 * repeats forever and reports the end on each wrap. A positive count is reduced on each wrap.
	 * A value of 0 parks playback on the last frame and returns true on every call. For example,
	 * loops 1 over four frames shows frames 0 to 3, wraps, drops loops to 0, and is parked on
	 * frame 3 with a true result.
	 */
	public static final boolean advanceFrame(Sprite sprite)
	{
		boolean end = false;
		sprite.frameId = animations[sprite.set][sprite.animation][sprite.frame];

		if (sprite.animation < 14 && sprite.set == 0)
			sprite.frameAlt = animations[sprite.set][sprite.animation + 17][sprite.frame];

		sprite.width = lookupFrame(sprite.set, sprite.frameId, 2);
		sprite.height = lookupFrame(sprite.set, sprite.frameId, 3);

		if (sprite.loops != 0 && animations[sprite.set][sprite.animation].length > 0)
		{
			sprite.frame++;
			if (sprite.frame >= animations[sprite.set][sprite.animation].length)
			{
				sprite.frame = 0;
				if (sprite.loops > 0)
					sprite.loops--;
				if (sprite.loops == -1)
					end = true;
			}
		}
		if (sprite.loops == 0)
		{
			end = true;
			sprite.frame = (byte) (animations[sprite.set][sprite.animation].length - 1);
		}

		sprite.finished = end;
		return end;
	}

	// -----------------------------------------------------------------------
	// Instance helpers
	// -----------------------------------------------------------------------

	public final void moveTo(int x, int y)
	{
		// Each axis is updated only when its target is in range: x from 0 to pixelWidth - 1, y
		// from 1 to pixelHeight - 1. A y at or past pixelHeight is clamped to pixelHeight - 20,
		// while a y of 0 or less is ignored. prevX and prevY change only when their axis moves.
		if (x >= 0 && x < GameMap.pixelWidth)
		{
			prevX = posX;
			posX = x;
		}
		if (y > 0 && y < GameMap.pixelHeight)
		{
			prevY = posY;
			posY = y;
		}
		else if (y >= GameMap.pixelHeight)
		{
			prevY = posY;
			posY = GameMap.pixelHeight - 20;
		}
	}

	/**
	 * Maps a tile type to category, for example 17 to 3, and 11 to 14 to 0; any type without a
	 * case leaves category unchanged.
	 */
	public static final void setCategory(int inputTileType)
	{
		switch (inputTileType)
		{
			case 20:
				category = 4;
				break;
			case 19:
				category = 6;
				break;
			case 18:
				category = 5;
				break;
			case 17:
				category = 3;
				break;
			case 16:
				category = 2;
				break;
			case 15:
				category = 1;
				break;
			case 41:
				category = 9;
				break;
			case 45:
				category = 11;
				break;
			case 42:
				category = 10;
				break;
			case 40:
				category = 8;
				break;
			case 11:
			case 12:
			case 13:
			case 14:
				category = 0;
				break;
			case 36:
			case 37:
			case 38:
			case 39:
				category = 7;
				break;
			case 43:
			case 44:
				category = 12;
				break;
		}
	}
}
