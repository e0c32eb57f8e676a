/*
 * Wraps a read-write lock so that many calls can run together, while Session.endSession waits for
 * all of them and then runs alone.
 */
package bea.jolt;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A lock that calls share, and that ending the session holds alone.
 */
class LockMonitor {

    private ReentrantReadWriteLock l_lock = new ReentrantReadWriteLock();

    void getShareLock() {
        l_lock.readLock().lock();
    }

    void getExclusiveLock() {
        l_lock.writeLock().lock();
    }

    /* Releases the exclusive lock if this thread holds it, else a share lock. */
    void releaseLock() {
        if (l_lock.isWriteLockedByCurrentThread())
            l_lock.writeLock().unlock();
        else
            l_lock.readLock().unlock();
    }
}
