// A small stand-in for the Scheme interpreter the program was built against, which no package
// registry serves; written for this project, it covers only what scenario scripts use.
// A list cell. EMPTY is the empty list ().
public class Pair {

	static final Pair EMPTY = new Pair(null, null);

	Object car;
	Object cdr;

	Pair(Object car, Object cdr) {
		this.car = car;
		this.cdr = cdr;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer("(");
		Object rest = this;
		while (rest instanceof Pair && rest != EMPTY) {
			Pair p = (Pair) rest;
			if (p != this) {
				buf.append(' ');
			}
			buf.append(p.car);
			rest = p.cdr;
		}
		if (rest != EMPTY) {
			buf.append(" . ");
			buf.append(rest);
		}
		buf.append(')');
		return buf.toString();
	}
}
