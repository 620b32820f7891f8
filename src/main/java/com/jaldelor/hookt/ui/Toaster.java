/*
 * Shows toasts from any thread. Each overload formats its text from a string resource or from a
 * format string, then calls toast. inform and confirm use the short duration, and alert uses the
 * long one. toast shows the message directly on the main thread and otherwise posts the work to a
 * Handler bound to the main looper.
 */
package com.jaldelor.hookt.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.jaldelor.android.core.util.Device;

public final class Toaster
{
   /**
    * Bound to the main looper, so every Runnable posted here runs on the UI thread, whichever
    * thread created the class.
    */
   private static final Handler uiHandler = new Handler(Looper.getMainLooper());

   public static void inform(Context context, int resId)
   {
      toast(context, context.getString(resId), Toast.LENGTH_SHORT);
   }

   public static void confirm(Context context, int resId)
   {
      toast(context, context.getString(resId), Toast.LENGTH_SHORT);
   }

   public static void alert(Context context, int resId)
   {
      toast(context, context.getString(resId), Toast.LENGTH_LONG);
   }

   /**
    * The resource string is used as a format, with objects filling its placeholders.
    */
   public static void confirm(Context context, int resId, Object... objects)
   {
      toast(context, context.getString(resId, objects), Toast.LENGTH_SHORT);
   }

   public static void inform(Context context, int resId, Object... objects)
   {
      toast(context, context.getString(resId, objects), Toast.LENGTH_SHORT);
   }

   public static void alert(Context context, int resId, Object... objects)
   {
      toast(context, context.getString(resId, objects), Toast.LENGTH_LONG);
   }

   /**
    * The format goes through String.format with the default locale. A mismatched placeholder
    * throws before any toast is shown.
    */
   public static void confirm(Context context, String format, Object... objects)
   {
      toast(context, String.format(format, objects), Toast.LENGTH_SHORT);
   }

   public static void inform(Context context, String format, Object... objects)
   {
      toast(context, String.format(format, objects), Toast.LENGTH_SHORT);
   }

   public static void alert(Context context, String format, Object... objects)
   {
      toast(context, String.format(format, objects), Toast.LENGTH_LONG);
   }

   private static void toast(final Context context, final String text, final int duration)
   {
      // Only the application context is kept, so the posted Runnable holds no reference to the
      // caller's context, such as an activity.
      final Context appContext = context.getApplicationContext();

      if (Device.isOnMainThread())
      {
         toastOnMainThread(appContext, text, duration);
      }
      else
      {
         // The Runnable calls toast again. On the main thread it then takes the first branch, so
         // the re-post happens at most once.
         uiHandler.post(new Runnable() {
            @Override
            public void run()
            {
               toast(appContext, text, duration);
            }
         });
      }
   }

   private static void toastOnMainThread(Context context, String text, int duration)
   {
      Toast.makeText(context, text, duration).show();
   }

   private Toaster() {}
}
