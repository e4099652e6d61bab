package app.util.text.format;

import java.lang.reflect.Array;
import java.util.Map;

/**
 * Appends a log argument in place of a "{}": arrays as "[a, b]" with nested arrays expanded, an
 * array already being expanded as "[...]", and an argument whose toString throws as a note.
 */
public final class ParameterAppender
{
	public static void deepAppend(StringBuilder sb, Object o, Map<Object[], Object> seenMap)
	{
		if (o == null || !o.getClass().isArray())
		{
			try
			{
				sb.append(o);
			}
			catch (Throwable t)
			{
				sb.append("[FAILED toString()]");
			}
			return;
		}
		if (o instanceof Object[])
		{
			if (seenMap.containsKey(o))
			{
				sb.append("[...]");
				return;
			}
			seenMap.put((Object[]) o, null);
		}
		sb.append('[');
		for (int i = 0; i < Array.getLength(o); i++)
		{
			if (i > 0)
			{
				sb.append(", ");
			}
			deepAppend(sb, Array.get(o, i), seenMap);
		}
		sb.append(']');
		if (o instanceof Object[])
		{
			seenMap.remove(o);
		}
	}
}
