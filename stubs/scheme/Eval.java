// A small stand-in for the Scheme interpreter the program was built against, which no package
// registry serves; written for this project, it covers only what scenario scripts use.
// The evaluator: define, set!, if, let, lambda, begin and quote; the procedures string-append,
// number->string, string->number, + - * /, = < > <= >= and equal?. Only #f is false. Integers are
// Longs, decimals Doubles, strings Java Strings. The global environment lasts until the next
// initializeSystem.
import java.io.IOException;
import java.io.PushbackReader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

public class Eval {

	static final Symbol DEFINE = Symbol.intern("define");
	static final Symbol SET = Symbol.intern("set!");
	static final Symbol IF = Symbol.intern("if");
	static final Symbol LET = Symbol.intern("let");
	static final Symbol LAMBDA = Symbol.intern("lambda");
	static final Symbol BEGIN = Symbol.intern("begin");
	static final Symbol QUOTE = Symbol.intern("quote");

	static final String[] PRIMITIVES = { "string-append", "number->string", "string->number", "+",
			"-", "*", "/", "=", "<", ">", "<=", ">=", "equal?" };

	static Env global;

	// Variables of one scope, looked up through the enclosing scopes.
	static class Env {
		Hashtable vars = new Hashtable();
		Env parent;

		Env(Env parent) {
			this.parent = parent;
		}

		Env find(Symbol name) {
			for (Env env = this; env != null; env = env.parent) {
				if (env.vars.containsKey(name)) {
					return env;
				}
			}
			throw new RuntimeException("Scheme: unbound variable " + name);
		}
	}

	static class Closure {
		Object params;
		Object body;
		Env env;

		Closure(Object params, Object body, Env env) {
			this.params = params;
			this.body = body;
			this.env = env;
		}
	}

	static class Primitive {
		String name;

		Primitive(String name) {
			this.name = name;
		}
	}

	// Makes a new global environment holding the primitives.
	static void initializeSystem() {
		global = new Env(null);
		for (int i = 0; i < PRIMITIVES.length; i++) {
			global.vars.put(Symbol.intern(PRIMITIVES[i]), new Primitive(PRIMITIVES[i]));
		}
	}

