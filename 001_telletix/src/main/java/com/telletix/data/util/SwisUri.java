/*
 * Converts between entity instance Uri text and its parts. Parse splits the text on unquoted
 * slashes into the system identifier, the entity type, a key filter and a chain of navigation
 * steps, each step with its own filter. toString writes the same structure back and quotes the
 * values that need it.
 */
package com.telletix.data.util;

import com.telletix.data.ArgumentException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Entity instance Uri: {@code swis://<system identifier>/<EntityType>/<Key>=<value>[,<Key>=<value>]}
 * followed, for hosted entities, by {@code /<NavigationProperty>/<Key>=<value>} per level.
 * A value that contains one of {@code ,/="} is written in double quotes, a quote doubled.
 */
public class SwisUri {

	private static final String Scheme = "swis:";

	private final String systemIdentifier;
	private final String entityType;
	private final SwisUriFilter filter;
	private final SwisUriNavigation navigation;

	public SwisUri(String systemIdentifier, String entityType, SwisUriFilter filter, SwisUriNavigation navigation) {
		this.systemIdentifier = systemIdentifier;
		this.entityType = entityType;
		this.filter = filter;
		this.navigation = navigation;
	}

	/**
	 * Parses a Uri; {@code swis:/host/...} (a merged double slash) is accepted too.
	 */
	public static SwisUri Parse(String uri) {
		if (uri == null || !uri.regionMatches(true, 0, Scheme, 0, Scheme.length()))
			throw new ArgumentException(String.format("Invalid Uri '%s'.", uri));
		String rest = uri.substring(Scheme.length());
		while (rest.startsWith("/"))
			rest = rest.substring(1);

		List<String> parts = splitOutsideQuotes(rest, '/');
		if (parts.size() < 3 || parts.size() % 2 == 0)
			throw new ArgumentException(String.format("Invalid Uri '%s'.", uri));

		SwisUriNavigation first = null;
		SwisUriNavigation last = null;
		// Links each step onto the previous one and keeps the first step as the head of the chain.
		for (int i = 3; i < parts.size(); i += 2) {
			SwisUriNavigation nav = new SwisUriNavigation(parts.get(i), parseFilter(parts.get(i + 1), uri));
			if (last == null)
				first = nav;
			else
				last.setNavigation(nav);
			last = nav;
		}
		return new SwisUri(parts.get(0), parts.get(1), parseFilter(parts.get(2), uri), first);
	}

	private static SwisUriFilter parseFilter(String text, String uri) {
		SwisUriFilter filter = new SwisUriFilter();
		for (String pair : splitOutsideQuotes(text, ',')) {
			int eq = pair.indexOf('=');
			// Every pair needs a non-empty key before its first '='. An empty filter text yields
			// one empty pair, so it fails here too.
			if (eq <= 0)
				throw new ArgumentException(String.format("Invalid key '%s' in Uri '%s'.", pair, uri));
			String value = pair.substring(eq + 1);
			// Only a value wrapped in quotes is unquoted, and its doubled quotes become single
			// ones, so "x,""y" becomes x,"y.
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
				value = value.substring(1, value.length() - 1).replace("\"\"", "\"");
			filter.put(pair.substring(0, eq), value);
		}
		return filter;
	}

	private static List<String> splitOutsideQuotes(String text, char separator) {
		List<String> parts = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		for (char c : text.toCharArray()) {
			// A doubled quote toggles the quoted state twice and so leaves it unchanged; quote
			// characters stay in the part for parseFilter to strip.
			if (c == '"')
				quoted = !quoted;
			if (c == separator && !quoted) {
				parts.add(current.toString());
				current.setLength(0);
			} else
				current.append(c);
		}
		parts.add(current.toString());
		return parts;
	}

	public String getSystemIdentifier() {
		return systemIdentifier;
	}

	public String getEntityType() {
		return entityType;
	}

	public SwisUriFilter getFilter() {
		return filter;
	}

	public SwisUriNavigation getNavigation() {
		return navigation;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("swis://").append(systemIdentifier).append('/').append(entityType);
		appendFilter(sb, filter);
		for (SwisUriNavigation nav = navigation; nav != null; nav = nav.getNavigation()) {
			sb.append('/').append(nav.getNavigationProperty());
			appendFilter(sb, nav.getFilter());
		}
		return sb.toString();
	}

	private static void appendFilter(StringBuilder sb, SwisUriFilter filter) {
		sb.append('/');
		boolean first = true;
		for (Map.Entry<String, String> entry : filter.entrySet()) {
			if (!first)
				sb.append(',');
			first = false;
			// A null value is written as empty. A value containing a comma, slash, equals sign or
			// quote is wrapped in quotes with its inner quotes doubled, which is what parseFilter
			// undoes.
			String value = entry.getValue() == null ? "" : entry.getValue();
			if (value.matches(".*[,/=\"].*"))
				value = '"' + value.replace("\"", "\"\"") + '"';
			sb.append(entry.getKey()).append('=').append(value);
		}
	}
}
