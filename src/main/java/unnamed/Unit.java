/*
 * Holds positions, indices, flags and scores for one entry, and rates it. computeScore adds
 * weighted 16.16 fixed-point terms, divides the sum by a cap and maps the fraction into the range
 * rangeTable gives for kind. computeThreat reads that score field, so it must run after
 * computeScore. statusFlags is a bit set read by hasStatus and written by setStatus, and copy
 * returns a duplicate that shares no arrays with the original.
 */
package unnamed;

public final class Unit {
    public int cut;
    public int spin;
    public int row;
    
    public int[] targetPos = new int[2];
    public int[] pos = new int[2];
    public int[] lastPos = new int[2];
    
    public int cueTravel;
    public int ballMask;
    
    public short targetIndex;
    
    public short ownIndex;
    
    public short nextBall = -1;
    
    public short nextPocket;
    
    public short pocket;
    
    public short cushion;
    
    public short tier;
    
    public int statusFlags = 0x0; // one bit per status
    
    public int score;
    
    public int kind;
    
    public int threatScore;
    
    public int health = 100;
    
    /**
     * cueTravel is divided by doubleCellSize and distances by cellSize, with each ratio capped at
     * 1.0 (65536).
     */
    public final static int doubleCellSize = TrackMath.OUTER_LENGTH * 2;
    
    public final static int cellSize = TrackMath.OUTER_LENGTH;
    
    /** Create a duplicate of our Unit. */
    public final Unit copy() {
        Unit ret;
        ret = new Unit();
        
        ret.cut = cut;
        
        ret.spin = spin;
        ret.row = row;
        
        ret.targetPos[0] = targetPos[0];
        ret.targetPos[1] = targetPos[1];
        
        ret.lastPos[0] = lastPos[0];
        ret.lastPos[1] = lastPos[1];
        
        ret.pos[0] = pos[0];
        ret.pos[1] = pos[1];
        
        ret.targetIndex = targetIndex;
        
        ret.ownIndex = ownIndex;
        
        ret.nextBall = nextBall;
        
        ret.nextPocket = nextPocket;
        
        ret.pocket = pocket;
        ret.cushion = cushion;
        
        ret.threatScore = threatScore;
        
        ret.kind = kind;
        
        ret.score = score;
        
        ret.cueTravel = cueTravel;
        
        ret.ballMask = ballMask;
        
        ret.statusFlags = statusFlags;
        
        ret.tier = tier;
        ret.health = health;
        
        return ret;
    }
    
    public final boolean isPlainHit() {
        // Kinds 5, 6 and 7 take the plain path in computeScore: no bonus, distance measured to
        // targetIndex, and a cap of 100 instead of 200.
        if (kind == 5 || kind == 6 || kind == 7) return true;
        
        return false;
    }
    
    /** Computes the score of this unit; the sums are 16.16 fixed point and the 
    result is scaled into the range given by rangeTable for its kind. */
    public final void computeScore(BattleState state) {
        score = 0;
        
        // Kind 0 scores 0 and skips the range mapping.
        if (kind == 0) {
            return;
        }
        
        score += FixedMath.mul(655360, cut); 
        
        score += FixedMath.mul(655360, FixedMath.abs(spin));
        
        if (ballMask != 0) {
            // At most two set bits count, at 15 points each.
            int wCount = FixedMath.bitCount(ballMask);
            
            wCount = FixedMath.min(wCount, 2);
            
            score += 983040 * wCount;
        }
        
        // Example: a cueTravel of one cellSize is half of doubleCellSize, a ratio of 0.5, adding
        // 10 of the 20 points.
        int x = FixedMath.min(65536, FixedMath.div(cueTravel, doubleCellSize));
        
        score += FixedMath.mul(x, 1310720);
        
        // add 40 for a status bonus
        if (hasStatus(0)) score += 2621440;
        
        if (!isPlainHit()) {
            x = Geometry.distance(state.positions[0], state.positions[ownIndex]);
            
            x = FixedMath.min(65536, FixedMath.div(x, cellSize));
            
            score += computeBonus(state);
        }
        
        else {
            x = Geometry.distance(state.positions[0], state.positions[targetIndex]);
            
            x = FixedMath.min(65536, FixedMath.div(x, cellSize));
        }
        
        score += FixedMath.mul(x, 3276800); // up to 50 points
        
        // Dividing by the cap turns the sum into a fraction: 100 points for plain kinds, 200
        // otherwise.
        int cap = (isPlainHit() ? 6553600 : 13107200);
        score = FixedMath.div(score, cap);
        
        // range down the score
        int rang = rangeTable[kind][1] - rangeTable[kind][0];
        // Bounds are moved to 16.16 by shifting their magnitude, which keeps the sign. The result
        // is lower + (upper − lower) × fraction; e.g. kind 5 (10 to 50) with fraction 0.5 gives
        // 30.
        rang = (rang < 0 ? -(-rang << 16) : rang << 16);
        
        score = FixedMath.mul(rang, score);
        
        int r0 = (rangeTable[kind][0] < 0 ? -(-rangeTable[kind][0] << 16) : rangeTable[kind][0] << 16);
        score += r0;
        // Converts back to an integer, truncating negative values toward zero rather than flooring
        // as a plain >> would.
        score = (score < 0 ? -(-score >> 16) : score >> 16);
    }
    
