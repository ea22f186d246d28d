/*
 * Stand-in for the app's backend server (not the real one): builds the <root> XML documents that
 * the app's XMLParser subclasses read. No whitespace anywhere, empty element = no value,
 * list items are <resource> elements.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Map;

final class Xml {
	private final StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>");

	Xml open(String tag) {
		b.append('<').append(tag).append('>');
		return this;
	}

	Xml close(String tag) {
		b.append("</").append(tag).append('>');
		return this;
	}

	Xml leaf(String tag, Object value) {
		open(tag);
		String s = value == null ? "" : value.toString();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') b.append("&amp;");
			else if (c == '<') b.append("&lt;");
			else if (c == '>') b.append("&gt;");
			else if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') b.append(c);
		}
		return close(tag);
	}

	Xml leaves(Map<String, String> fields) {
		for (Map.Entry<String, String> e : fields.entrySet()) leaf(e.getKey(), e.getValue());
		return this;
	}

	/** Items as <resource> elements, inside <container> or (container null) directly under <root>. */
	Xml list(String container, Iterable<? extends Map<String, String>> items) {
		if (container != null) open(container);
		for (Map<String, String> item : items) open("resource").leaves(item).close("resource");
		if (container != null) close(container);
		return this;
	}

	/** Action result: <result>OK|NG</result><result_code>0|n</result_code>. */
	Xml result(int code) {
		return leaf("result", code == 0 ? "OK" : "NG").leaf("result_code", code);
	}

	byte[] bytes() {
		return (b + "</root>").getBytes(StandardCharsets.UTF_8);
	}
}
