/**
 * UnitState - instance corresponding to a unit's active data
 */
public class UnitState {
	
	int kind;
	int side;
	int slot;
	int layer;
	int state;
	int mechIndex;
	int pilotIndex;
	int targetId;
	int rank;
	int level;
	int partIndex;
	int cooldown;
	int turn;
	int tick;
	float energy;
	float jumpFuel;
	float shield;
	float heat;
	
	float speed = 0f;
	boolean visible;
	String label;
	
	/**
	 * Constructor
	 */
	public UnitState () {
		// -1 marks no target, no mech and no part.
		targetId = -1;
		mechIndex = -1;
		partIndex = -1;
		level = 0;
		cooldown = 0;
		turn = 0;
		tick = 0;
		visible = false;
		shield = 0f;
		jumpFuel = 0f;
		heat = 0f;
	}
	
	/**
	 * Mech on fire; returns true when the unit's energy runs out
	 */
	boolean decay (float amount) {
		// Damage goes to the larger of jumpFuel and shield (jumpFuel on a tie), then to heat, and
		// to energy only when all three are zero. A pool that drops below 5 snaps to 0, and any
		// excess damage is lost.
		if (jumpFuel != 0f || shield != 0f) {
			if (jumpFuel >= shield) {
				jumpFuel = jumpFuel - amount;
				if (jumpFuel < 5f) {
					jumpFuel = 0f;
				}
			} else {
				shield = shield - amount;
				if (shield < 5f) {
					shield = 0f;
				}
			}
		}
		else if (heat == 0f) {
			energy = energy - amount;
			// Exactly 0 energy survives. Only going below zero sets state to -1 and returns true.
			if (energy < 0f) {
				energy = 0f;
				state = -1;
				return true;						
			}
		}
		else {
			heat = heat - amount;
			if (heat < 5f) {
				heat = 0f;
			}			
		}
		return false;
	}
	
}
