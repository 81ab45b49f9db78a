/*
 * Parses a formula once, by recursive descent over its text, into a tree of Node lambdas that can
 * then be evaluated many times with different variable values. Each precedence level calls the
 * next tighter one: comparison, then + and -, then * and /, then signs and ^, then numbers, names,
 * calls and parentheses. The cursor pos and the variables set change only while the constructor
 * parses.
 */
package bratenia.utils.expression;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToDoubleFunction;

/**
 * An arithmetic formula of named variables: numbers, + - * / ^ (power), comparisons (&lt; &gt; &lt;= &gt;= == !=,
 * giving 1 or 0), parentheses and functions: the built-in if(condition, then, else) and pow(x, y), and those
 * added with {@link #define}. Functions are looked up when the formula is evaluated.
 */
public final class Expression
{
    private interface Node
    {
        double eval(Map<String, Double> values) throws ExpressionException;
    }

    /**
     * Shared by every formula, and define replaces an entry by name, so redefining if or pow
     * changes it everywhere; the concurrent map lets define run while other threads evaluate.
     */
    private static final Map<String, ToDoubleFunction<double[]>> FUNCTIONS = new ConcurrentHashMap<>();

    static
    {
        define("if", a -> a[0] != 0 ? a[1] : a[2]);
        define("pow", a -> Math.pow(a[0], a[1]));
    }

    private final String text;
    private final Node root;
    /**
     * Filled during parsing with names read as plain identifiers, not calls; the tree set keeps
     * them sorted and without repeats.
     */
    private final TreeSet<String> variables = new TreeSet<>();
    private int pos;

    private Expression(String text)
    {
        this.text = text;
        // text must be set before this call because every parse method reads it; any text left
        // after the top level, such as the second '<' of a<b<c, then fails.
        this.root = comparison();
        skipSpaces();
        if (pos < text.length())
            throw error("unexpected '" + text.charAt(pos) + "'");
    }

    /** @throws IllegalArgumentException when the text is not a well-formed formula */
    public static Expression parse(String text)
    {
        Preconditions.checkNotNull(text);
        return new Expression(text);
    }

    public static Expression constant(double value)
    {
        // Double.toString may give scientific text such as 1.0E-5, which the exponent branch of
        // primary reads; a negative value parses as unary minus.
        return parse(Double.toString(value));
    }

    /** Makes a function available to every formula under the given name. */
    public static void define(String name, ToDoubleFunction<double[]> function)
    {
        FUNCTIONS.put(name, function);
    }

    /** The names of the variables used, sorted. */
    public String[] getVariables()
    {
        return variables.toArray(new String[0]);
    }

    public double evaluate(Map<String, Double> values) throws ExpressionException
    {
        return root.eval(values);
    }

    /** @param namesAndValues each variable's name followed by its value */
    public double evaluate(Object... namesAndValues) throws ExpressionException
    {
        Map<String, Double> values = new HashMap<>();
        // Stops before a trailing name that has no value; a repeated name keeps its last value,
        // and a non-String name or non-Number value throws ClassCastException.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2)
            values.put((String) namesAndValues[i], ((Number) namesAndValues[i + 1]).doubleValue());
        return evaluate(values);
    }

    private Node comparison()
    {
        Node left = additive();
        skipSpaces();
        // Two-character operators are tried first, so <= is not read as < and then =; only one
        // comparison is taken per level, so comparisons do not chain.
        for (String op : new String[] { "<=", ">=", "==", "!=", "<", ">" })
            if (text.startsWith(op, pos))
            {
                pos += op.length();
                Node l = left, r = additive();
                return v -> {
                    double a = l.eval(v), b = r.eval(v);
                    boolean result = op.equals("<=") ? a <= b : op.equals(">=") ? a >= b : op.equals("==") ? a == b
                        : op.equals("!=") ? a != b : op.equals("<") ? a < b : a > b;
                    // == and != compare doubles exactly, so 0.1+0.2==0.3 gives 0.
                    return result ? 1 : 0;
                };
            }
        return left;
    }

    private Node additive()
    {
        Node left = term();
        while (peek('+') || peek('-'))
        {
            char op = text.charAt(pos++);
            // Copies into effectively final locals so that the lambda keeps this step's operands
            // while left is reassigned; the loop makes 1 - 2 - 3 into (1 - 2) - 3 = -4.
            Node l = left, r = term();
            left = op == '+' ? v -> l.eval(v) + r.eval(v) : v -> l.eval(v) - r.eval(v);
        }
        return left;
    }

