/*
 * Forwards calls and results from an app process to a bound Android service over Messenger IPC.
 * Call, result, registration, shutdown and finish each build a Message with a distinct what code
 * and queue a MessageHandlerRunnable on a single-thread executor. In the service process, calls
 * and results are handed to the registry directly. Before each send, sendWithRetry binds and
 * blocks on connectedLatch, which sendHandshake releases once the service messenger accepts the
 * handshake. handleChange and handleResult take incoming messages carrying a name and a cookie,
 * and compare that cookie with the local version.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Client side implementation of the service API. Reporting calls from within
 * the app process to the service process.
 *
 */
class RemoteServiceClient extends Connector
{
    /**
     * Decoded once at class load. Entries serve as Bundle keys for each message kind and as log
     * texts, so a sender and its reader must use matching indices.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode("")
    };

    static final String logTag = RemoteServiceClient.class.getSimpleName();

    // Undoes the XOR masking of the string table entries.
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        // This uses the same position-mod-5 XOR scheme as ImageDownloader's decode, but with its
        // own five keys.
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private final ApptimizeManager registry;
    /**
     * This process's PID is fixed at construction and added to the handshake bundle and to every
     * call and result bundle.
     */
    private final int processId;
    private ServiceConnection serviceConnection;

    PidClaimListener listener = null;

    Messenger serviceMessenger = null;
    /**
     * Guarded by this. The first bind sets it and resetConnection clears it, so only a bind after
     * a reset calls bindService again.
     */
    private boolean bindRequested = false;

    boolean closed = false;

    /**
     * A successful handshake counts this latch down. resetConnection swaps in a fresh latch, so
     * later senders wait for the next handshake.
     */
    private CountDownLatch connectedLatch = new CountDownLatch(1);

    /**
     * The single worker thread runs queued tasks one at a time in submission order.
     */
    private ExecutorWrapper serialExecutor = new ExecutorWrapper(Executors.newSingleThreadExecutor());
    private Messenger replyMessenger;

    private MessageThread config;

    final Context context;

    /**
     * Maps a class name to its scheduled DelayedSync. It is a plain HashMap, and in the code shown
     * it is touched only inside handleChange.
     */
    private Map<String,Future> pendingFutures = new HashMap<String, Future>();

    final MultiprocessSupport eventReporter;

    public RemoteServiceClient(
            ApptimizeManager registry,
            final Context context,
            MultiprocessSupport eventReporter)
    {
        boolean enabled = ApptimizeManager.enabled;
        this.registry = registry;
        this.context = context;
        this.eventReporter = eventReporter;
        processId = android.os.Process.myPid();

        config = MessageThread.create();

        // The MessageThread's Handler backs IncomingHandler, so incoming messages run on that
        // thread rather than the caller's. replyMessenger is set as replyTo on handshake and
        // registration.
        replyMessenger = new Messenger(
                new IncomingHandler(this, config.getHandler())
                );

        this.serviceConnection = new BindingCallback(this);
        if (enabled)
            Logger.toggle = !Logger.toggle;
    }

    final void onStart() {}

    public void resetConnection()
    {
        // sendWithRetry calls this on a DeadObjectException. Clearing bindRequested lets the next
        // bind call bindService again, and the new latch holds senders until a fresh handshake.
        serviceMessenger = null;
        connectedLatch = new CountDownLatch(1);

        synchronized (this)
        {
            bindRequested = false;
        }
    }

    @Override
    public void bind()
    {
        // The check-and-set under the lock lets only one thread per connection cycle reach
        // bindService, which itself runs outside the lock.
        synchronized (this)
        {
            if (bindRequested)
                return;
            bindRequested = true;
        }
        // BIND_AUTO_CREATE starts the service if it isn't running. Android then calls the
        // BindingCallback as the ServiceConnection.
        context.bindService(
                new Intent(context, ApptimizeService.class),
                serviceConnection,
                Context.BIND_AUTO_CREATE
                );
    }

    private void bindAndWait() throws InterruptedException, RemoteException
    {
        bind();
        // A binding that never connects, or a connection reset while waiting, fails the send instead of blocking it
        if (!connectedLatch.await(10, TimeUnit.SECONDS))
            throw new RemoteException();
    }

