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
        startX = target.position.x;
        startY = target.position.y;
        deltaX = _dx;
        deltaY = _dy;
    }

    public final void update() {
        int _elapsed, _realProgress;
        _elapsed = (int) (System.currentTimeMillis() - startTime) - delay;
        if (_elapsed > duration) {
            if (soundId > 0) {
                Game.soundPlayer.playSound(soundId);
            }
            Game.removeAnimation(this);
            
            target.position.x = (short)(startX + deltaX);
            target.position.y = (short)(startY + deltaY);
        } else if (_elapsed > 0) {
        	
            _realProgress = MathUtil.progressRatio((int) (((long)_elapsed << 22) / duration));
            target.position.x = (short)(startX + (_realProgress * deltaX < 0 ? -(-(_realProgress * deltaX) >> 16) : (_realProgress * deltaX) >> 16));
            target.position.y = (short)(startY + (_realProgress * deltaY < 0 ? -(-(_realProgress * deltaY) >> 16) : (_realProgress * deltaY) >> 16));
           
        }
    }
}