    private Node term()
    {
        Node left = unary();
        while (peek('*') || peek('/'))
        {
            char op = text.charAt(pos++);
            Node l = left, r = unary();
            left = op == '*' ? v -> l.eval(v) * r.eval(v) : v -> l.eval(v) / r.eval(v);
        }
        return left;
    }

    private Node unary()
    {
        if (peek('-'))
        {
            pos++;
            // Recursing here lets the sign cover a whole power: -2^2 is -(2^2) = -4.
            Node operand = unary();
            return v -> -operand.eval(v);
        }
        if (peek('+'))
        {
            pos++;
            return unary();
        }
        Node base = primary();
        if (peek('^'))
        {
            pos++;
            // Parsing the exponent with unary makes ^ right-associative and allows a signed
            // exponent: 2^3^2 = 2^9 = 512 and 2^-1 = 0.5.
            Node exponent = unary();
            return v -> Math.pow(base.eval(v), exponent.eval(v));
        }
        return base;
    }

    private Node primary()
    {
        skipSpaces();
        if (peek('('))
        {
            pos++;
            Node inner = comparison();
            expect(')');
            return inner;
        }
        int start = pos;
        if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
        {
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
                pos++;
            if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E'))
            {
                pos++;
                if (pos < text.length() && (text.charAt(pos) == '-' || text.charAt(pos) == '+'))
                    pos++;
                while (pos < text.length() && Character.isDigit(text.charAt(pos)))
                    pos++;
            }
            double value;
            try
            {
                // Text such as 1.2.3, a lone dot or 1e without digits passes the scan above but
                // fails here.
                value = Double.parseDouble(text.substring(start, pos));
            }
            catch (NumberFormatException e)
            {
                throw error("bad number");
            }
            return v -> value;
        }
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'))
            pos++;
        if (start == pos)
            throw error(pos < text.length() ? "unexpected '" + text.charAt(pos) + "'" : "unexpected end");
        String name = text.substring(start, pos);
        if (!peek('('))
        {
            // Recorded at parse time; its value is looked up only when evaluated, and a missing
            // one raises ExpressionException.
            variables.add(name);
            return v -> {
                Double value = v.get(name);
                if (value == null)
                    throw new ExpressionException("no value for variable '" + name + "' in " + text);
                return value;
            };
        }
        pos++;
        List<Node> args = new ArrayList<>();
        if (!peek(')'))
        {
            args.add(comparison());
            while (peek(','))
            {
                pos++;
                args.add(comparison());
            }
        }
        expect(')');
        return v -> {
            // Looked up at evaluation, so a function defined after parsing is still found.
            ToDoubleFunction<double[]> f = FUNCTIONS.get(name);
            if (f == null)
                throw new ExpressionException("unknown function '" + name + "' in " + text);
            double[] a = new double[args.size()];
            // Every argument is evaluated before the call, so if computes both branches, and a
            // missing variable in the unused branch still fails.
            for (int i = 0; i < a.length; i++)
                a[i] = args.get(i).eval(v);
            // A function that reads past the arguments given, such as if called with two, throws
            // out of bounds, which becomes ExpressionException here; extra arguments are passed
            // on, and the built-ins ignore them.
            try
            {
                return f.applyAsDouble(a);
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                throw new ExpressionException("too few arguments for '" + name + "' in " + text);
            }
        };
    }

    private boolean peek(char c)
    {
        skipSpaces();
        return pos < text.length() && text.charAt(pos) == c;
    }

    private void expect(char c)
    {
        if (!peek(c))
            throw error("'" + c + "' expected");
        pos++;
    }

    private void skipSpaces()
    {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
    }

    private IllegalArgumentException error(String what)
    {
        return new IllegalArgumentException(what + " at " + pos + " in formula: " + text);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality uses the exact text, so a+b and a + b are different formulas even though they
        // evaluate alike.
        return obj instanceof Expression && ((Expression) obj).text.equals(text);
    }

    @Override
    public int hashCode()
    {
        return text.hashCode();
    }

    /** @return the formula's text */
    public String text()
    {
        return text;
    }

    @Override
    public String toString()
    {
        return text;
    }
}
