/*
 * Installs native hooks, found by reflection, on Activity lifecycle methods and on methods of
 * candidate Activity subclasses and layout-inflating objects. Each hook object is given this
 * registry. The dispatch methods fan events out over two CopyOnWriteArrayLists, one of
 * ActivityListener and one of ViewHookListener, in registration order. Missing methods or classes
 * are caught and logged rather than thrown, and the first such failure also writes a one-time info
 * line. The static skipLoop flag, when set, cuts loops short after one step.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerRegistry implements ActivityEventSource
{
   static final String logTag = ListenerRegistry.class.getSimpleName();
   /**
    * Copy-on-write lists let listeners be added while a dispatch is iterating; that dispatch works
    * on a snapshot and does not see the new listener.
    */
   private List<ActivityListener> activityListeners = new CopyOnWriteArrayList();
   private List<ViewHookListener> viewListeners = new CopyOnWriteArrayList();
   /**
    * Kept per instance, so each registry writes the one-time info line at most once.
    */
   private boolean hooksLogged = false;
   /**
    * Decoded in one pass when the class loads; entries are read by index below as class names,
    * method names or log messages.
    */
   private static final String[] hookClassNames = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
   /**
    * When true, the constructor tries only the first candidate class, and most dispatch methods
    * notify only the first listener; dispatchActivityStopped does not read it.
    */
   public static boolean skipLoop = false;

   public ListenerRegistry(ClassLoader loader) {
      // Read once into a local, so a change to skipLoop during construction does not affect this
      // loop.
      boolean skip = skipLoop;
      // Hooks on the base Activity class are installed before any subclass candidate is tried.
      this.registerActivityHooks();
      // Entries 0 and 1 name the candidate classes to load through the given loader.
      String[] classNames = new String[]{hookClassNames[0], hookClassNames[1]};
      int count = classNames.length;
      boolean hooked = false;
      int index = 0;

      while(true) {
         if (index < count) {
            String className = classNames[index];

            try {
               // A class that loads is hooked and sets hooked; NoSuchMethodException from its
               // method lookups is handled inside hookActivitySubclass.
               this.hookActivitySubclass(loader.loadClass(className));
               hooked = true;
            } catch (ClassNotFoundException e) {
               // Only one of the candidate classes is expected to exist.
               if (!hooked && !className.equals(hookClassNames[3])) {
                  // Reached only when no earlier candidate loaded and the name is not entry 3. For
                  // example, a missing candidate 0 is logged unless it equals entry 3, but if
                  // candidate 0 loaded, a missing candidate 1 is not logged.
                  this.logHookFailureOnce();
                  Logger.error(logTag, hookClassNames[2] + className, e);
               }
            }

            ++index;
            // With skip set, the loop returns after the first candidate, whatever its outcome.
            if (!skip) {
               continue;
            }
         }

         return;
      }
   }

   // Strings are stored XOR-encoded with a five-value key.
   private static String decode(String encoded) {
      // Uses its own five keys; e.g. index 9 gives 9 % 5 = 4, the default branch, so key 66.
      char[] chars = encoded.toCharArray();
      int index = 0;

      while(index < chars.length) {
         int key;
         switch(index % 5) {
         case 0:
            key = 53;
            break;
         case 1:
            key = 57;
            break;
         case 2:
            key = 83;
            break;
         case 3:
            key = 94;
            break;
         default:
            key = 66;
         }

         chars[index] = (char)(chars[index] ^ key);
         ++index;
      }

      return (new String(chars)).intern();
   }

   private void registerActivityHooks() {
      // Hooks four no-argument methods declared on Activity, each with its own hook object; if one
      // lookup fails, the registrations after it in this block are skipped.
      try {
         NativeLoader.registerListenerOnce(ReflectUtil.findMethod(Activity.class, hookClassNames[4], new Class[0]), new ActivityCreateHook(this));
         NativeLoader.registerListenerOnce(ReflectUtil.findMethod(Activity.class, hookClassNames[8], new Class[0]), new ActivityDestroyHook(this));
         NativeLoader.registerListenerOnce(ReflectUtil.findMethod(Activity.class, hookClassNames[6], new Class[0]), new ActivityResumeHook(this));
         NativeLoader.registerListenerOnce(ReflectUtil.findMethod(Activity.class, hookClassNames[5], new Class[0]), new ActivityPauseHook(this));
      } catch (NoSuchMethodException e) {
         Logger.warn(logTag, hookClassNames[7], e);
      }

   }

   @Override
   public void hookActivity(Activity activity) {
      // Called per Activity. It hooks a no-argument method looked up on the activity's runtime
      // class and a Bundle-taking method on Activity; if the first lookup fails, the second is
      // skipped.
      try {
         NativeLoader.registerListenerOnce(ReflectUtil.findMethod(activity.getClass(), hookClassNames[18], new Class[0]), new LayoutInflateHook(this));
         NativeLoader.registerListenerOnce(ReflectUtil.findMethod(Activity.class, hookClassNames[17], new Class[]{Bundle.class}), new SaveStateHook(this));
      } catch (NoSuchMethodException e) {
         Logger.warn(logTag, hookClassNames[16], e);
      }

   }

   private void hookActivitySubclass(Class<?> activityClass) {
      // Registers four hooks on a loaded candidate class: one, through registerListenerForParams,
      // on a method taking an Activity, and three on no-argument methods. A failed lookup skips
      // the rest and also triggers the one-time info line.
      try {
         NativeLoader.registerListenerForParams(ReflectUtil.findMethod(activityClass, hookClassNames[12], new Class[]{Activity.class}), new ActivityStartHook(this));
         NativeLoader.registerListenerOnce(ReflectUtil.findMethod(activityClass, hookClassNames[11], new Class[0]), new ActivityStopHook(this));
         NativeLoader.registerListenerOnce(ReflectUtil.findMethod(activityClass, hookClassNames[13], new Class[0]), new ActivityRestartHook(this));
         NativeLoader.registerListenerOnce(ReflectUtil.findMethod(activityClass, hookClassNames[15], new Class[0]), new ActivityBackHook(this));
      } catch (NoSuchMethodException e) {
         this.logHookFailureOnce();
         Logger.warn(logTag, hookClassNames[14], e);
      }

   }

   void hookLayoutInflater(Object target) {
      // Only target's runtime class is used: the hooked method takes a LayoutInflater, ViewGroup
      // and Bundle.
      try {
         NativeLoader.registerListenerOnce(ReflectUtil.findMethod(target.getClass(), hookClassNames[10], new Class[]{LayoutInflater.class, ViewGroup.class, Bundle.class}), new ViewInflateHook(this));
      } catch (NoSuchMethodException e) {
         this.logHookFailureOnce();
         Logger.warn(logTag, hookClassNames[9], e);
      }

   }

   @Override
   public void addActivityListener(ActivityListener listener) {
      // Duplicates are not filtered, so a listener added twice is notified twice per event;
      // addViewListener behaves the same way.
      this.activityListeners.add(listener);
   }

   public void addViewListener(ViewHookListener listener) {
      this.viewListeners.add(listener);
   }

   final void dispatchActivityCreated(Activity activity) {
      // Calls each activity listener in order; an exception from one listener stops the loop and
      // propagates to the caller.
      boolean skip = skipLoop;
      Iterator iterator = this.activityListeners.iterator();

      while(iterator.hasNext()) {
         ActivityListener listener = (ActivityListener)iterator.next();
         listener.onActivityCreated(activity);
         if (skip) {
            break;
         }
      }

   }

   void dispatchActivityStarted(Activity activity) {
      // skip is read once per dispatch, so with skipLoop set only the first registered listener
      // receives the start event.
      boolean skip = skipLoop;
      Iterator iterator = this.activityListeners.iterator();

      while(iterator.hasNext()) {
         ActivityListener listener = (ActivityListener)iterator.next();
         listener.onActivityStarted(activity);
         if (skip) {
            break;
         }
      }

   }

   void dispatchActivityStopped(Activity activity) {
      // This loop does not consult skipLoop, so every registered listener receives the stop event.
      for (ActivityListener listener : this.activityListeners) {
         listener.onActivityStopped(activity);
      }
   }

   void dispatchActivityDestroyed(Activity activity) {
      // Same single-read skip pattern, applied to destroy events.
      boolean skip = skipLoop;
      Iterator iterator = this.activityListeners.iterator();

      while(iterator.hasNext()) {
         ActivityListener listener = (ActivityListener)iterator.next();
         listener.onActivityDestroyed(activity);
         if (skip) {
            break;
         }
      }

   }

   void dispatchActivitySaveState(Activity activity) {
      // Forwards the save-state hook to each listener's onSaveInstanceState.
      boolean skip = skipLoop;
      Iterator iterator = this.activityListeners.iterator();

      while(iterator.hasNext()) {
         ActivityListener listener = (ActivityListener)iterator.next();
         listener.onSaveInstanceState(activity);
         if (skip) {
            break;
         }
      }

   }

   final void dispatchActivityResumed(Activity activity) {
      // Resume events follow the same order and skip rule as create events.
      boolean skip = skipLoop;
      Iterator iterator = this.activityListeners.iterator();

      while(iterator.hasNext()) {
         ActivityListener listener = (ActivityListener)iterator.next();
         listener.onActivityResumed(activity);
         if (skip) {
            break;
         }
      }

   }

   final void dispatchActivityPaused(Activity activity) {
      // Pause events follow the same order and skip rule.
      boolean skip = skipLoop;
      Iterator iterator = this.activityListeners.iterator();

      while(iterator.hasNext()) {
         ActivityListener listener = (ActivityListener)iterator.next();
         listener.onActivityPaused(activity);
         if (skip) {
            break;
         }
      }

   }

   void dispatchHookInvoked(Object target, Activity activity) {
      // The view-side dispatchers walk viewListeners the same way; this one passes both the hooked
      // object and the activity.
      boolean skip = skipLoop;
      Iterator iterator = this.viewListeners.iterator();

      while(iterator.hasNext()) {
         ViewHookListener listener = (ViewHookListener)iterator.next();
         listener.onHookInvoked(target, activity);
         if (skip) {
            break;
         }
      }

   }

   void dispatchHookReturned(Object target) {
      // Passes only the hooked object; the skip rule matches the other dispatchers.
      boolean skip = skipLoop;
      Iterator iterator = this.viewListeners.iterator();

      while(iterator.hasNext()) {
         ViewHookListener listener = (ViewHookListener)iterator.next();
         listener.onHookReturned(target);
         if (skip) {
            break;
         }
      }

   }

   void dispatchHookFinished(Object target) {
      // Also passes only the hooked object, under the same skip rule.
      boolean skip = skipLoop;
      Iterator iterator = this.viewListeners.iterator();

      while(iterator.hasNext()) {
         ViewHookListener listener = (ViewHookListener)iterator.next();
         listener.onHookFinished(target);
         if (skip) {
            break;
         }
      }

   }

   void dispatchHookCalled(Object target) {
      // Again passes only the hooked object, in registration order.
      boolean skip = skipLoop;
      Iterator iterator = this.viewListeners.iterator();

      while(iterator.hasNext()) {
         ViewHookListener listener = (ViewHookListener)iterator.next();
         listener.onHookCalled(target);
         if (skip) {
            break;
         }
      }

   }

   void dispatchViewEvent(Object target, View view) {
      // Passes the View together with the hooked object.
      boolean skip = skipLoop;
      Iterator iterator = this.viewListeners.iterator();

      while(iterator.hasNext()) {
         ViewHookListener listener = (ViewHookListener)iterator.next();
         listener.onViewEvent(target, view);
         if (skip) {
            break;
         }
      }

   }

   private void logHookFailureOnce() {
      // hooksLogged is set after logging, so only the first failure per registry prints entry 19;
      // later failures still write their own warning or error.
      if(!this.hooksLogged) {
         Logger.info(logTag, hookClassNames[19]);
         this.hooksLogged = true;
      }

   }
}
