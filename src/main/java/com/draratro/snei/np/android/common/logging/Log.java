package com.draratro.snei.np.android.common.logging;

/**
 * Output of the library's Logger, supplied by the host through Logger.setLogger.
 */
public interface Log {
	void debug(String msg);

	void info(String msg);

	void trace(String msg);

	void warn(String msg);

	void warn(String msg, Throwable cause);

	void error(String msg);
}
