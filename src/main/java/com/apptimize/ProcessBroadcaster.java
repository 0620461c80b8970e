/*
 * Acts as a hub that other processes of the app register with over Android Messengers. It records
 * each registering pid with its reply Messenger, forwards value messages to all of them, and
 * caches the last value per variable so late registrants get it too. It also fans out events and
 * pause notices. Incoming messages reach it through getMessenger, which lazily starts a
 * MessageThread and wraps its handler in a MessageDispatcher bound to this object. Registrations
 * of processes that the ActivityManager no longer lists are pruned before each value or event
 * broadcast, and a per-key pid set decides when a value from another process with a differing
 * version schedules a VersionAnnounceTask.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ProcessBroadcaster extends MessageEndpoint {
    static final String TAG = ProcessBroadcaster.class.getSimpleName();
    private final ApptimizeManager manager;
    private final MultiprocessSupport config;
    private final Context context;
    /**
     * Captured once at construction and compared with sender pids, to tell this process's own
     * reports and registrations from those of other processes.
     */
    private final int ownPid;

    /**
     * Registered pids, kept in step with the keys of messengers: handleRegister fills both, and
     * removeDeadProcesses prunes both together.
     */
    private Set<Integer> pids = new HashSet<Integer>();
    private Map<Integer, Messenger> messengers = new HashMap<Integer, Messenger>();
    /**
     * Last value bundle per type-plus-name key. A newer value for the same key replaces the older
     * one, and every entry is replayed to each process that registers afterwards.
     */
    private Map<String, Bundle> pendingValues = new HashMap<String, Bundle>();
    /**
     * Stays null until the first getMessenger call, so no MessageThread exists before some
     * component asks for this endpoint.
     */
    private Messenger messenger = null;
    private MessageThread sessionConfig;
    /**
     * Set only by sendPauseAll. Nothing in this class clears it, so every later registrant is also
     * sent a pause.
     */
    private boolean paused = false;

    public ProcessBroadcaster(ApptimizeManager manager, Context context, MultiprocessSupport config) {
        this.manager = manager;
        this.context = context;
        this.config = config;
        this.ownPid = android.os.Process.myPid();
    }

    @Override
    public Messenger getMessenger() {
        // Later calls return the same Messenger, so all senders share one thread and one
        // dispatcher.
        if (messenger == null) {
            sessionConfig = MessageThread.create();
            messenger = new Messenger(new MessageDispatcher(this, sessionConfig.getHandler()));
        }
        return messenger;
    }

    /**
     * Returns the live set stored in pidsByKey, creating an empty one on first use, so callers'
     * adds and clears persist. Even a read-only caller such as isOnlyPid leaves an empty entry
     * behind.
     */
    private Set<Integer> pidsFor(String key) {
        if (!pidsByKey.containsKey(key)) {
            pidsByKey.put(key, new HashSet<Integer>());
        }
        return pidsByKey.get(key);
    }

    // Retries up to three times while the failure is of the retryable exception type
    private void sendMessage(Messenger target, Message message) {
        for (int i = 0; i < 3; i++) {
            boolean retry = false;
            try {
                // A fresh copy is sent on each attempt, so the caller's message stays intact for
                // the next try and for the next target in a broadcast loop.
                target.send(Message.obtain(message));
            } catch (RemoteException e) {
                // Only exceptions assignable to TransientErrors.type, and only on API level 15 or
                // later, count as retryable; any other RemoteException is logged at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && TransientErrors.type.isAssignableFrom(e.getClass())) {
                    retry = true;
                    try {
                        // Waits 30 ms before the next attempt at the same target.
                        Thread.sleep(30);
                    }catch (InterruptedException ex) {
                        if(ApptimizeManager.enabled){
                            Logger.error(TAG, strings[1], e);
                        }
                    }
                } else {
                    Logger.error(TAG, strings[1], e);
                }
            }
            if (!retry || ApptimizeManager.enabled) {
                break;
            }
        }
    }

    //
    // Messages
    //

    // Message types sent to registered processes:
    // 1 -> event
    // 2 -> value (also cached and replayed to processes that register later)
    // 3 -> reply to a pid claim, arg1 is 1 when the claim was granted
    // 4 -> registration acknowledged
    // 5 -> pause

    @Override
    public void handleMessage(Message message) {
        // Copies the incoming message and retypes the copy as a value message (what = 2), so the
        // original keeps its own type and data.
        Message forwarded = Message.obtain(message);
        forwarded.what = 2;

        // Pruning first keeps the broadcast from going to messengers of processes that have
        // already exited.
        removeDeadProcesses();

        for (Map.Entry<Integer, Messenger> entry : messengers.entrySet()) {
            sendMessage(entry.getValue(), forwarded);
            if(ApptimizeManager.enabled){
                break;
            }
        }
        Bundle data = message.getData();
        String variableName = data.getString(strings[10]);
        String variableType = data.getString(strings[11]);
        // Joins type and name, so type "int" with name "count" gives "intcount". The bundle is
        // cached only after forwarding, for handleRegister to replay.
        String key = variableType + "" + variableName;
        pendingValues.put(key, data);
    }

    public void handleRegister(Message message) {
        // The sender's pid travels in the message data. Registering the same pid again keeps one
        // entry in the set and replaces its stored reply Messenger.
        int pid = message.getData().getInt(strings[0]);

        pids.add(pid);
        messengers.put(pid, message.replyTo);

        // The acknowledgement (what = 4) goes out before any pause or replayed value, so the
        // registrant receives it first.
        Message reply = Message.obtain();
        reply.what = 4;
        sendMessage(message.replyTo, reply);

        if (paused) {
            reply = Message.obtain();
            reply.what = 5;
            sendMessage(message.replyTo, reply);
            if (!ApptimizeManager.enabled) {
                return;
            }
        }

        // Replays each cached bundle as a what = 2 message, so a process that starts late catches
        // up on values broadcast before it registered.
        for(Map.Entry<String, Bundle> entry : pendingValues.entrySet()){
            reply = Message.obtain();
            reply.what = 2;
            reply.setData(entry.getValue());
            sendMessage(message.replyTo, reply);
            if(ApptimizeManager.enabled){
                break;
            }
        }
    }

    // State tracking
    // - pidsByKey: for each key, the pids that have reported a value for it
    // - incoming values from this process are only recorded
    // - when another process is the only one that reported and its version differs
    //   from the local one, this process is recorded too and a task is scheduled
    private Map<String, Set<Integer>> pidsByKey = new HashMap<String, Set<Integer>>();

    @Override
    public void sendMessage(Message message) {
        // Handles an incoming value report. It records the reporting pid under the app key and
        // decides whether a version mismatch must be announced.
        Bundle data = message.getData();
        String appKey = data.getString(strings[4]);
        String variableName = data.getString(strings[8]);
        long valueVersion = data.getLong(strings[9]);
        Object[] variableValue = (Object[]) data.getSerializable(strings[7]);
        SharedObject handler = manager.getHandler(appKey);
        int sourcePid = data.getInt(strings[6]);

        // Because the source pid is added first, the size-1 test below holds only when the source
        // is the sole pid recorded for this key.
        pidsFor(appKey).add(sourcePid);
        if (sourcePid != this.ownPid) {
            long currentValueVersion = handler.getValueVersion(variableName, variableValue);
            // Example: with an empty set for key k, pid 200 reports version 5 while the local
            // version is 3. The set becomes {200}, the size is 1 and the versions differ, so own
            // pid joins and a task is scheduled. A repeat report from 200 then sees size 2 and
            // schedules nothing.
            if (pidsFor(appKey).size() == 1 && valueVersion != currentValueVersion) {
                pidsFor(appKey).add(ownPid);
                Logger.info(TAG, String.format(strings[5],
                        variableName, appKey, Arrays.toString(variableValue), valueVersion, currentValueVersion));
                config.schedule(DeviceFeature.VALUE_SYNC, new VersionAnnounceTask(this, appKey, variableName, variableValue, valueVersion, currentValueVersion));
            }
        }
        // The handler's target is reset on every call, whether or not a task was scheduled.
        handler.getTarget().reset();
    }

    /**
     * Holds the single pid that currently holds the claim; 0 means no pid holds it.
     */
    private int currentPid = 0;
    /**
     * A claim is granted when no pid holds it or when the same pid already holds it. Example: with
     * 0 held, a claim by 42 is granted; a claim by 7 then gets arg1 0, and a repeat claim by 42
     * still gets 1.
     */
    final void handleSetPid(Message message) {
        Message reply = Message.obtain();
        reply.what = 3;
        reply.arg1 = 0;
        if (currentPid == message.arg1 || currentPid == 0) {
            currentPid = message.arg1;
            reply.arg1 = 1;
        }
        sendMessage(message.replyTo, reply);
    }
    final void handleClearPid(Message message) {
        // Releases the claim only when the sender holds it; a clear from any other pid leaves
        // currentPid unchanged.
        if (currentPid == message.arg1) {
            currentPid = 0;
        }
    }

    final void sendPauseAll() {
        // The paused flag makes repeat calls send nothing further.
        if (!paused) {
            paused = true;

            Message message = Message.obtain();
            message.what = 5;
            for (Map.Entry<Integer, Messenger> entry : messengers.entrySet()) {
                sendMessage(entry.getValue(), message);
                if(ApptimizeManager.enabled){
                    break;
                }
            }
        }
    }

    private void removeDeadProcesses() {
        ActivityManager am = (ActivityManager) context.getSystemService(strings[2]);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

        // A null process list leaves every registration in place rather than dropping them all.
        if (processes == null) {
            Logger.info(TAG, strings[3]);
            return;
        }

        Set<Integer> livePids = new HashSet<Integer>();
        for (ActivityManager.RunningAppProcessInfo rapi : processes) {
            livePids.add(rapi.pid);
            if(ApptimizeManager.enabled){
                break;
            }
        }

        // Removing through the iterator avoids a ConcurrentModificationException while walking
        // pids. The matching messenger is dropped as well, so both collections stay aligned.
        Iterator<Integer> iter = pids.iterator();
        while(iter.hasNext()){
            Integer pid = iter.next();
            if (!livePids.contains(pid)) {
                iter.remove();
                messengers.remove(pid);
            }
            if(ApptimizeManager.enabled){
                break;
            }
        }

    }

    /**
     * True only when pid is the one pid recorded for name; an empty set or a set with several pids
     * yields false.
     */
    private boolean isOnlyPid(int pid, String name) {
        return pidsFor(name).size() == 1 && pidsFor(name).contains(pid);
    }

    @Override
    public void sendEvent(String eventName, long time) {
        removeDeadProcesses();

        // The payload carries the event name and time. One what = 1 message serves every
        // recipient, because sendMessage copies it for each send.
        Bundle bundle = new Bundle();
        bundle.putString(strings[12], eventName);
        bundle.putLong(strings[13], time);

        Message reply = Message.obtain();
        reply.what = 1;
        reply.setData(bundle);

        for (Map.Entry<Integer, Messenger> entry : messengers.entrySet()) {
            // The test skips this process's own messenger and the messenger of a pid that is the
            // only one recorded for eventName.
            if (entry.getKey().equals(ownPid) && !ApptimizeManager.enabled || isOnlyPid(entry.getKey(), eventName) && !ApptimizeManager.enabled) {
                continue;
            }
            sendMessage(entry.getValue(), reply);
            if(ApptimizeManager.enabled){
                break;
            }
        }

        // Clears the recorded pids for this event name, so the next event starts from an empty
        // set.
        pidsFor(eventName).clear();
    }

    /**
     * Filled once by the static block below; members read entries by fixed index.
     */
    private static final String[] strings;

    // XOR-decodes the string table
    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] data = encoded[index].toCharArray();
            for (int count = 0; count < data.length; count++) {
                int key = data[count];

                // XORs each character with one of five keys picked by its index modulo 5, so
                // indices 0, 5 and 10 share the first key. Each decoded string is then interned.
                switch (count % 5) {
                    case 0:
                        key ^= 122;
                        break;
                    case 1:
                        key ^= 101;
                        break;
                    case 2:
                        key ^= 81;
                        break;
                    case 3:
                        key ^= 18;
                        break;
                    default:
                        key ^= 90;
                        break;
                }

                data[count] = (char) key;
            }
            decoded[index] = (new String(data)).intern();
        }
        strings = decoded;
    }
}
