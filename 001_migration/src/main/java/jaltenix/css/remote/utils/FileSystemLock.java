package jaltenix.css.remote.utils;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.logging.FlexLogger;

/**
 * Named locks shared by the threads of this JVM and by other processes: a lock is the file
 * {@code <dir>/<name>.lock}, held with a {@link FileChannel} lock. Within the JVM a semaphore per
 * file makes a second {@link #lock} wait (a file lock alone would throw there).
 */
public final class FileSystemLock {

    private static final FlexLogger LOG = FlexLogger.getLogger(FileSystemLock.class.getName());
    private static final FileSystemLock INSTANCE = new FileSystemLock();

    private final Map<String, Semaphore> mSemaphores = new ConcurrentHashMap<>();
    private final Map<String, FileLock> mFileLocks = new ConcurrentHashMap<>();

    private FileSystemLock() {
    }

    /**
     * @return the lock registry of this JVM
     */
    public static FileSystemLock getInstance() {
        return INSTANCE;
    }

    /**
     * Takes the named lock, waiting while another thread or process holds it.
     *
     * @param pDirectory the directory of the lock file (created when missing)
     * @param pName      the lock name
     */
    public void lock(File pDirectory, String pName) {
        String methodName = "lock";
        String key = getLockFile(pDirectory, pName).getAbsolutePath();
        Semaphore semaphore = mSemaphores.computeIfAbsent(key, pKey -> new Semaphore(1));
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new FlexRuntimeException("Interrupted while waiting for lock " + key, e);
        }
        FileChannel channel = null;
        try {
            pDirectory.mkdirs();
            channel = FileChannel.open(new File(key).toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            mFileLocks.put(key, channel.lock());
            LOG.logFine(methodName, "Locked {0}", key);
        } catch (IOException | RuntimeException e) {
            closeQuietly(channel);
            semaphore.release();
            throw new FlexRuntimeException("Failed to lock " + key, e);
        }
    }

    /**
     * Releases the named lock; nothing happens when it is not held.
     *
     * @param pDirectory the directory of the lock file
     * @param pName      the lock name
     */
    public void unlock(File pDirectory, String pName) {
        String methodName = "unlock";
        String key = getLockFile(pDirectory, pName).getAbsolutePath();
        FileLock fileLock = mFileLocks.remove(key);
        if (fileLock == null) {
            LOG.logWarning(methodName, "Lock {0} is not held", key);
            return;
        }
        try {
            fileLock.release();
            fileLock.channel().close();
        } catch (IOException e) {
            LOG.logWarning(methodName, e, "Failed to release lock {0}", key);
        } finally {
            mSemaphores.get(key).release();
        }
        LOG.logFine(methodName, "Unlocked {0}", key);
    }

    private static void closeQuietly(FileChannel pChannel) {
        try {
            if (pChannel != null) {
                pChannel.close();
            }
        } catch (IOException e) {
            LOG.logFine("closeQuietly", "Ignoring failure to close a lock file: {0}", e.getMessage());
        }
    }

    private static File getLockFile(File pDirectory, String pName) {
        return new File(pDirectory, pName + ".lock");
    }
}