    final void sendHandshake()
    {
        // serviceMessenger must already be set, because it is used without a null check.
        boolean enabled = ApptimizeManager.enabled;
        Bundle bundle = new Bundle();

        bundle.putInt(strings[10], processId);

        Message handshake = Message.obtain();
        handshake.what = 2;
        handshake.replyTo = replyMessenger;

        handshake.setData(bundle);

        boolean done = false;
        int tryNum = 0;
        // The loop makes at most three attempts. On API 15 and up, a RemoteException matching
        // TransientErrors.type sleeps 30 ms and retries. Any other error is logged and ends the
        // loop without counting down the latch, so waiting senders time out.
        while (!done && tryNum < 3) {
            try
            {
                serviceMessenger.send(handshake);
                // Unblocks other threads
                connectedLatch.countDown();
                done = true;
            }
            catch (RemoteException e)
            {
                if (Build.VERSION.SDK_INT >=
                        Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                        && TransientErrors.type.isAssignableFrom(e.getClass())) 
                {
                    try
                    {
                        Thread.sleep(30L);
                    }
                    catch (InterruptedException e1)
                    {
                        if (enabled)
                            Logger.info(logTag, strings[9], e);
                    }
                }
                else
                {
                    Logger.info(logTag, strings[9], e);
                    done = true;
                }
            }
            ++tryNum;
            if (enabled) break;
        }
    }

