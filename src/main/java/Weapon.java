/**
* 武器。
*/
public class Weapon {

	/**
	 * Every field starts empty, zero or constructed, so a new Weapon has no null members.
	 */
	String name = "";
	String type = "";
	float accuracy = 0;
	float agility = 0;
	float defence = 0;
	float luck = 0;
	float strength = 0;
	AnimatedImage detail = new AnimatedImage();
	int index = -1;
	String notes = "";
}
