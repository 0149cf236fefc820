/*
 * Each level has overloads: message parts go through println, which builds one string and writes
 * it at the chosen priority, while the Throwable overloads go straight to android.util.Log. The
 * getTag helpers derive tag names from classes.
 */
package com.zalnelia.utils;

/**
 * The app's logging front over android.util.Log. Message parts are concatenated in order; a
 * Throwable given as the last part is logged with its stack trace.
 */
public final class Log {

    private Log() {
    }

    public static void v(String tag, Object... msg) {
        println(android.util.Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, Throwable tr) {
        // A throwable with no message is logged with the text null, since String.valueOf turns a
        // null message into that word.
        android.util.Log.d(tag, String.valueOf(tr.getMessage()), tr);
    }

    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, msg, tr);
    }

    public static void d(String tag, Object... msg) {
        println(android.util.Log.DEBUG, tag, msg);
    }

    public static void i(String tag, Object... msg) {
        println(android.util.Log.INFO, tag, msg);
    }

    public static void w(String tag, Throwable tr) {
        android.util.Log.w(tag, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void w(String tag, Object... msg) {
        println(android.util.Log.WARN, tag, msg);
    }

    public static void e(String tag, Throwable tr) {
        android.util.Log.e(tag, String.valueOf(tr.getMessage()), tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    public static void e(String tag, Object... msg) {
        println(android.util.Log.ERROR, tag, msg);
    }

    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }

    public static String getTag(Class<?> clazz) {
        String name = clazz.getSimpleName();
        // Anonymous and lambda classes have no usable simple name, so the binary name is used.
        if (StringUtils.isEmpty(name)) {
            // Example: a class whose binary name is com.app.Foo$1 gives the tag Foo$1.
            name = clazz.getName().substring(clazz.getName().lastIndexOf('.') + 1);
        }
        return name;
    }

    public static String getTag(Object obj) {
        return getTag(obj.getClass());
    }

    public static String getTag(Object obj, String suffix) {
        return getTag(getTag(obj.getClass()), suffix);
    }

    public static String getTag(String tag, String suffix) {
        // Example: tag Foo with suffix bar gives Foo.bar.
        return tag + "." + suffix;
    }

    private static void println(int priority, String tag, Object[] msg) {
        Throwable tr = null;
        int count = msg.length;
        // Only the last part is checked; a Throwable anywhere else is appended as its toString.
        // Lowering count keeps it out of the text loop.
        if (count > 0 && msg[count - 1] instanceof Throwable) {
            tr = (Throwable) msg[--count];
        }
        StringBuilder sb = new StringBuilder();
        // Parts are joined with no separator and a null part prints as null, so d(tag, "x=", 5)
        // logs x=5.
        for (int i = 0; i < count; i++) {
            sb.append(msg[i]);
        }
        if (tr != null) {
            // The stack trace goes on its own line below the message text.
            sb.append('\n').append(android.util.Log.getStackTraceString(tr));
        }
        android.util.Log.println(priority, tag, sb.toString());
    }
}
