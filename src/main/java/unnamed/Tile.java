package unnamed;

/**
 * One cell of the map. Land types: 0 floor, 1 wall, 2 barrier (blocks all but the hero), 3 hurts
 * in the quadrants set in movePhase, 4 trap hurting on the last frame of its animation, 5 slow
 * ground, 6 locked.
 */
public final class Tile {
	public byte landType;
	/**
	 * This is read for land type 3, where it sets the quadrants that hurt.
	 */
	public byte movePhase;
	// The frame set shown in turn, and the frame of it shown now
	public int frameSet;
	public int frame;
}
