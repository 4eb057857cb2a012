package jaltenix.css.oracle.ebs.migration.impl.playback;

import jaltenix.ff.common.core.externalprocess.ExternalProcess;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Runs the process launching the forms JNLP on a thread of its own: the thread starts the process,
 * signals that it started, then waits for its end, so the monitor can ask whether it still runs.
 */
public class PlaybackLauncher
{
    private static final FlexLogger LOG = FlexLogger.getLogger(PlaybackLauncher.class.getName());

    private final ExternalProcess mProcess;
    private final CountDownLatch  mStarted = new CountDownLatch(1);
    private volatile boolean      mRunning;
    private volatile IOException  mStartFailure;

    /**
     * @param pProcess the process launching the JNLP
     */
    public PlaybackLauncher(ExternalProcess pProcess)
    {
        mProcess = pProcess;
    }

    /**
     * Starts the launcher thread.
     */
    public void start()
    {
        mRunning = true;
        Thread thread = new Thread(this::run, "playback-launcher");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Waits until the process has been started.
     *
     * @throws InterruptedException when interrupted while waiting
     * @throws RuntimeException     when the process could not be started
     */
    public void waitForStarted() throws InterruptedException
    {
        mStarted.await();
        if (mStartFailure != null)
        {
            throw new RuntimeException("Failed to launch the forms JNLP", mStartFailure);
        }
    }

    /**
     * @return true while the launched process has not ended
     */
    public boolean isRunning()
    {
        return mRunning;
    }

    private void run()
    {
        final String methodName = "run";
        try
        {
            Process process;
            try
            {
                process = mProcess.start();
            }
            catch (IOException e)
            {
                mStartFailure = e;
                return;
            }
            finally
            {
                mStarted.countDown();
            }
            int exitCode = process.waitFor();
            LOG.logInfo(methodName, "Forms JNLP launch process ended with exit code {0}", exitCode);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        finally
        {
            mRunning = false;
        }
    }
}
