/*
 * Hands out one AndroidLogger per tag, caching loggers in a concurrent map. Names longer than 23
 * characters are first shortened to fit: leading package segments are cut to their first letter,
 * and if that is still too long, the last segment or a marked tail of the name is used instead. A
 * null name becomes "null".
 */
package app.logging;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

public class CachedLoggerFactory implements ILoggerFactory
{
	public final ConcurrentMap<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

	@Override
	public Logger getLogger(String name)
	{
		if (name == null)
		{
			name = "null";
		}
		else
		{
			final int TAG_MAX = 23;
			int len = name.length();
			// For "app.logging.CachedLoggerFactory" (31 chars), the loop builds "a*.l*.", but 6
			// plus the 19-character last segment makes 25. The fallback then returns
			// "CachedLoggerFactory".
			if (len > TAG_MAX)
			{
				// 앞쪽 패키지 세그먼트를 첫 글자로 축약
				StringBuilder sb = new StringBuilder(26);
				int lastPos = 0;
				int sbLen = 0;
				while (true)
				{
					int pos = name.indexOf('.', lastPos);
					if (pos != -1)
					{
						// 축약명의 길이가 두글자 이상인 경우 축약네임표시(*)
						sb.append(name.charAt(lastPos));
						if (pos - lastPos > 1)
						{
							sb.append('*');
						}
						sb.append('.');
						lastPos = pos + 1;
						sbLen = sb.length();
						if (sbLen <= TAG_MAX)
						{
							continue;
						}
					}
					else if (sbLen != 0 && sbLen + (len - lastPos) <= TAG_MAX)
					{
						name = sb.append(name, lastPos, len).toString();
						break;
					}
					name = shortenLoggerName(name);
					break;
				}
			}
		}

		Logger logger = loggers.get(name);
		if (logger == null)
		{
			logger = new AndroidLogger(name);

			// When two threads race on the same name, putIfAbsent keeps the first logger, and both
			// callers get that one.
			Logger oldLogger = loggers.putIfAbsent(name, logger);
			if (oldLogger != null)
			{
				logger = oldLogger;
			}
		}

		return logger;
	}

	/** Falls back to the last segment, or to the tail of the name marked with '*'. */
	public static String shortenLoggerName(String name)
	{
		final int TAG_MAX = 23;
		int len = name.length();
		int lastDot = name.lastIndexOf('.');
		if (lastDot != -1)
		{
			lastDot++;
			if (len - lastDot <= TAG_MAX)
			{
				return name.substring(lastDot);
			}
		}

		// The result keeps the last 22 characters behind '*', making exactly 23.
		return "*" + name.substring(len - TAG_MAX + 1);
	}
}
