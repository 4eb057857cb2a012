package jaltenix.css.oracle.ebs.migration.impl.playback;

import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.oracle.ebs.environment.OracleEBSEnvironment;
import jaltenix.css.remote.RemoteExecutionLifecycleFactory;
import jaltenix.css.remote.RemoteExecutionPlan;
import jaltenix.css.remote.RemoteExecutionResult;
import jaltenix.css.remote.endpoint.EndPoint;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Follows the playback log on the forms servers until the playback completes or fails. What each
 * server's log gains past its size before the run is appended to the same log in the step output.
 */
public class PlaybackExecutionMonitor
{
    private static final FlexLogger LOG = FlexLogger.getLogger(PlaybackExecutionMonitor.class.getName());

    private static final long   POLL_INTERVAL_MILLIS = 3000;
    private static final long   TIMEOUT_MILLIS       = 7 * 60 * 1000;
    private static final String COMPLETE_MARKER      = "PLAYBACK COMPLETE";
    private static final String FORMS_ERROR_PREFIX   = "FRM-";

    private final MigrationExecutionContext        mExecutionContext;
    private final PlaybackFormsServerScriptBuilder mScriptBuilder;
    private final Map<Long, Long>                  mReadOffsets;
    private final String                           mLogFileName;
    private final List<EndPoint>                   mEndpoints;
    private final Path                             mOutputLogFile;
    private final PlaybackLauncher                 mLauncher;
    private boolean                                mCompleted;
    private boolean                                mFailed;

    /**
     * @param pExecutionContext  the step's execution context
     * @param pEnvironment       the environment of the forms servers
     * @param pInitialSizes      size of each endpoint's log before the run, by endpoint id
     * @param pLogFileName       the user's playback log file name
     * @param pEndpoints         the forms server endpoints
     * @param pOutputDir         the folder receiving the log
     * @param pLauncher          the launcher of the forms JNLP
     */
    public PlaybackExecutionMonitor(MigrationExecutionContext pExecutionContext, OracleEBSEnvironment pEnvironment,
                                    Map<Long, Long> pInitialSizes, String pLogFileName, List<EndPoint> pEndpoints,
                                    Path pOutputDir, PlaybackLauncher pLauncher)
    {
        mExecutionContext = pExecutionContext;
        mScriptBuilder = new PlaybackFormsServerScriptBuilder(pEnvironment);
        mReadOffsets = new HashMap<>(pInitialSizes);
        mLogFileName = pLogFileName;
        mEndpoints = pEndpoints;
        mOutputLogFile = pOutputDir.resolve(pLogFileName);
        mLauncher = pLauncher;
    }

    /**
     * Polls the logs every few seconds. Succeeds on a {@code PLAYBACK COMPLETE} line when no
     * {@code FRM-} line was seen; fails on an {@code FRM-} line, when the launcher ended without
     * completion, or after 7 minutes.
     *
     * @return true when the playback completed without forms errors
     */
    public boolean monitor()
    {
        final String methodName = "monitor";
        LOG.logInfoEntering(methodName, mLogFileName);
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true)
        {
            // Read before fetching: a launcher seen ended has written all it will write.
            boolean launcherEnded = !mLauncher.isRunning();
            for (EndPoint endpoint : mEndpoints)
            {
                fetchNewLogText(endpoint, launcherEnded);
            }
            if (mFailed || mCompleted)
            {
                break;
            }
            if (launcherEnded)
            {
                LOG.logWarning(methodName, "The forms JNLP launch ended before the playback completed");
                break;
            }
            if (System.currentTimeMillis() > deadline)
            {
                LOG.logWarning(methodName, "The playback did not complete within {0} minutes", TIMEOUT_MILLIS / 60000);
                break;
            }
            FlexCommonUtils.sleep(POLL_INTERVAL_MILLIS);
            if (Thread.currentThread().isInterrupted())
            {
                break;
            }
        }
        boolean succeeded = mCompleted && !mFailed;
        LOG.logInfoExiting(methodName, succeeded);
        return succeeded;
    }

    // Copies the endpoint's log to the local output folder and appends the complete lines it gained
    // (every byte once the launcher has ended) to the step output's log.
    private void fetchNewLogText(EndPoint pEndpoint, boolean pReadAll)
    {
        final String methodName = "fetchNewLogText";
        RemoteExecutionPlan plan = new RemoteExecutionPlan(mExecutionContext, pEndpoint);
        Path localLog = Path.of(plan.getLocalContext().getOutputDirectory(), mLogFileName);
        try
        {
            Files.deleteIfExists(localLog);
            RemoteExecutionResult result = RemoteExecutionLifecycleFactory.createRemoteExecutionLifecycle(plan)
                    .executeLifecycle(mScriptBuilder.buildFetchLogCommands(pEndpoint, plan.getRemoteContext().getOutputDirectory(),
                                                                           mLogFileName));
            if (result.getExitCode() != 0)
            {
                LOG.logWarning(methodName, "Fetching the playback log from endpoint [{0}] failed with exit code {1}: {2}",
                               pEndpoint.getEndPointId(), result.getExitCode(), String.join("\n", result.getLogs()));
                return;
            }
            if (!Files.isRegularFile(localLog))
            {
                return;
            }
            long offset = mReadOffsets.getOrDefault(pEndpoint.getEndPointId(), 0L);
            byte[] newBytes;
            try (RandomAccessFile file = new RandomAccessFile(localLog.toFile(), "r"))
            {
                if (file.length() <= offset)
                {
                    return;
                }
                newBytes = new byte[(int) (file.length() - offset)];
                file.seek(offset);
                file.readFully(newBytes);
            }
            int length = newBytes.length;
            if (!pReadAll)
            {
                while (length > 0 && newBytes[length - 1] != '\n')
                {
                    length--;
                }
            }
            if (length == 0)
            {
                return;
            }
            mReadOffsets.put(pEndpoint.getEndPointId(), offset + length);
            String newText = new String(newBytes, 0, length, StandardCharsets.UTF_8);
            Files.writeString(mOutputLogFile, newText, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                              StandardOpenOption.APPEND);
            for (String line : newText.split("\\R"))
            {
                if (line.trim().startsWith(FORMS_ERROR_PREFIX))
                {
                    LOG.logWarning(methodName, "Forms error in playback log of endpoint [{0}]: {1}", pEndpoint.getEndPointId(), line);
                    mFailed = true;
                }
                else if (line.trim().equals(COMPLETE_MARKER))
                {
                    mCompleted = true;
                }
            }
        }
        catch (Exception e)
        {
            LOG.logWarning(methodName, e, "Failed to read the playback log of endpoint [{0}]", pEndpoint.getEndPointId());
        }
    }
}
