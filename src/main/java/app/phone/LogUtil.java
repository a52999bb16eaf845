/*
 * Formats a log line as the class name, a dot, the method name and, when a message is given, a
 * space and the message, then hands it to Android's Log at one of five priorities. All five
 * methods build the text the same way and differ only in the Log call, and the tag is passed
 * through unchanged.
 */
package app.phone;

import android.util.Log;

/**
 * The type Log util.
 */
public class LogUtil
{
   /**
    * Create a debug message to be logged.
    *
    * @param tag         The Log tag.
    * @param className   The class name that will be output.
    * @param methodName  The method name that will be output.
    * @param message     The message that will be output.
    */
   public static void logDebug(String tag, String className, String methodName, String message)
   {
      // A new builder is made for each call, so the class keeps no shared state between calls.
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(className);
      stringBuilder.append(".");
      stringBuilder.append(methodName);
      // A null message adds nothing. For example, logDebug("Phone", "Foo", "bar", null) logs
      // "Foo.bar" with no trailing space, and message "ok" gives "Foo.bar ok".
      if(null != message)
      {
         stringBuilder.append(" ");
         stringBuilder.append(message);
      }
      // Debug priority.
      Log.d(tag, stringBuilder.toString());
   }

   /**
    * Create a error message to be logged.
    *
    * @param tag         The Log tag.
    * @param className   The class name that will be output.
    * @param methodName  The method name that will be output.
    * @param message     The message that will be output.
    */
   public static void logError(String tag, String className, String methodName, String message)
   {
      // Same layout as logDebug, so error lines read alike at every level.
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(className);
      stringBuilder.append(".");
      stringBuilder.append(methodName);
      if(null != message)
      {
         stringBuilder.append(" ");
         stringBuilder.append(message);
      }
      // Error priority. No Throwable is passed to Log.e, so no stack trace is attached and
      // exception details have to go in message.
      Log.e(tag, stringBuilder.toString());
   }

   /**
    * Create a info message to be logged.
    *
    * @param tag         The Log tag.
    * @param className   The class name that will be output.
    * @param methodName  The method name that will be output.
    * @param message     The message that will be output.
    */
   public static void logInfo(String tag, String className, String methodName, String message)
   {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(className);
      stringBuilder.append(".");
      stringBuilder.append(methodName);
      if(null != message)
      {
         stringBuilder.append(" ");
         stringBuilder.append(message);
      }
      // Info priority, with text identical to the other levels.
      Log.i(tag, stringBuilder.toString());
   }

   /**
    * Create a verbose message to be logged.
    *
    * @param tag         The Log tag.
    * @param className   The class name that will be output.
    * @param methodName  The method name that will be output.
    * @param message     The message that will be output.
    */
   public static void logVerbose(String tag, String className, String methodName, String message)
   {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(className);
      stringBuilder.append(".");
      stringBuilder.append(methodName);
      if(null != message)
      {
         stringBuilder.append(" ");
         stringBuilder.append(message);
      }
      // Verbose priority. Whether these lines are kept depends on the device's log settings, not
      // on this method.
      Log.v(tag, stringBuilder.toString());
   }

   /**
    * Create a warning message to be logged.
    *
    * @param tag         The Log tag.
    * @param className   The class name that will be output.
    * @param methodName  The method name that will be output.
    * @param message     The message that will be output.
    */
   public static void logWarning(String tag, String className, String methodName, String message)
   {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(className);
      stringBuilder.append(".");
      stringBuilder.append(methodName);
      if(null != message)
      {
         stringBuilder.append(" ");
         stringBuilder.append(message);
      }
      // Warning priority. className and methodName are appended even when null, and StringBuilder
      // then writes the text "null".
      Log.w(tag, stringBuilder.toString());
   }
}
