/*
 * Coordinates a connector, a store guard and a message endpoint for one application. The
 * constructor installs in-process defaults. start(Context) then swaps in a file-lock store and a
 * remote service client that it binds, and, in the service process only, a broadcasting endpoint.
 * Most public calls delegate straight to whichever connector or endpoint is current, so their
 * effect changes once start has run. Whether this is the service process is computed once after
 * start and cached in static fields that every instance shares.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ApptimizeManager
{
   private static final String logTag;
   private static boolean isServiceProcess;
   /**
    * Guards isServiceProcess; both are static, so the first started instance that asks fixes the
    * answer for the whole process.
    */
   private static boolean serviceChecked;
   private Connector connector;
   private StoreGuard store;
   private Context context;
   private boolean started = false;
   private MessageEndpoint messengerHolder;
   private MultiprocessSupport config;
   /**
    * Keyed by name; registering an existing name replaces the earlier handler.
    */
   private Map<String, SharedObject> handlers;
   /**
    * Set by initOnce so that the finish message goes out at most once per instance.
    */
   private boolean stopped = false;
   public static boolean enabled;
   private static final String[] strings;

   /**
    * Until start runs, calls go to these in-process defaults rather than to the remote service
    * client.
    */
   public ApptimizeManager(MultiprocessSupport config) {
      this.config = config;
      this.store = new NoopStoreGuard();
      this.handlers = new HashMap();
      this.connector = new LocalConnector(this);
      this.messengerHolder = new MessengerChannel();
   }

   public void registerHandler(String name, SharedObject handler) {
      this.handlers.put(name, handler);
   }

   public void start(Context context) {
      // Only an Application context is accepted; any other Context, such as an Activity, raises
      // IllegalArgumentException before any field changes.
      if(!(context instanceof Application)) {
         throw new IllegalArgumentException(strings[3]);
      }

      this.context = context;
      this.store = new FileLockStoreGuard(new File(context.getFilesDir(), strings[2]));
      this.started = true;
      // started must already be true here, otherwise checkIsServiceProcess would answer true
      // without comparing process names.
      this.messengerHolder = this.checkIsServiceProcess()?new ProcessBroadcaster(this, context, this.config):this.messengerHolder;
      this.connector = new RemoteServiceClient(this, context, this.config);
      // bind runs last, after the store, endpoint and connector are all in place.
      this.connector.bind();
   }

   public Messenger getMessenger() {
      // Returns null before start, so callers must handle a missing messenger.
      if(!this.started) {
         return null;
      }

      return this.messengerHolder.getMessenger();
   }

   public boolean isStarted() {
      return this.started;
   }

   public boolean checkIsServiceProcess() {
      if(!this.started) {
         // Before start there is no context for process-name lookups, so the answer defaults to
         // true; as a result, reportMissingService never reports before start.
         return true;
      }

      if(!serviceChecked) {
         // Compares the process name declared for the service class with the name of the running
         // process.
         isServiceProcess = AppEnvironment.getServiceProcessName(this.context, ApptimizeService.class.getName()).equals(AppEnvironment.getCurrentProcessName(this.context));
         serviceChecked = true;
      }

      return isServiceProcess;
   }

   public void reportMissingService() {
      if(!this.checkIsServiceProcess()) {
         Logger.warn(logTag, strings[0], new Exception());
         this.config.reportError(ErrorCode.NOT_SERVICE_PROCESS, new Exception());
      }
   }

   public void runWithStore(Runnable task) {
      try {
         // If open throws, the task never runs; if the task throws, close still runs through
         // finally. An IOException from open or close is logged and reported, not propagated.
         this.store.open();

         try {
            task.run();
         } finally {
            this.store.close();
         }
      } catch (IOException e) {
         Logger.warn(logTag, strings[1], e);
         this.config.reportError(ErrorCode.STORE_ACCESS_FAILED, e);
      }
   }

   public void logEvent(String first, String second, long time, Object[] args) {
      this.connector.reportCall(first, second, time, args);
   }

   public void logCommand(String first, String second, long time, Object[] args) {
      this.connector.reportResult(first, second, time, args);
   }

   /**
    * Calls the endpoint's sendMessage, whereas the public sendMessage below calls its
    * handleMessage.
    */
   void dispatchMessage(Message message) {
      this.messengerHolder.sendMessage(message);
   }

   public void sendMessage(Message message) {
      this.messengerHolder.handleMessage(message);
   }

   public void recordTiming(String name, long time) {
      // Timings recorded before start are dropped.
      if(this.started) {
         this.messengerHolder.sendEvent(name, time);
      }
   }

   public void registerListener(PidClaimListener listener) {
      this.connector.setListener(listener);
   }

   public void flushEvents() {
      this.connector.sendRegistration();
   }

   public void startBackground() {
      this.connector.sendShutdown();
   }

   public void initOnce() {
      // Only the first call sends finish; later calls do nothing.
      if(!this.stopped) {
         this.stopped = true;
         this.connector.sendFinish();
      }
   }

   SharedObject getHandler(String name) {
      // Returns null for a name that was never registered.
      return this.handlers.get(name);
   }

   // Strings are stored XOR-encoded with a five-value key.
   private static String decode(String encoded) {
      // Each char is XORed with the key picked by its index modulo 5, e.g. index 7 gives 7 % 5 = 2
      // and key 64. Applying the same XOR again restores the input, and the result is interned.
      char[] chars = encoded.toCharArray();
      int index = 0;

      while(index < chars.length) {
         int key;
         switch(index % 5) {
         case 0:
            key = 79;
            break;
         case 1:
            key = 96;
            break;
         case 2:
            key = 64;
            break;
         case 3:
            key = 120;
            break;
         default:
            key = 81;
         }

         chars[index] = (char)(chars[index] ^ key);
         ++index;
      }

      return (new String(chars)).intern();
   }

   static {
      // Decoded once when the class loads; index 2 names the store file under getFilesDir, and the
      // other entries are the log and exception messages used above.
      strings = new String[]{decode(""), decode(""), decode(""), decode("")};
      logTag = ApptimizeManager.class.getSimpleName();
      isServiceProcess = false;
      serviceChecked = false;
   }
}
