/**
 * UnitState - instance corresponding to a unit's active data
 */
public class UnitState {
	
	int side;
	int count;
	int x;
	int pilot;
	int mech;
	int leftWeapon;
	int pilotIndex;
	int rightWeapon;
	int y;
	int level;
	int backWeapon;
	int rightRounds;
	int leftRounds;
	int backRounds;
	float armor;
	float leftArmor;
	float rightArmor;
	float backArmor;
	
	float bestHitChance = 0f;
	boolean headquarter;
	String label;
	
	/**
	 * Constructor
	 */
	public UnitState () {
		// -1 marks no target, no mech and no part.
		rightWeapon = -1;
		leftWeapon = -1;
		backWeapon = -1;
		level = 0;
		rightRounds = 0;
		leftRounds = 0;
		backRounds = 0;
		headquarter = false;
		rightArmor = 0f;
		leftArmor = 0f;
		backArmor = 0f;
	}
	
	/**
	 * Mech on fire; returns true when the unit's armor runs out
	 */
	boolean decay (float amount) {
		// Damage goes to the larger of leftArmor and rightArmor (leftArmor on a tie), then to backArmor,
		// and to armor only when all three are zero. A pool that drops below 5 snaps to 0, and any
		// excess damage is lost.
		if (leftArmor != 0f || rightArmor != 0f) {
			if (leftArmor >= rightArmor) {
				leftArmor = leftArmor - amount;
				if (leftArmor < 5f) {
					leftArmor = 0f;
				}
			} else {
				rightArmor = rightArmor - amount;
				if (rightArmor < 5f) {
					rightArmor = 0f;
				}
			}
		}
		else if (backArmor == 0f) {
			armor = armor - amount;
			// Exactly 0 armor survives. Only going below zero sets mech to -1 and returns true.
			if (armor < 0f) {
				armor = 0f;
				mech = -1;
				return true;						
			}
		}
		else {
			backArmor = backArmor - amount;
			if (backArmor < 5f) {
				backArmor = 0f;
			}			
		}
		return false;
	}
	
}
