package com.telnolin.android.internal.utils.updating;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Reads a main file of plain {@code key=value} lines (blank lines and lines starting with # are
 * skipped); subclasses turn the values into their result.
 *
 * @param <Result>
 *            the type the main file is turned into.
 */
public abstract class MainFileParser<Result> {

	public final Map<String, String> values = new HashMap<String, String>();

	public MainFileParser(final String mainFileContent) throws MainFileParserException {
		Objects.requireNonNull(mainFileContent, "mainFileContent cannot be null");

		for (final String rawLine : mainFileContent.split("\n")) {
			final String line = rawLine.trim();

			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}

			final int separator = line.indexOf('=');

			if (separator <= 0) {
				throw new MainFileParserException("Malformed main file line: " + line);
			}

			values.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
		}
	}

	public abstract Result getResult() throws MainFileParserException;

	public final String getString(final String key) throws MainFileParserException {
		final String value = values.get(key);

		if (value == null || value.isEmpty()) {
			throw new MainFileParserException("Main file lacks " + key);
		}

		return value;
	}

	public final long getLong(final String key) throws MainFileParserException {
		try {
			return Long.parseLong(getString(key));
		} catch (final NumberFormatException e) {
			throw new MainFileParserException("Main file value of " + key + " is not a number");
		}
	}
}