	// Reads and evaluates every expression of the source; returns the last value.
	static Object runProgram(String source) {
		PushbackReader in = new PushbackReader(new StringReader(source));
		Object result = null;
		try {
			Object expr;
			while ((expr = IO.read(in)) != IO.eofObject) {
				result = topLevelEval(expr);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	static Object topLevelEval(Object expr) {
		return eval(expr, global);
	}

	static Object eval(Object x, Env env) {
		if (x instanceof Symbol) {
			return env.find((Symbol) x).vars.get(x);
		}
		if (!(x instanceof Pair) || x == Pair.EMPTY) {
			return x;
		}
		Pair form = (Pair) x;
		Object op = form.car;
		if (op == QUOTE) {
			return arg(form, 1);
		}
		if (op == IF) {
			if (eval(arg(form, 1), env) != Boolean.FALSE) {
				return eval(arg(form, 2), env);
			}
			Pair rest = (Pair) ((Pair) ((Pair) form.cdr).cdr).cdr;
			return rest == Pair.EMPTY ? Boolean.FALSE : eval(rest.car, env);
		}
		if (op == DEFINE) {
			Object target = arg(form, 1);
			if (target instanceof Pair && target != Pair.EMPTY) {
				// (define (name params...) body...)
				Pair head = (Pair) target;
				env.vars.put(symbol(head.car, form), new Closure(head.cdr, ((Pair) form.cdr).cdr, env));
				return head.car;
			}
			env.vars.put(symbol(target, form), eval(arg(form, 2), env));
			return target;
		}
		if (op == SET) {
			Symbol name = symbol(arg(form, 1), form);
			Object value = eval(arg(form, 2), env);
			env.find(name).vars.put(name, value);
			return value;
		}
		if (op == LAMBDA) {
			return new Closure(arg(form, 1), ((Pair) form.cdr).cdr, env);
		}
		if (op == BEGIN) {
			return evalBody(form.cdr, env);
		}
		if (op == LET) {
			Env scope = new Env(env);
			for (Object b = arg(form, 1); b != Pair.EMPTY; b = ((Pair) b).cdr) {
				Pair binding = (Pair) ((Pair) b).car;
				scope.vars.put(symbol(binding.car, form), eval(arg(binding, 1), env));
			}
			return evalBody(((Pair) form.cdr).cdr, scope);
		}
		Object f = eval(op, env);
		Vector args = new Vector();
		for (Object a = form.cdr; a != Pair.EMPTY; a = ((Pair) a).cdr) {
			args.add(eval(((Pair) a).car, env));
		}
		return apply(f, args, form);
	}

	static Object evalBody(Object body, Env env) {
		Object result = Boolean.FALSE;
		for (; body != Pair.EMPTY; body = ((Pair) body).cdr) {
			result = eval(((Pair) body).car, env);
		}
		return result;
	}

	static Object apply(Object f, Vector args, Pair form) {
		if (f instanceof Closure) {
			Closure c = (Closure) f;
			Env scope = new Env(c.env);
			Object p = c.params;
			for (int i = 0; i < args.size(); i++, p = ((Pair) p).cdr) {
				if (p == Pair.EMPTY) {
					throw new RuntimeException("Scheme: too many arguments in " + form);
				}
				scope.vars.put(symbol(((Pair) p).car, form), args.get(i));
			}
			if (p != Pair.EMPTY) {
				throw new RuntimeException("Scheme: too few arguments in " + form);
			}
			return evalBody(c.body, scope);
		}
		if (!(f instanceof Primitive)) {
			throw new RuntimeException("Scheme: not a procedure: " + form.car);
		}
		String name = ((Primitive) f).name;
		if (name.equals("string-append")) {
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < args.size(); i++) {
				if (!(args.get(i) instanceof String)) {
					throw new RuntimeException("Scheme: not a string: " + args.get(i) + " in " + form);
				}
				buf.append(args.get(i));
			}
			return buf.toString();
		}
		if (name.equals("number->string")) {
			return number(args, 0, form).toString();
		}
		if (name.equals("string->number")) {
			if (args.size() != 1 || !(args.get(0) instanceof String)) {
				throw new RuntimeException("Scheme: string->number takes one string in " + form);
			}
			Object n = IO.parseNumber((String) args.get(0));
			return n == null ? Boolean.FALSE : n;
		}
		if (name.equals("equal?")) {
			if (args.size() != 2) {
				throw new RuntimeException("Scheme: equal? takes two arguments in " + form);
			}
			return Boolean.valueOf(isEqual(args.get(0), args.get(1)));
		}
		if (name.length() <= 2 && "=<>".indexOf(name.charAt(0)) >= 0) {
			for (int i = 0; i + 1 < args.size(); i++) {
				int cmp = compare(number(args, i, form), number(args, i + 1, form));
				boolean ok = name.equals("=") ? cmp == 0 : name.equals("<") ? cmp < 0
						: name.equals(">") ? cmp > 0 : name.equals("<=") ? cmp <= 0 : cmp >= 0;
				if (!ok) {
					return Boolean.FALSE;
				}
			}
			return Boolean.TRUE;
		}
		// + - * /
		char op = name.charAt(0);
		if (args.size() == 0) {
			if (op == '+' || op == '*') {
				return Long.valueOf(op == '+' ? 0 : 1);
			}
			throw new RuntimeException("Scheme: " + name + " needs an argument in " + form);
		}
		Number acc = number(args, 0, form);
		if (args.size() == 1 && (op == '-' || op == '/')) {
			return arithmetic(op, Long.valueOf(op == '-' ? 0 : 1), acc);
		}
		for (int i = 1; i < args.size(); i++) {
			acc = arithmetic(op, acc, number(args, i, form));
		}
		return acc;
	}

	// Two Longs stay exact, except a division that leaves a remainder; otherwise Doubles.
	static Number arithmetic(char op, Number a, Number b) {
		if (a instanceof Long && b instanceof Long) {
			long x = a.longValue();
			long y = b.longValue();
			switch (op) {
			case '+':
				return Long.valueOf(x + y);
			case '-':
				return Long.valueOf(x - y);
			case '*':
				return Long.valueOf(x * y);
			default:
				if (y != 0 && x % y == 0) {
					return Long.valueOf(x / y);
				}
			}
		}
		double x = a.doubleValue();
		double y = b.doubleValue();
		switch (op) {
		case '+':
			return Double.valueOf(x + y);
		case '-':
			return Double.valueOf(x - y);
		case '*':
			return Double.valueOf(x * y);
		default:
			if (y == 0) {
				throw new RuntimeException("Scheme: division by zero");
			}
			return Double.valueOf(x / y);
		}
	}

	static int compare(Number a, Number b) {
		if (a instanceof Long && b instanceof Long) {
			return Long.compare(a.longValue(), b.longValue());
		}
		return Double.compare(a.doubleValue(), b.doubleValue());
	}

	static boolean isEqual(Object a, Object b) {
		if (a instanceof Pair && b instanceof Pair && a != Pair.EMPTY && b != Pair.EMPTY) {
			return isEqual(((Pair) a).car, ((Pair) b).car) && isEqual(((Pair) a).cdr, ((Pair) b).cdr);
		}
		return a == null ? b == null : a.equals(b);
	}

	static Number number(Vector args, int i, Pair form) {
		if (i >= args.size() || !(args.get(i) instanceof Number)) {
			throw new RuntimeException("Scheme: not a number: " + (i < args.size() ? args.get(i) : "(missing)")
					+ " in " + form);
		}
		return (Number) args.get(i);
	}

	static Symbol symbol(Object x, Pair form) {
		if (!(x instanceof Symbol)) {
			throw new RuntimeException("Scheme: bad syntax, not a symbol: " + x + " in " + form);
		}
		return (Symbol) x;
	}

	// The n-th part of a special form, or a bad syntax error.
	static Object arg(Pair form, int n) {
		Object p = form;
		for (int i = 0; i < n; i++) {
			p = ((Pair) p).cdr;
			if (p == Pair.EMPTY) {
				throw new RuntimeException("Scheme: bad syntax " + form);
			}
		}
		return ((Pair) p).car;
	}
}
