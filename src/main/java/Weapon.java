/**
* 武器。
*/
public class Weapon {

	String name = "";
	String type = "";
	float range = 0;
	float energy = 0;
	float ground = 0;
	float air = 0;
	float rest = 0;
	AnimatedImage detail = new AnimatedImage();
	/**
	 * Text fields start empty rather than null, numbers at zero, and index at -1.
	 */
	int index = -1;
	String notes = "";
}
