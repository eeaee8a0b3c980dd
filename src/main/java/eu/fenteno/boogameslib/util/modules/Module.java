/*
 * A learnable sign set for one language, holding its locale, shortcut, display name and source
 * file, plus a mutable availability flag and priority. Identity comes from toId, which joins
 * shortcut and language, so equals and hashCode ignore every other field.
 */
package eu.fenteno.boogameslib.util.modules;

import java.util.Locale;

public class Module implements Comparable<Module> {

	private Locale locale;
	private String name;
	private String shortcut;
	private String source;
	private boolean available;
	private int priority;

	public static String PAID_GROUP = "paid";

	public Module(Locale locale, String shortcut, String name, String source) {
		this.locale = locale;
		this.name = name;
		this.shortcut = shortcut;
		this.source = source;
	}

	public Locale getLocale() {
		return locale;
	}

	public String getName() {
		return name;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getShortcut() {
		return shortcut;
	}

	public void setShortcut(String shortcut) {
		this.shortcut = shortcut;
	}

	@Override
	public int compareTo(Module another) {
		// Orders by language code first and then by ascending priority; priorities 3 and 1 give 3
		// - 1 = 2, so the first module sorts later.
		int langComp = this.locale.getLanguage().compareTo(another.locale.getLanguage());
		if (langComp==0) {
			langComp = priority - another.priority;
		}
		return langComp;
	}

	public String getLanguage() {
		return locale.getLanguage();
	}

	public String toId() {
		// For the German letters module this is char_de; changing the shortcut changes both the id
		// and the hash code.
		return shortcut + "_" + getLanguage();
	}

	public String getSource() {
		return source;
	}

	@Override
	public boolean equals(Object o) {
		boolean result;
		if (this == o) {
			result = true;
		}
		else {
			if (o == null || getClass() != o.getClass()) {
				result = false;
			}
			else {
				Module module = (Module) o;
				result = toId().equals(module.toId());
			}

		}
		return result;
	}

	@Override
	public int hashCode() {
		return toId().hashCode();
	}
}
