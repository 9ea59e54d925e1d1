import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * Reads one section of the settings file ("[name]" starts a section, then "key=value" lines,
 * "#" starts a comment, "\n" in a value is a line break) and the text resources.
 */
public class ResourceLoader {
	private Hashtable values = new Hashtable();

	public ResourceLoader(String file, String section) {
		// Lines are split on '\n' alone, so a header matches only with nothing after its ']'.
		String[] lines = GameBase.split(readText(file), '\n');
		boolean inSection = false;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			// Any header switches the section on or off. A header of the same name turns it on
			// again, and later keys overwrite earlier ones.
			if (line.startsWith("[")) {
				inSection = line.equals("[" + section + "]");
			} else if (inSection && !line.startsWith("#") && line.indexOf('=') > 0) {
				int eq = line.indexOf('=');
				values.put(line.substring(0, eq), unescape(line.substring(eq + 1)));
			}
		}
	}

	private static String unescape(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A backslash not followed by 'n', or at the end of the value, is kept as it is.
			if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
				sb.append('\n');
				i++;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private String get(String key) {
		return (String) values.get(key);
	}

	private int getInt(String key) {
		// Throws NumberFormatException for a value that is not a number, and also for a missing
		// key, since parseInt(null) throws.
		return Integer.parseInt(get(key));
	}

	public String getAboutText() {
		return get("about");
	}

	public boolean isDemoEnabled() {
		return getInt("demo") == 1;
	}

	public boolean isFullVersion() {
		return getInt("full") == 1;
	}

	public int getSplashType() {
		return getInt("splash");
	}

	public String getDownloadUrl() {
		return get("url");
	}

	public String getDownloadText() {
		return get("download");
	}

	public int getMode() {
		return getInt("mode");
	}

	public int getPriceDivisor() {
		return getInt("divisor");
	}

	public int getPrice() {
		return getInt("price");
	}

	public String getText(int i) {
		return get("text" + i);
	}

	/** Wraps text to width at breakChar and at the width, as lines. */
	public static String[] splitLines(String text, int width, Font font, char breakChar) {
		ActorList lines = GameBase.wrapText(text, font, width, breakChar);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** The whole of a resource as UTF-8 text, or null when it is missing. */
	public static String readText(String name) {
		try {
			// A name without a leading '/' would be looked up in the class's package, so one is
			// added.
			InputStream in = ResourceLoader.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
			byte[] buf = new byte[1024];
			int n = 0;
			// The buffer doubles each time it fills (1024, then 2048, 4096). Without that, the
			// next read would ask for zero bytes, return 0 and end the loop early.
			for (int r; (r = in.read(buf, n, buf.length - n)) > 0;) {
				n += r;
				if (n == buf.length) {
					byte[] bigger = new byte[n * 2];
					System.arraycopy(buf, 0, bigger, 0, n);
					buf = bigger;
				}
			}
			in.close();
			return new String(buf, 0, n, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/** Marks the tip of the start item as shown. */
	public static void saveTipShown() {
		GameBase.writeRecord("fighter_tip", new byte[] { 1 });
	}
}
