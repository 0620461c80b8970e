/*
 * Guards shared state with two locks taken in order: a ReentrantLock for the threads of this
 * process, then, on the outermost open only, an exclusive lock on the file for other processes.
 * Nested open and close pairs on one thread only change the hold count, and the outermost close
 * frees the file lock and the file before the thread lock.
 */
package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Excludes the other processes (an exclusive lock on a file) and the other threads of this one while the shared
 * state is used. Re-entrant within a thread.
 */
class FileLockStoreGuard implements StoreGuard {
    private final File file;
    private final ReentrantLock lock = new ReentrantLock();
    private RandomAccessFile access;
    private FileLock fileLock;

    FileLockStoreGuard(File file) {
        this.file = file;
    }

    @Override
    public void open() throws IOException {
        lock.lock();
        // A nested open relies on the file lock the outer one took; locking the file again from
        // this process would fail as an overlapping lock.
        if (lock.getHoldCount() > 1) {
            return;
        }
        try {
            access = new RandomAccessFile(file, "rw");
            fileLock = access.getChannel().lock();
        } catch (IOException e) {
            // Undoes the thread lock taken above, so a failed open leaves the hold count as it
            // was.
            release();
            throw e;
        } catch (RuntimeException e) {
            release();
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        // A close with no matching open on this thread does nothing.
        if (!lock.isHeldByCurrentThread()) {
            return;
        }
        if (lock.getHoldCount() > 1) {
            lock.unlock();
            return;
        }
        try {
            if (fileLock != null) {
                fileLock.release();
            }
        } finally {
            // In finally so the thread lock is freed even if releasing the file lock throws.
            release();
        }
    }

    private void release() throws IOException {
        try {
            if (access != null) {
                access.close();
            }
        } finally {
            access = null;
            fileLock = null;
            lock.unlock();
        }
    }
}
