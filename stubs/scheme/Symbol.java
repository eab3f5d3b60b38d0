// A small stand-in for the Scheme interpreter the program was built against, which no package
// registry serves; written for this project, it covers only what scenario scripts use.
// A symbol. Symbols are interned, so one name is always the same object.
import java.util.Hashtable;

public class Symbol {

	static Hashtable table = new Hashtable();

	String name;

	Symbol(String name) {
		this.name = name;
	}

	static Symbol intern(String name) {
		Symbol symbol = (Symbol) table.get(name);
		if (symbol == null) {
			symbol = new Symbol(name);
			table.put(name, symbol);
		}
		return symbol;
	}

	public String toString() {
		return name;
	}
}
