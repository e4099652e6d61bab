/*
 * Adapts the SLF4J logger API to android.util.Log, using the logger's name as the log tag.
 * Plain-message overloads go through logIfEnabled, and the one- and two-argument warn overloads go
 * through logFormatted, which fills "{}" placeholders itself. Both paths, and the base-class route
 * through handleNormalizedLoggingCall, end in printLog. Every level check asks Log.isLoggable for
 * the tag, so output depends on the level the device allows for that name.
 */
package app.logging;

import android.util.Log;

import java.util.HashMap;

import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

import app.util.text.format.ParameterAppender;

public class AndroidLogger extends LegacyAbstractLogger
{
	public AndroidLogger(String name)
	{
		this.name = name;
	}

	@Override
	public void debug(String msg)
	{
		logIfEnabled(Log.DEBUG, msg, null);
	}

	@Override
	public void error(String msg)
	{
		logIfEnabled(Log.ERROR, msg, null);
	}

	@Override
	public void warn(String msg)
	{
		logIfEnabled(Log.WARN, msg, null);
	}

	@Override
	public void error(String msg, Throwable t)
	{
		logIfEnabled(Log.ERROR, msg, t);
	}

	@Override
	public void warn(String msg, Throwable t)
	{
		logIfEnabled(Log.WARN, msg, t);
	}

	@Override
	public void info(String msg)
	{
		logIfEnabled(Log.INFO, msg, null);
	}

	@Override
	public void warn(String format, Object arg)
	{
		logFormatted(Log.WARN, format, arg);
	}

	@Override
	public void warn(String format, Object arg1, Object arg2)
	{
		logFormatted(Log.WARN, format, arg1, arg2);
	}

	/**
	 * Checks the level before building any output, then prints the message with an optional stack
	 * trace.
	 */
	public final void logIfEnabled(int logLevel, String message, Throwable t)
	{
		if (Log.isLoggable(name, logLevel))
		{
			printLog(logLevel, message, t);
		}
	}

	/**
	 * Formats only when the level is enabled, so disabled calls never walk the arguments.
	 */
	public final void logFormatted(int logLevel, String message, Object... args)
	{
		if (Log.isLoggable(name, logLevel))
		{
			FormattingTuple formattingTuple;

			// A trailing Throwable is taken out of the arguments and printed as a stack trace, so
			// it never fills a placeholder.
			Throwable loggable = (args.length != 0 && args[args.length - 1] instanceof Throwable) ? (Throwable) args[args.length - 1] : null;
			if (loggable != null)
			{
				// remove the last element from the array before
				// formatting, otherwise it would be treated as a
				// regular object and appended in place of a "{}"
				Object[] trimmedArgs = null;
				if (args.length == 0)
				{
					throw new IllegalStateException("non-sensical empty or null argument array");
				}
				else
				{
					final int trimmedLen = args.length - 1;
					trimmedArgs = new Object[trimmedLen];
					System.arraycopy(args, 0, trimmedArgs, 0, trimmedLen);
				}
				args = trimmedArgs;
			}

			if (message != null)
			{
				// replace each "{}" with the next argument
				StringBuilder sb = new StringBuilder(message.length() + 50);
				int argIndex = 0;
				int start = 0;
				while (true)
				{
					// Once the arguments run out, the rest of the message is copied unchanged, so
					// surplus "{}" stay literal. For example, "a {} b {}" with the single argument
					// 1 gives "a 1 b {}".
					if (argIndex >= args.length)
					{
						formattingTuple = new FormattingTuple(sb.append(message, start, message.length()).toString(), args, loggable);
						break;
					}

					int pos = message.indexOf("{}", start);
					// Surplus arguments are ignored when no placeholder remains.
					if (pos == -1)
					{
						// With nothing consumed yet, the original string is used without copying.
						if (start == 0)
						{
							// no placeholder at all
							formattingTuple = new FormattingTuple(message, args, loggable);
							break;
						}
						formattingTuple = new FormattingTuple(sb.append(message, start, message.length()).toString(), args, loggable);
						break;
					}

					// For "a {} b {}" with arguments 1 and 2, the first pass appends "a " and 1
					// and moves start to 4; the second appends " b " and 2; then the argument
					// check copies the empty remainder, giving "a 1 b 2".
					if (pos != 0 && message.charAt(pos - 1) == '\\')
					{
						if (!(pos >= 2 && message.charAt(pos - 2) == '\\'))
						{
							// "\{}" stays a literal "{}" and uses no argument
							argIndex--;
							sb.append(message, start, pos - 1);
							sb.append('{');
							// Start then lands on the '}', which the next copy appends, so the
							// text keeps "{}" without its backslash.
							pos++;
						}
						else
						{
							// "\\{}" is an escaped backslash followed by a placeholder
							sb.append(message, start, pos - 1);
							ParameterAppender.deepAppend(sb, args[argIndex], new HashMap<>());
							pos += 2;
						}
					}
					else
					{
						sb.append(message, start, pos);
						ParameterAppender.deepAppend(sb, args[argIndex], new HashMap<>());
						pos += 2;
					}
					start = pos;
					argIndex++;
				}
			}
			else
			{
				formattingTuple = new FormattingTuple(null, args, loggable);
			}

			// Either branch leaves formattingTuple set, so the message and throwable reach
			// printLog.
			printLog(logLevel, formattingTuple.getMessage(), formattingTuple.getThrowable());
		}
	}

	public final void printLog(int logLevel, String message, Throwable t)
	{
		// The stack trace goes on the lines after the message, as a single Log.println entry.
		final String logOutput = (t != null) ? message + '\n' + Log.getStackTraceString(t) : message;

		Log.println(logLevel, name, logOutput);
	}

	@Override
	public boolean isTraceEnabled()
	{
		return Log.isLoggable(name, Log.VERBOSE);
	}

	@Override
	public boolean isDebugEnabled()
	{
		return Log.isLoggable(name, Log.DEBUG);
	}

	@Override
	public boolean isInfoEnabled()
	{
		return Log.isLoggable(name, Log.INFO);
	}

	@Override
	public boolean isWarnEnabled()
	{
		return Log.isLoggable(name, Log.WARN);
	}

	@Override
	public boolean isErrorEnabled()
	{
		return Log.isLoggable(name, Log.ERROR);
	}

	@Override
	protected String getFullyQualifiedCallerName()
	{
		// Returning null gives the base class no caller class name to use.
		return null;
	}

	/**
	 * The calls not overridden above arrive here once their level is enabled. SLF4J's levels TRACE,
	 * DEBUG, INFO, WARN and ERROR (0 to 40 in steps of 10) map to Log.VERBOSE to Log.ERROR.
	 */
	@Override
	protected void handleNormalizedLoggingCall(Level level, Marker marker, String messagePattern, Object[] arguments, Throwable throwable)
	{
		printLog(Log.VERBOSE + level.toInt() / 10, MessageFormatter.basicArrayFormat(messagePattern, arguments), throwable);
	}

	private static final long serialVersionUID = -1227274521521287937L;
}
