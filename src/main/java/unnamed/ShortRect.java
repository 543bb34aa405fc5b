package unnamed;

/**
 * ShortRect control
 */
public final class ShortRect {
	public short left;
	public short top;
	public short width;
	public short height;
	
	/**
	 * Create a new rectangle with the specified parameters.
	 * 
	 * @param l The left coordinate.
	 * @param t The top coordinate.
	 * @param w The width of the rectangle.
	 * @param h The height of the rectangle
	 */
	public ShortRect(int l, int t, int w, int h) {
		
		// The casts keep 16 bits, so values outside -32768..32767 wrap; 40000 becomes -25536.
		this.left = (short)l;
		this.top = (short)t;
		this.width = (short)w;
		this.height = (short)h;
	}
	
	/**
	 * Move this ShortRect object by the coordinates of q.
	 * 
	 * @param q The ShortRect object whose coordinates must be
	 *        added to this ShortRect. 
	 */
	public final void moveBy(ShortRect q) {
		
		// Only the position moves. The compound assignment casts back to short, so sums wrap the
		// same way.
		this.left += q.left;
		this.top += q.top;
	}
	
	/**
	 * Move this ShortRect object backwards with the values specified
	 * by the q argument.
	 * @param q The ShortRect object whose coordinates must be
	 * subtracted from this ShortRect.
	 */
	public final void moveBack(ShortRect q) {
		
		this.left -= q.left;
		this.top -= q.top;
	}
}
