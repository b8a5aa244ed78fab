/**
 * Holds a unit's combat and movement stats as bytes, plus a promotion flag, with package-level
 * getters and setters and no range checks. Units order by the product of hitpoint and power,
 * strongest first.
 */
class Unit implements Comparable {
    private byte power = 0; //unit power
    /**
     * With the no-arg constructor a unit starts at hitpoint 1 and power 0, so its strength product
     * is 0.
     */
    private byte hitpoint = 1;
    private byte experience = 1;
    private byte fast = 0; //movement power
    private byte river = 0; //river traversing power
    private byte defender = 0;
    private byte fortified = 0; //fortify power
    private byte militaristic = 0;
    private boolean promotionFlag = false;

    /**
     * Note that river comes before fast in the parameter order; promotionFlag is not a parameter
     * and stays false.
     */
    public Unit(byte power, byte hitpoint, byte experience, byte river, byte fast,
		byte defender, byte fortified, byte militaristic) {
        this.power = power;
        this.hitpoint = hitpoint;
        this.experience = experience;
        this.fast = fast;
	this.river = river;
	this.defender = defender;
        this.fortified = fortified;
	this.militaristic = militaristic;
    }

    public Unit() {}

    void setPower(byte power) {
        this.power = power;
    }

    void setHitpoint(byte hitpoint) {
        this.hitpoint = hitpoint;
    }

    void setExperience(byte experience) {
        this.experience = experience;
    }

    void setFast(byte fast) {
        this.fast = fast;
    }

    void setDefender(byte defender) {
        this.defender = defender;
    }

    void setPromotionFlag(boolean promotionFlag) {
        this.promotionFlag = promotionFlag;
    }

    void setMilitaristic(byte militaristic) {
        this.militaristic = militaristic;
    }

    void setFortified(byte fortified) {
        this.fortified = fortified;
    }

    void setRiver(byte river) {
        this.river = river;
    }

    byte getPower() {
        return this.power;
    }

    byte getHitpoint() {
        return this.hitpoint;
    }

    byte getExperience() {
        return this.experience;
    }

    byte getFast() {
        return this.fast;
    }

    byte getRiver() {
        return this.river;
    }

    byte getDefender() {
        return this.defender;
    }

    byte getFortified() {
        return this.fortified;
    }

    byte getMilitaristic() {
        return this.militaristic;
    }

    boolean getPromotionFlag() {
        return this.promotionFlag;
    }

    /**
     * Returns the other unit's hitpoint times power minus this unit's, so sorting puts the larger
     * product first. Example: this is 2×3=6 and the other is 4×1=4, giving 4−6=−2, so this unit
     * sorts earlier.
     */
    public int compareTo(Object u) {
        // The bytes widen to int before multiplying, so the result cannot overflow. A non-Unit
        // argument throws ClassCastException.
        return ((Unit) u).hitpoint * ((Unit) u).power - this.hitpoint * this.power;
    }
}
