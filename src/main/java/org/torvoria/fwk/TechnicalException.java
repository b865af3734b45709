/*
 * Unchecked exception whose message can be built from a pattern: the varargs constructor fills
 * placeholders through format, and the other constructors pass message and cause straight to
 * RuntimeException.
 */
package org.torvoria.fwk;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unchecked exception for technical failures.
 */
public class TechnicalException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Placeholders: "{}" takes the next argument, "{n}" the argument at index n.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d*)\\}");

    public TechnicalException(Throwable cause) {
        super(cause);
    }

    public TechnicalException(String message) {
        super(message);
    }

    public TechnicalException(String message, Throwable cause) {
        super(message, cause);
    }

    public TechnicalException(String message, Object... args) {
        super(format(message, args));
    }

    private static String format(String message, Object... args) {
        if (message == null || args == null)
            return message;

        StringBuffer b = new StringBuffer(message.length() + 64);
        Matcher m = PLACEHOLDER.matcher(message);
        int next = 0;
        while (m.find()) {
            // A bare "{}" takes the running counter and a numbered one leaves it alone: "a {} b
            // {0} c {}" with ("x", "y") gives "a x b x c y".
            int i = m.group(1).isEmpty() ? next++ : Integer.parseInt(m.group(1));
            // An index past the last argument keeps the placeholder text; quoteReplacement keeps
            // "$" and "\" in values literal.
            String v = (i < args.length) ? String.valueOf(args[i]) : m.group();
            m.appendReplacement(b, Matcher.quoteReplacement(v));
        }
        return m.appendTail(b).toString();
    }
}
