package com.evdanor;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * A very simple CSV writer.
 */
public final class CsvWriter implements Closeable, Flushable {
    private WriteStrategy strategy = new NoopStrategy();
    
    /**
     * The character used for escaping quotes.
     */
    private char escapeChar;

    private String lineEnd;

    private Writer out;
    private char quoteChar;
    private PrintWriter printer;
    private char separator;

    /**
     * Constructs CsvWriter using a comma for the separator, a double quote for
     * quoting and escaping, and a newline as line ending.
     *
     * @param writer
     *            the writer to an underlying CSV source.
     */
    public CsvWriter(Writer writer) {
    	// The ignored arguments only pick the next overload. Every path ends in the private
    	// constructor with a "\n" line ending.
    	this(writer, (byte) 0);
    }

    private CsvWriter(Writer writer, byte ignored) {
    	this(writer, '\0');
    }

    private CsvWriter(Writer writer, char ignored) {
    	this(writer, (short) 0);
    }

    private CsvWriter(Writer writer, short ignored) {
    	this(writer, "\n");
    }

    /**
     * Constructs CsvWriter with the default separator and quote chars and the
     * supplied line ending.
     *
     * @param out
     *            the writer to an underlying CSV source.
     * @param lineEnd
     *            the line feed terminator to use
     */
    private CsvWriter(Writer out, String lineEnd) {
        this.out = out;
        this.printer = new PrintWriter(out);
        this.separator = ',';
        this.quoteChar = '"';
        this.escapeChar = '"';
        this.lineEnd = lineEnd;
    }

    /**
     * Escapes an element
     * @param s the element to escape
     * @return the escaped element
     */
	private StringBuilder escape(final String s) {
        StringBuilder sb = new StringBuilder(128);
        for (int j = 0; j < s.length(); j++) {
            char c = s.charAt(j);
            // A zero escape char turns escaping off. With the defaults, quote and escape are both
            // '"', so each quote is doubled: a"b becomes a""b.
            if (escapeChar != '\0') {
                if (c == quoteChar || c == escapeChar) {
                    sb.append(escapeChar).append(c);
                } else {
                    sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }
        return sb;
    }

    /**
     * Writes the next line to the file.
     *
     * @param nextLine
     *            a string array with each comma-separated element as a separate
     *            entry.
     */
    public final void writeNext(final String[] nextLine) {
    	// A null row writes nothing, not even a line end.
    	if (nextLine == null) return;

        StringBuilder sb = new StringBuilder(128);
        for (int i = 0; i < nextLine.length; i++) {
            if (i != 0) {
                sb.append(separator);
            }

            String nextElement = nextLine[i];
            // The separator is already written, so a null element gives an empty unquoted field:
            // {"a", null} writes "a",.
            if (nextElement == null) continue;

            // This flag only decides escaping. Quoting never depends on it.
            Boolean stringContainsSpecialCharacters = nextElement.indexOf(quoteChar) != -1 || nextElement.indexOf(escapeChar) != -1
            		|| nextElement.indexOf(separator) != -1 || nextElement.contains("\n") || nextElement.contains("\r");

            // Every non-null element is quoted whether or not it has special characters, so an
            // empty string becomes "".
            if (quoteChar != '\0') {
                sb.append(quoteChar);
            }

            if (stringContainsSpecialCharacters) {
                sb.append(escape(nextElement));
            } else {
                sb.append(nextElement);
            }

            if (quoteChar != '\0') {
                sb.append(quoteChar);
            }
        }

        sb.append(lineEnd);
        // Nothing reaches the underlying writer until flush or close. PrintWriter reports write
        // failures through its error flag rather than by throwing IOException.
        printer.write(sb.toString());
    }

    /**
     * Flushes and closes the underlying writers.
     *
     * @throws IOException
     *             if closing the underlying writer fails
     */
	@Override
	public final void close() throws IOException {
        // Flushing first pushes any buffered text to out before the writers close.
        flush();
        printer.close();
        out.close();
    }

    /**
     * flush underlying stream to writer.
     */
    @Override
    public final void flush() {
    	printer.flush();
    }
}