    // from 0 to 40
    public final int computeBonus(BattleState state) {
        // Kinds other than 1 to 4 leave bonus at 0.
        int bonus = 0;
        
        switch (kind) {
            case 1:
            case 2:
            {
                int diff = Geometry.distance(state.positions[targetIndex], TrackMath.MIDPOINTS[pocket]);
                int min = 0;
                int Len = 5505024; // 84 in fixed point
                
                // The ratio grows with distance: a target 42 from the midpoint gives 0.5, worth 20
                // points, and 84 or more gives the full 40.
                int x = FixedMath.clamp(diff, min, Len);
                
                bonus = FixedMath.div(x, Len);
            } 
            
            break;
            
            case 3:
            {
                int diff = Geometry.distance(state.positions[ownIndex], state.positions[targetIndex]);
                int min = 0;
                int Len = 786432; // 12 in fixed point
                
                int x = FixedMath.clamp(diff, min, Len);
                
                bonus = FixedMath.div(x, Len);
            } 
            
            break;
            
            case 4:
            {
                int dist = TrackMath.edgeCoordinate(state.positions[targetIndex], cushion);
                
                int min = 0;
                int Len = 1572864; // 24 in fixed point
                
                int x = FixedMath.clamp(dist, min, Len);
                bonus = FixedMath.div(x, Len);
            } 
            
            break;
        }
        
        return FixedMath.mul(bonus, 2621440); // *40
    }
    
    /** Computes how threatening this unit is, weighted down by its score. */
    public final void computeThreat(BattleState state, int curTier, int targIndex) {
        threatScore = 0;
        
        if (nextBall != -1) {
            // Proximity term: 48 minus the distance from lastPos to nextBall, floored at 0,
            // divided by 48. A distance of 12 gives 0.75, i.e. 30 points.
            int d = FixedMath.max(0, 3145728 - (Geometry.distance(lastPos, state.positions[nextBall])));
            
            d = FixedMath.div(d, 3145728);
            
            // add from 0 to 40 points for distance
            threatScore += FixedMath.mul(2621440, d);
            
            int diff = Geometry.distance(state.positions[nextBall], TrackMath.MIDPOINTS[nextPocket]);
            int max = 5505024; // 84 in fixed point
            
            // This ratio is not clamped: distance 0 gives the full 20, and a distance above 84
            // makes it negative.
            diff = FixedMath.div(max - diff, max);
            
            // add from 0 to 20 points for rotational alignment
            threatScore += FixedMath.mul(1310720, diff);
        }
        
        // A targIndex of -1 skips the 20-point match bonus.
        if (targIndex != -1) {
            if (targetIndex == targIndex) {
                threatScore += 1310720;
            }
        }
        
        if (kind == 5 || kind == 6) {
            // lower health gives a higher threat
            health = FixedMath.max(0, health);
            
            // The line above writes back to health, so a negative health becomes 0 on the Unit
            // itself. Health above 100 makes this term negative.
            int x = 100 - health;
            
            threatScore += (x < 0 ? -(-x << 16) : x << 16);
        }
        
        else {
            // Gives 40 points in place of, not on top of, the 10 of the else branch.
            if (GameLogic.shotType == 2 && targetIndex == 9) {
                threatScore += 2621440;
            }
            
            // any other entry gets 10 points
            else {
                threatScore += 655360;
            }
            
            // 10 points for each of its balls that the player at the table may play
            int shared;
            // Each bit set in all three masks adds 10 points.
            if ((shared = state.legalBallsOf(state.activePlayer) & WeaponRules.legalBallMask() & ballMask) != 0) {
                threatScore += 655360 * FixedMath.bitCount(shared);
            }
        }
        
        // The weight is (100 − score)/100. A score of 30 keeps 70% of the threat, 100 removes it,
        // and above 100 turns it negative; e.g. threat 50 with score 30 gives 35.
        int tRang = (score < 0 ? -(-score << 16) : score << 16);
        
        tRang = 6553600 - tRang;
        tRang = FixedMath.div(tRang, 6553600);
        
        threatScore = FixedMath.mul(threatScore, tRang);
        threatScore = (threatScore < 0 ? -(-threatScore >> 16) : threatScore >> 16);
    }
    
    public final boolean hasStatus(int curFlag) { 
        // curFlag is a shift count, which Java takes modulo 32, so only 0 to 31 name distinct
        // bits.
        if ((statusFlags & (1 << curFlag)) != 0) return true;
        
        return false;
    }
    
    public final void setStatus(int flag) { statusFlags |= (1 << flag); }
    
    // lower and upper score bound for each unit kind
    public static final int[][] rangeTable = { 
        {0, 0},
        {10, 70},
        {20, 80},
        {30, 80},
        {40, 80},
        {10, 50},
        {30, 70},
        {50, 90}
    };
}