    /**
     * Each attempt binds and waits for the handshake, then sends. A DeadObjectException resets the
     * connection and drops this message instead of retrying. Transient errors sleep 30 ms and
     * retry, up to three attempts. Other RemoteExceptions, including the bind timeout unless it
     * matches TransientErrors.type, and interrupts are logged and end the loop.
     */
    final void sendWithRetry(Message m)
    {
        boolean enabled = ApptimizeManager.enabled;
        boolean done = false;
        int tryNum = 0;
        while (!done && tryNum < 3) {
            try
            {
                bindAndWait();
                serviceMessenger.send(m);
                done = true;
            }
            catch (DeadObjectException e) {
                resetConnection();
                done = true;
            }
            catch (RemoteException e)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && TransientErrors.type.isAssignableFrom(e.getClass())) {
                    try
                    {
                        Thread.sleep(30L);
                    }
                    catch (InterruptedException ex)
                    {
                        if (enabled)
                            Logger.info(logTag, strings[0], e);
                    }
                }
                else {
                    Logger.info(logTag, strings[0], e);
                    done = true;
                }
            }
            catch (InterruptedException e)
            {
                Logger.info(logTag, strings[1], e);
                done = true;
            }
            ++tryNum;
            if (enabled) break;
        }
    }

    @Override
    public void reportCall(
            String filename,
            String methodname,
            long cookie,
            Object[] params)
    {
        CryptoUtils.verifySerializable(params);

        Bundle bundle = new Bundle();
        bundle.putString(strings[3], filename);
        bundle.putString(strings[2], methodname);
        bundle.putLong(strings[4], cookie);
        bundle.putInt(strings[6], processId);
        // The whole Object[] is stored as one Serializable value, so every element must serialize
        // to cross the process boundary.
        bundle.putSerializable(strings[5], params);

        Message message = Message.obtain();
        // The what codes used in this class are 1 for a call, 2 for the handshake, 3 for a result,
        // 4 for registration, 5 for shutdown and 6 for finish.
        message.what = 1;
        message.setData(bundle);
        // In the service process the call goes to registry.dispatchMessage with no IPC. The queued
        // send below is then skipped unless ApptimizeManager.enabled is set.
        if (registry.checkIsServiceProcess())
        {
            registry.dispatchMessage(message);
            if (!ApptimizeManager.enabled) return;
        }
        serialExecutor.submit(new MessageHandlerRunnable(this, message));
    }

    /**
     * Resets the target for the named class, then compares the incoming cookie with its version,
     * all under the target's lock. On a mismatch, the pending DelayedSync is cancelled and a new
     * one is scheduled 2 s later, so a burst collapses into one sync. For example, changes at 0 s
     * and 1.5 s leave only the sync due at 3.5 s. On a match, any pending sync is cancelled and
     * removed.
     */
    final void handleChange(Message m)
    {
        Bundle b = m.getData();
        String className = b.getString(strings[8]);
        long cookie = b.getLong(strings[7]);

        SharedObject handler = registry.getHandler(className);

        VersionedObject tc = handler.getTarget();
        synchronized (tc){

            tc.reset();
            long currentTime = tc.getVersion();

            // On a mismatch, (re)schedule a delayed sync for this class
            if (cookie != currentTime)
            {
                Future future = pendingFutures.get(className);
                if (future != null)
                {
                    // cancel(false) stops a sync that hasn't started but lets one already running
                    // finish.
                    future.cancel(false);
                }
                DelayedSync ds = new DelayedSync(this, className, cookie, currentTime);
                pendingFutures.put(className, AsyncExecutors.scheduledExecutor.schedule(ds, 2000,
                        TimeUnit.MILLISECONDS));
                if (!ApptimizeManager.enabled) return;
            }
            Future future = pendingFutures.get(className);
            if (future != null)
            {
                future.cancel(false);
                pendingFutures.remove(className);
            }
        }
    }

    /**
     * Compares an incoming result's cookie with the value version the local handler computes for
     * the same method and params. A mismatch is logged and reported as ErrorCode.MISMATCH, except
     * for the method named by strings[16].
     */
    void handleResult(final Message message) {
        Bundle b = message.getData();
        String filename = b.getString(strings[17]);
        String methodname = b.getString(strings[21]);
        long cookie = b.getLong(strings[20]);
        Object[] params = (Object[])b.getSerializable(strings[19]);

        final SharedObject asyncHandler = registry.getHandler(filename);

        long expectedCookie = asyncHandler.getValueVersion(methodname, params);

        if (cookie != expectedCookie
                && !methodname.equals(strings[16])) {
            Logger.warn(logTag, String.format(
                    strings[18],
                    methodname, filename, Arrays.toString(params), cookie, expectedCookie));
            eventReporter.report(ErrorCode.MISMATCH,
                    new MismatchEvent(this, filename, methodname, params, cookie, expectedCookie));
        }
    }

    @Override
    public void setListener(PidClaimListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void sendRegistration()
    {
        // The PID goes in arg1, and replyMessenger is set as replyTo.
        Message message = Message.obtain();
        message.what = 4;
        message.arg1 = android.os.Process.myPid();
        message.replyTo = replyMessenger;
        serialExecutor.submit(new MessageHandlerRunnable(this, message));
    }

    @Override
    public void sendShutdown()
    {
        Message message = Message.obtain();
        // The PID goes in arg1; unlike registration, no replyTo is set.
        message.what = 5;
        message.arg1 = android.os.Process.myPid();
        serialExecutor.submit(new MessageHandlerRunnable(this, message));
    }

    @Override
    public void sendFinish()
    {
        // The closed flag makes finish a one-time send, and later calls return early.
        if (closed) return;
        closed = true;

        Message msg = Message.obtain();
        msg.what = 6;
        serialExecutor.submit(new MessageHandlerRunnable(this, msg));
    }

    @Override
    public void reportResult(
            String filename,
            String methodname,
            long cookie,
            Object[] params)
    {
        CryptoUtils.verifySerializable(params);

        Bundle bundle = new Bundle();
        bundle.putString(strings[13], filename);
        bundle.putString(strings[15], methodname);
        bundle.putLong(strings[12], cookie);
        bundle.putInt(strings[11], processId);
        bundle.putSerializable(strings[14], params);

        Message message = Message.obtain();
        message.what = 3;
        message.setData(bundle);
        // Unlike reportCall, a result in the service process goes through registry.sendMessage
        // rather than dispatchMessage. The queued send is skipped unless ApptimizeManager.enabled
        // is set.
        if (registry.checkIsServiceProcess())
        {
            registry.sendMessage(message);
            if (!ApptimizeManager.enabled) return;
        }
        MessageHandlerRunnable task = new MessageHandlerRunnable(this, message);
        serialExecutor.submit(task);
    }
}
