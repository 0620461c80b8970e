/*
 * Tests the client and broadcaster that pass messages between processes over a bound service. The
 * shadow application hands a chosen binder to bindService, and ShadowProcess sets the pid each
 * client reports. setUp builds the manager and multiprocess config that every client shares.
 * bindBroadcaster makes one broadcaster's messenger answer all binds, client() sets the pid before
 * it builds and binds a client, and await idles the main looper in a loop so that connection
 * callbacks and messages posted there get delivered.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.lang.reflect.Proxy;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/**
 * Clients bound to the SDK's service, built as ApptimizeManager.start builds them. The service's broadcaster is
 * bound directly: start() itself stops in AppEnvironment.getCurrentProcessName (hidden system service name).
 */
@RunWith(RobolectricTestRunner.class)
public class MultiprocessServiceTest {
    private Application app;
    private ApptimizeManager manager;
    private MultiprocessSupport config;
    /**
     * Registered with the shadow application, so a bindService for this component gets the binder
     * given for it.
     */
    private final ComponentName service = new ComponentName("com.example.host", ApptimizeService.class.getName());

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSdk.reset();
        Apptimize.prepare(app);
        manager = Apptimize.environment.getOptions();
        config = new MultiprocessSupport(Apptimize.environment);
    }

    private void bindBroadcaster() {
        ProcessBroadcaster broadcaster = new ProcessBroadcaster(manager, app, config);
        // Every client bound afterwards talks to this one broadcaster.
        shadowOf(app).setComponentNameAndServiceForBindService(service, broadcaster.getMessenger().getBinder());
    }

    private RemoteServiceClient client(int pid, PidClaimListener listener) {
        // Set before the client is built and bound, so its handshake carries this pid.
        ShadowProcess.setPid(pid);
        RemoteServiceClient client = new RemoteServiceClient(manager, app, config);
        client.setListener(listener);
        client.bind();
        return client;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // A five-second deadline. The 2 ms sleep lets other threads work between looper idles.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
    }

    @Test
    public void twoClientsRegisterAndOnesFinishPausesBoth() throws Exception {
        bindBroadcaster();
        RemoteServiceClient b = client(102, null);
        // Idling here lets b connect before a exists.
        shadowOf(Looper.getMainLooper()).idle();
        RemoteServiceClient a = client(101, null);
        // A's finish waits in its executor until A is connected (and registered by its handshake).
        a.sendFinish();
        // Cleared so that only a close after this point ends the wait.
        a.closed = false;
        await(() -> a.closed && b.closed);

        RemoteServiceClient late = client(103, null);
        // A client that binds after the finish is closed too.
        await(() -> late.closed);
    }

    /** Answers to pid claims, as the client's listener is told them. */
    static final class Claims implements PidClaimListener {
        /**
         * The listener can be called from another thread, so a blocking queue hands the answers
         * back.
         */
        private final BlockingQueue<Boolean> answers = new LinkedBlockingQueue<>();

        @Override
        public void notifyOn() {
            answers.add(true);
        }

        @Override
        public void notifyOff() {
            answers.add(false);
        }

        boolean claim(RemoteServiceClient client, int pid) throws InterruptedException {
            ShadowProcess.setPid(pid);
            client.sendRegistration();
            // A null after five seconds means the claim got no answer.
            Boolean answer = answers.poll(5, TimeUnit.SECONDS);
            assertNotNull("no answer", answer);
            return answer;
        }
    }

    @Test
    public void pidClaimIsGrantedToOneProcessUntilReleased() throws Exception {
        bindBroadcaster();
        Claims claimsA = new Claims();
        Claims claimsB = new Claims();
        RemoteServiceClient a = client(101, claimsA);
        RemoteServiceClient b = client(102, claimsB);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(claimsA.claim(a, 101));
        assertEquals(false, claimsB.claim(b, 102));
        ShadowProcess.setPid(102);
        // Pid 102 does not hold the claim, so the next two claims still go as before: b refused, a
        // granted.
        b.sendShutdown(); // not the holder: no effect
        assertEquals(false, claimsB.claim(b, 102));
        assertTrue(claimsA.claim(a, 101));

        ShadowProcess.setPid(101);
        a.sendShutdown();
        // Sent after the release through the same client, so the service sees them in this order.
        assertTrue(claimsA.claim(a, 103));
        assertEquals(false, claimsB.claim(b, 102));
    }

    @Test
    public void clientRetriesATransientErrorAndRebindsAfterADeadObject() throws Exception {
        Queue<RemoteException> failures = new ConcurrentLinkedQueue<>();
        AtomicInteger sends = new AtomicInteger();
        // A proxy binder counts transact calls and throws the next queued failure. Other boolean
        // methods answer true and the rest answer null.
        IBinder binder = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[]{IBinder.class},
                (proxy, method, args) -> {
                    if (!method.getName().equals("transact")) {
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    }
                    sends.incrementAndGet();
                    RemoteException failure = failures.poll();
                    if (failure != null) {
                        throw failure;
                    }
                    return true;
                });
        shadowOf(app).setComponentNameAndServiceForBindService(service, binder);
        RemoteServiceClient a = client(101, null);
        await(() -> sends.get() == 1); // the handshake

        // One TransactionTooLargeException costs a retry, so the shutdown takes two transacts:
        // from 1 to 3.
        failures.add(new TransactionTooLargeException());
        a.sendShutdown();
        await(() -> sends.get() == 3);

        // A DeadObjectException is not retried. After one transact (4) the client drops
        // serviceMessenger.
        failures.add(new DeadObjectException());
        a.sendShutdown();
        await(() -> a.serviceMessenger == null);
        assertEquals(4, sends.get());
        a.sendShutdown(); // binds again: a new handshake, then the message
        // 6 = 4 + the new handshake + the shutdown.
        await(() -> sends.get() == 6);
    }

    @Test
    public void aBindingThatNeverConnectsFailsTheSendInsteadOfBlockingTheQueue() throws Exception {
        // bindService for this component never connects. The sender must finish within the
        // 15-second join.
        shadowOf(app).declareComponentUnbindable(service);
        RemoteServiceClient a = client(101, null);
        Thread sender = new Thread(() -> a.sendWithRetry(Message.obtain()));
        sender.start();
        sender.join(15000);
        assertFalse(sender.isAlive());
    }

    @Test
    public void clientsEventGetsPastThePerNameRecordToTheHandlerLookup() throws Exception {
        bindBroadcaster();
        RemoteServiceClient a = client(101, null);
        shadowOf(Looper.getMainLooper()).idle();
        Message event = Message.obtain();
        event.what = 1; // its names read back null, as the hidden Bundle keys leave them
        // The null name is recorded; no handler stands under it (the hidden names register none).
        Throwable stop = TestSdk.uncaughtDuring(() -> a.sendWithRetry(event));
        assertTrue(stop instanceof NullPointerException);
        assertEquals("sendMessage", stop.getStackTrace()[0].getMethodName());
    }
}
