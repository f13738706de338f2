/*
 * get builds the key table lazily on its first call, reading the file one character at a time into
 * lines, and every later call is a plain Hashtable lookup.
 */
package luma;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The game's texts, read once from /strings.txt (UTF-8, one KEY=Value a line). A missing key
 * gives the key itself.
 */
final class Strings
{
	private static Hashtable table;

	static String get(String key)
	{
		if (table == null)
		{
			table = new Hashtable();
			// A failure keeps whatever was read so far, and loading is not tried again.
			try
			{
				InputStream in = Strings.class.getResourceAsStream("/strings.txt");
				InputStreamReader reader = new InputStreamReader(in, "UTF-8");
				StringBuffer line = new StringBuffer();
				for (int c = reader.read(); ; c = reader.read())
				{
					if (c == -1 || c == '\n')
					{
						// trim also drops a trailing carriage return.
						String s = line.toString().trim();
						// Lines with no '=' or an empty key are skipped; the value keeps any later
						// '=' signs.
						int eq = s.indexOf('=');
						if (eq > 0)
						{
							table.put(s.substring(0, eq), s.substring(eq + 1));
						}
						line.setLength(0);
						if (c == -1)
						{
							break;
						}
					}
					else
					{
						line.append((char) c);
					}
				}
				reader.close();
			}
			catch (Exception e)
			{
			}
		}
		String value = (String) table.get(key);
		return value != null ? value : key;
	}
}
