/*
 * Moves a sprite's bounds from where they were at construction by a fixed offset, using wall-clock
 * time. The motion waits for the delay, then eases along a fixed-point sine over the duration.
 * Each update sets the position. Once the duration has passed, update plays the optional sound,
 * removes the animation from Game and snaps the sprite to the exact end point.
 */
package unnamed;

public final class ShiftAnimation {
    public long startTime;
    public int duration;
    public int delay;
    public Sprite target;
    public int soundId;
    public int startX, startY;
    public int deltaX, deltaY;

    public ShiftAnimation(int _delay, int _duration, Sprite _sprite, int _soundId, int _dx, int _dy) {
        delay = _delay;
        duration = _duration;
        startTime = System.currentTimeMillis();
        target = _sprite;
        soundId = _soundId;
        startX = target.bounds.left;
        startY = target.bounds.top;
        deltaX = _dx;
        deltaY = _dy;
    }

    public final void update() {
        int _elapsed, _realProgress;
        // During the delay this value is negative, so update changes nothing.
        _elapsed = (int) (System.currentTimeMillis() - startTime) - delay;
        if (_elapsed > duration) {
            if (soundId > 0) {
                Game.soundPlayer.playSound(soundId);
            }
            Game.removeAnimation(this);
            
            target.bounds.left = (short)(startX + deltaX);
            target.bounds.top = (short)(startY + deltaY);
        } else if (_elapsed > 0) {
        	
            // Shifting elapsed left by 22 and dividing by duration maps the run onto 0..0x400000.
            // That is a quarter of the 0x1000000 full turn used by headingAngle, so the sine rises
            // from 0 to its peak and the motion slows near the end.
            _realProgress = FixedMath.sin((int) (((long)_elapsed << 22) / duration));
            // A negative product is negated before the 16-bit shift and then negated back, so it
            // truncates toward zero like a positive one. For example, -1 >> 16 would give -1, but
            // this form gives 0.
            target.bounds.left = (short)(startX + (_realProgress * deltaX < 0 ? -(-(_realProgress * deltaX) >> 16) : (_realProgress * deltaX) >> 16));
            target.bounds.top = (short)(startY + (_realProgress * deltaY < 0 ? -(-(_realProgress * deltaY) >> 16) : (_realProgress * deltaY) >> 16));
           
        }
    }
}
