/*
 * Checks that the shared FileSystemLock instance blocks a second thread asking for a directory and
 * name that the first thread already holds. It also checks that the held lock shows up as a file
 * named after the lock with a .lock suffix, and that releasing the lock lets the waiting thread
 * take it.
 */
package jaltenix.css.remote.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The named lock shared by the threads of the JVM.
 */
class FileSystemLockTest {

    @TempDir
    File mLockDir;

    @Test
    void secondLockOnTheSameNameWaitsForTheFirstToBeReleased() throws Exception {
        FileSystemLock lock = FileSystemLock.getInstance();
        lock.lock(mLockDir, "EBS-SYSADMIN");

        CountDownLatch acquired = new CountDownLatch(1);
        Thread second = new Thread(() -> {
            lock.lock(mLockDir, "EBS-SYSADMIN");
            acquired.countDown();
            lock.unlock(mLockDir, "EBS-SYSADMIN");
        });
        second.start();

        // The latch does not count down within half a second, which shows the second thread is
        // blocked.
        assertFalse(acquired.await(500, TimeUnit.MILLISECONDS), "the second lock must wait");
        assertTrue(new File(mLockDir, "EBS-SYSADMIN.lock").exists());
        lock.unlock(mLockDir, "EBS-SYSADMIN");
        assertTrue(acquired.await(5, TimeUnit.SECONDS), "the second lock is taken once the first is released");
        second.join(5000);
        assertEquals(0, acquired.getCount());
    }
}
