/*
 * Passes named string documents into the interpreter as globals, runs script source against them,
 * and reads the globals back as strings. defineAll must run before evaluateSource, because it
 * fills documentNames, which evaluateSource reads. The global document is always defined first as
 * a placeholder.
 */
import java.io.IOException;
import java.io.PushbackReader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// Manages the global scripting environment.
public class ScriptEnvironment {

	Vector documentNames;

	public ScriptEnvironment() {
		Eval.initializeSystem();
	}

	// Define document variables.
	void defineAll(Hashtable documents) {
		documentNames = new Vector();
		documentNames.add("document");
		Eval.runProgram("(define document \"<dummy />\")");
		Enumeration names = documents.keys();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			StringBuffer def = new StringBuffer();
			def.append("(define ");
			def.append(name);
			def.append(" \"");
			String value = (String) documents.get(name);
			// escape so the value stays inside the string literal
			def.append(value.replace("\\", "\\\\").replace("\"", "\\\""));
			def.append("\")");
			Eval.runProgram(def.toString());
			documentNames.add(name);
		}
	}

	// Read and evaluate script source.
	// returns:
	// Hashtable of document values
	Hashtable evaluateSource(String source) {
		PushbackReader in = new PushbackReader(new StringReader(source));
		Hashtable documents = new Hashtable();

		try {
			try {
				Object expr = null;
				// Reads and evaluates one top-level expression at a time until the reader returns
				// the end marker. An IOException stops reading, but the results are still
				// collected below.
				while ((expr = IO.read(in)) != IO.eofObject) {
					Eval.topLevelEval(expr);
				}
			} finally {
				in.close();
			}
		} catch (IOException exception) {
			exception.printStackTrace();
		}

		// Collect the calculated results:
		int nd = documentNames.size();
		for (int i = 0; i < nd; i++) {
			String name = (String) documentNames.get(i);
			// Evaluating a bare name gives that global's current value.
			Object val = Eval.runProgram(name);
			documents.put(name, val.toString());
		}
		return documents;

	}

}
