/*
 * A static logging front end that prefixes each message with a tag and hands it to one pluggable
 * Log set through setLogger. Until a Log is set, or after null is set, every call is dropped. The
 * plain methods take a tag and a message. The formatting methods also find the calling stack
 * frame, derive a tag from the given source or that frame, prepend the caller's method position
 * and format the message. They then pass the line through a sink back into the plain methods, so
 * every delivered line reads "[tag] " followed by the message.
 */
package com.draratro.snei.np.android.common;

import android.text.TextUtils;

import com.draratro.snei.np.android.common.logging.Log;

public class Logger {

    /**
     * Lets log pick the level once while sharing the tag and location logic; each sink forwards to
     * the plain method of its level.
     */
    private interface LogSink {
        public void write(String tag, String line);
    }

    private static final LogSink debugSink = new LogSink() {

        @Override
        public void write(String tag, String line) {
            Logger.write(tag, line);
        }
    };

    private static final LogSink errorSink = new LogSink() {

        @Override
        public void write(String tag, String line) {
            Logger.error(tag, line);
        }
    };

    private static final LogSink infoSink = new LogSink() {

        @Override
        public void write(String tag, String line) {
            Logger.info(tag, line);
        }
    };

    private static final LogSink traceSink = new LogSink() {

        @Override
        public void write(String tag, String line) {
            Logger.trace(tag, line);
        }
    };

    private static final LogSink warnSink = new LogSink() {

        @Override
        public void write(String tag, String line) {
            Logger.warn(tag, line);
        }
    };

    private static Log logger;

    public static void setLogger(Log logger) {
        Logger.logger = logger;
    }

    private Logger() {
    }

    public static void write(String tag, String msg) {
        if (logger != null) {
            logger.debug(buildMessage(tag, msg));
        }
    }

    public static void error(String tag, String msg) {
        if (logger != null) {
            logger.error(buildMessage(tag, msg));
        }
    }

    public static void info(String tag, String msg) {
        if (logger != null) {
            logger.info(buildMessage(tag, msg));
        }
    }

    public static void trace(String tag, String msg) {
        if (logger != null) {
            logger.trace(buildMessage(tag, msg));
        }
    }

    public static void warn(String tag, String msg) {
        if (logger != null) {
            logger.warn(buildMessage(tag, msg));
        }
    }

    public static void warnWithCause(String tag, String msg, Throwable cause) {
        if (logger != null) {
            logger.warn(buildMessage(tag, msg), cause);
        }
    }

    /**
     * The source is a tag string used as is; with a null source, the tag comes from the caller's
     * class name.
     */
    public static void debugf(String source, String format, Object... args) {
        final StackTraceElement caller = callerLocation();
        log(debugSink, source, caller, format, args);
    }

    /**
     * Accepts any object as source, so the tag can be a class's simple name or an object's simple
     * class name.
     */
    public static void debugWithSource(Object source, String format, Object... args) {
        final StackTraceElement caller = callerLocation();
        log(debugSink, source, caller, format, args);
    }

    public static void errorf(String source, String format, Object... args) {
        final StackTraceElement caller = callerLocation();
        log(errorSink, source, caller, format, args);
    }

    public static void infof(String source, String format, Object... args) {
        final StackTraceElement caller = callerLocation();
        log(infoSink, source, caller, format, args);
    }

    public static String format(String format, Object... args) {
        return String.format(format, args);
    }

    private static String buildMessage(String tag, String msg) {
        final StringBuilder sb = new StringBuilder();
        sb.append("[");
        // A null or empty tag still produces the brackets, so the line starts with "[] ".
        if (!TextUtils.isEmpty(tag)) {
            sb.append(tag);
        }
        sb.append("] ");
        sb.append(msg);
        return sb.toString();
    }

    private static StackTraceElement callerLocation() {
        // Frames above the first Logger frame, such as the getStackTrace call itself, are skipped.
        final StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        if (elements == null) {
            return null;
        }
        final String log = Logger.class.getName();
        boolean past = false;
        for (int i = 0; i < elements.length; i++) {
            final StackTraceElement element = elements[i];
            final String name = element.getClassName();
            // Once Logger frames have started, the first frame from another class is the caller.
            // For example, a debugf call from validateUrl passes callerLocation and debugf, then
            // returns the validateUrl frame.
            if (past) {
                if (!log.equals(name)) {
                    return element;
                }
            } else {
                if (log.equals(name)) {
                    past = true;
                }
            }
        }
        return null;
    }

    private static String formatLocation(final StackTraceElement location) {
        if (location == null) {
            return "";
        }

        final StringBuilder sb = new StringBuilder();
        // Produces "[L", the frame's position, "] ", the method name and ": ", or an empty string
        // when no frame was found.
        sb.append("[L");
        sb.append(location.getLineNumber());
        sb.append("] ");
        sb.append(location.getMethodName());
        sb.append(": ");
        return sb.toString();
    }

    private static String simpleClassName(String name) {
        if (name == null) {
            return null;
        }
        // Strips the package: a.b.Outer$Inner becomes Outer$Inner, and a name without dots is
        // returned whole.
        final int end = name.lastIndexOf(".");
        final int start = (end < 0) ? 0 : end + 1;
        return name.substring(start);
    }

    private static String sourceTag(Object source, StackTraceElement location) {
        // found tag string
        if (source instanceof String) {
            return (String) source;
        }

        // found actual source class
        if (source instanceof Class<?>) {
            final Class<?> sourceClass = (Class<?>) source;
            return sourceClass.getSimpleName();
        }

        // found object
        if (source != null) {
            final Class<?> sourceClass = source.getClass();
            return sourceClass.getSimpleName();
        }

        // use StackTraceElement
        if (location == null) {
            return "";
        } else {
            return simpleClassName(location.getClassName());
        }
    }

    private static void log(LogSink sink, Object source, StackTraceElement location,
            String message, Object... args) {

        final String sourceTag = sourceTag(source, location);
        // A null message logs only the location, and a null args array skips formatting. A varargs
        // call with no extra arguments passes an empty array, not null, so the message still goes
        // through String.format and a literal % must be written as %%.
        if (message == null) {
            sink.write(sourceTag, formatLocation(location));
        } else if (args == null) {
            sink.write(sourceTag, formatLocation(location) + message);
        } else {
            sink.write(sourceTag, formatLocation(location) + String.format(message, args));
        }
    }
}
