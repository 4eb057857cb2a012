/*
 * Runs an Oracle EBS forms playback for one migration step. It checks the environment settings,
 * takes a file-system lock for the environment and app user, and applies user session profile
 * overrides. It then stages and deploys the playback file to each forms server, recording how
 * large the user's playback log already is. Next it opens the function in a Playwright-driven
 * Chromium browser to download the form JNLP and launches that JNLP with Java Web Start, after
 * which a monitor decides success. Nested finally blocks restore profiles, end the launcher
 * process and remove the remote playback files before the lock is released.
 */
package jaltenix.css.oracle.ebs.migration.impl.playback;

import jaltenix.core.browser.automation.PlaywrightBrowserManager;
import jaltenix.css.core.environment.EnvironmentConnectionException;
import jaltenix.css.core.environment.EnvironmentFetchingException;
import jaltenix.css.core.util.CoreUtils;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.playwright.PlaywrightDriver;
import jaltenix.css.oracle.ebs.environment.OracleApiSessionContext;
import jaltenix.css.oracle.ebs.environment.OracleEBSEnvironment;
import jaltenix.css.oracle.ebs.migration.impl.browser.OracleEBSDriver;
import jaltenix.css.oracle.ebs.migration.impl.playback.profile.PlaybackUserSessionProfileManager;
import jaltenix.css.remote.RemoteExecutionLifecycleFactory;
import jaltenix.css.remote.RemoteExecutionPlan;
import jaltenix.css.remote.RemoteExecutionResult;
import jaltenix.css.remote.endpoint.EndPoint;
import jaltenix.css.remote.lifecycle.RemoteExecutionLifecycle;
import jaltenix.css.remote.utils.FileSystemLock;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.externalprocess.ExternalProcess;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;

public class PlaybackExecutionProcessor {
    private final static FlexLogger LOG = FlexLogger.getLogger(PlaybackExecutionProcessor.class.getName());

    /**
     * Together with PROCESS_WAIT_INTERVAL this bounds the wait for the JNLP launch process to exit
     * on its own: 10 polls of 1000 ms, so about 10 seconds before it is destroyed.
     */
    private final static int MAX_PROCESS_WAIT_ATTEMPTS = 10;
    private final static long PROCESS_WAIT_INTERVAL = 1000;

    private final MigrationPlaybackFile mPlaybackFile;
    private final OracleEBSEnvironment mEnvironment;
    private final MigrationExecutionContext mExecutionContext;
    /**
     * Builds the remote deploy and cleanup command lists and supplies the user-specific playback
     * and log file names, so deployment and cleanup work on the same remote files.
     */
    private final PlaybackFormsServerScriptBuilder mScriptBuilder;
    /**
     * Stays null until initiateFormJnlpFile runs, which is why cleanupFormsJnlpProcess checks it
     * for null before touching the process.
     */
    private ExternalProcess mJnlpLaunchProcess;
    /**
     * Created in initiateFormJnlpFile and handed to the execution monitor, so the launch step must
     * run before monitoring.
     */
    private PlaybackLauncher mPlaybackLauncher;

    private final String mResponsibilityName;
    private final String mFunctionName;
    private final MigrationStep mStep;

    /**
     * Constructor for PlaybackExecutionProcessor with responsibility and function names.
     * 
     * @param pPlaybackFile The playback file to process
     * @param pEnvironment The Oracle EBS environment
     * @param pExecutionContext The migration execution context
     * @param pStep The migration step being executed
     * @param pResponsibilityName The responsibility name for EBS navigation
     * @param pFunctionName The function name for EBS navigation
     */
    public PlaybackExecutionProcessor(MigrationPlaybackFile pPlaybackFile, OracleEBSEnvironment pEnvironment,
                                      MigrationExecutionContext pExecutionContext, MigrationStep pStep,
                                      String pResponsibilityName, String pFunctionName) {

        mPlaybackFile = pPlaybackFile;
        mEnvironment = pEnvironment;
        mExecutionContext = pExecutionContext;
        mScriptBuilder = new PlaybackFormsServerScriptBuilder(pEnvironment);
        mStep = pStep;
        mResponsibilityName = pResponsibilityName;
        mFunctionName = pFunctionName;
    }
    
    /**
     * Main processing method for playback migration execution.
     * This method handles both the responsibility navigation and playback file execution.
     */
    public void process() {
        final String methodName = "process";
        LOG.logInfoEntering(methodName);

        // Captured once here and later passed to cleanup, so remote cleanup covers the same server
        // list this run started with.
        List<Long> formsServerIds = mEnvironment.getFormsServers();

        // Validation runs before any lock is taken, so a misconfigured environment fails without
        // touching the lock directory.
        validateInputs();

        // Lock on the combination of environment name and app username on which the step is run
        String lockFileName = String.format("%s-%s", mEnvironment.getName(), mEnvironment.getAppUsername().toUpperCase());
        // For example, environment DEV and app user sysadmin give the lock name DEV-SYSADMIN;
        // upper-casing makes user names that differ only in case share one lock.
        LOG.logFinest(methodName, "Using lock file name {0}", lockFileName);
        File lockDir = Paths.get(mExecutionContext.getApplicationRootDirectory(), "locks", "playback").toFile();
        FlexFileUtils.ensureDirectory(lockDir);
        FileSystemLock lock = FileSystemLock.getInstance();
        try {
            LOG.logInfo(methodName, "Locking file: " + lockDir + "/" + lockFileName);
            // The lock is held through execution and all cleanup and is released only in the outer
            // finally, so a second run for the same environment and user waits here.
            lock.lock(lockDir, lockFileName);

            // Created inside the outer try, so the lock is still released if the EBS user id
            // lookup fails; no profiles have been applied at that point, so there is nothing to
            // restore.
            PlaybackUserSessionProfileManager profileManager = createProfileManager();
            try {
                // Applied inside the inner try so restoreProfiles runs even when applying fails
                // partway or any later step throws.
                profileManager.applyProfiles();
                // Stage named playback file into remote servers Input directory
                RemoteExecutionPlan remotePlan = stagePlaybackFileForRemoteServers();
                // Deployment reads the file name and the log name pattern from here and from the
                // script builder, so the remote file names match what cleanup later removes.
                String playbackFileName = mPlaybackFile.getFileName();
                String userPlaybackLogFileName = mScriptBuilder.getUserPlaybackLogFileName();
                // Maps each forms server id to the byte length its playback log had before this
                // run; the monitor receives these baselines alongside the log name.
                Map<Long, Long> initialLogFileSizesByEndpoint =
                        transferPlaybackFilesAndGetExistingLogFileSizes(playbackFileName, userPlaybackLogFileName);
                
                try {
                    // Clearing the local staging directory happens only after every deployment has
                    // run with the staged file present; a failure here is logged and does not stop
                    // the playback.
                    FileUtils.cleanDirectory(new File(remotePlan.getLocalContext().getInputDirectory()));
                } catch (Exception e) {
                    LOG.logWarning(methodName, e, "Ignoring exception while cleaning remote input directory");
                }

                // Trigger playback execution
                triggerPlaybackFileExecution();
                
                // Monitor playback execution
                List<EndPoint> formsServerEndpoints = mEnvironment.getFormsServers().stream()
                        .map(this::getEndpoint)
                        .toList();
                // The monitor receives the baseline log sizes, the log name, the endpoints in
                // getFormsServers order, the playback file's parent directory and the launcher,
                // and returns whether playback completed successfully.
                boolean playbackSucceeded = new PlaybackExecutionMonitor(mExecutionContext, mEnvironment, 
                                                                         initialLogFileSizesByEndpoint, userPlaybackLogFileName, 
                                                                         formsServerEndpoints, 
                                                                         mPlaybackFile.getFilePath().getParent(),
                                                                         mPlaybackLauncher)
                        .monitor();
                
                // A false result becomes an exception naming the log file, and the finally block
                // below still runs every cleanup step.
                if (!playbackSucceeded) {
                    throw new RuntimeException(String.format("Playback script execution failed or did not complete successfully on forms server. Check the %s log file in the step's output for more details.",
                                                             userPlaybackLogFileName));
                }
            } finally {
                try {
                    // Only RuntimeException is caught and logged, so a failed restore does not
                    // stop the JNLP process cleanup or the remote file cleanup that follow.
                    profileManager.restoreProfiles();
                } catch (RuntimeException e) {
                    LOG.logWarning(methodName, e, "Failed to restore playback user session profile overrides");
                }
                cleanupFormsJnlpProcess();
                // Per-server failures are logged inside this method, so the outer finally still
                // reaches the unlock.
                cleanupPlaybackFilesOnFormsServers(formsServerIds);
            }
        } finally {
            LOG.logInfo(methodName, "Unlocking file: " + lockDir + "\\" + lockFileName);
            lock.unlock(lockDir, lockFileName);
        }

        LOG.logInfoExiting(methodName);
    }

    /**
     * Triggers the execution of the playback file by:
     * 1. Launching a browser
     * 2. Navigating to the specified responsibility
     * 3. Triggering the form via jnlp
     * 4. Launching the jnlp with java web start
     */
    private void triggerPlaybackFileExecution() {
        // STEP 1: Launch browser and navigate to the specified responsibility and form,
        // and download the form jnlp
        Path jnlpPath = launchBrowserAndDownloadJnlpFile();

        // STEP 2: Launch the form jnlp with java web start
        initiateFormJnlpFile(jnlpPath);
    }

    /**
     * Launches java web start on the provided form jnlp file.
     * This method uses the Java 8 home directory configured in the environment.
     *
     * @param pFormJnlpPath Path to the downloaded JNLP file
     */
    private void initiateFormJnlpFile(Path pFormJnlpPath) {
        final String methodName = "initiateFormJnlpFile";
        LOG.logFine(methodName, "Launching java web start to initiate playback execution.");

        // Get and validate the Java 8 home directory
        String java8Home = Java8HomeValidator.validateJava8HomeDirectory(mEnvironment.getJava8HomeDirectory());
        LOG.logInfo(methodName, "Java 8 home directory validated: {0}", java8Home);

        // The script is written to the execution temp directory and replaced on every run with the
        // current JNLP path.
        String launchJnlpScriptFileName = FlexCommonUtils.isWindows() ? "launchJnlpForm.bat" : "launchJnlpForm.sh";
        File launchJnlpScriptFile = new File(Paths.get(mExecutionContext.getTempDirectory(), launchJnlpScriptFileName).toUri());
        // On Windows, javaws is resolved from the inherited PATH. On other systems, timeout sends
        // a stop signal after 360 seconds and kills 10 seconds later, and xvfb-run -a gives javaws
        // a free virtual X display of 1920x1080 at 24-bit depth.
        if (FlexCommonUtils.isWindows()) {
            FlexFileUtils.write(launchJnlpScriptFile, List.of(String.format("javaws \"%s\"", pFormJnlpPath)));
        } else {
            // Run javaws with a timeout and with verbose logging enabled
            FlexFileUtils.write(launchJnlpScriptFile, List.of(
                    String.format("PATH=\"%s/bin\":$PATH", java8Home),
                    String.format("timeout -k 10s 360s xvfb-run -a -s \"-screen 0 1920x1080x24\" javaws -verbose \"%s\"", pFormJnlpPath)));
        }
        // Sets the flag for the owner only; a failure is logged rather than thrown.
        if (!launchJnlpScriptFile.setExecutable(true, true)) {
            LOG.logWarning(methodName, "Could not set executable flag on {0}", launchJnlpScriptFile.getAbsolutePath());
        }

        // The working directory is the script's folder, so the relative ./ invocation finds the
        // script just written.
        mJnlpLaunchProcess = new ExternalProcess(launchJnlpScriptFile.getParentFile(), String.format("./%s", launchJnlpScriptFileName));

        // Set up the Java 8 home directory in the environment
        Map<String, String> environment = new HashMap<>(System.getenv());
        environment.put("JAVA_HOME", java8Home);

        // Apply environment variables to the external process
        for (Map.Entry<String, String> entry : environment.entrySet()) {
            mJnlpLaunchProcess.addEnvironment(entry.getKey(), entry.getValue(), false);
        }

        // Start PlaybackLauncher to run the JNLP process
        mPlaybackLauncher = new PlaybackLauncher(mJnlpLaunchProcess);
        // The launcher runs the external process, and waitForStarted blocks until it reports the
        // form as started.
        mPlaybackLauncher.start();
        
        // Wait for the form to be launched before proceeding
        try {
            mPlaybackLauncher.waitForStarted();
        } catch (InterruptedException pE) {
            // Restores the interrupt flag before converting to an unchecked exception, so callers
            // further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for PlaybackLauncher to start", pE);
        }
    }

    /**
     * Launches a browser, navigates to the provided responsibility and function
     * and downloads the form jnlp file.
     * 
     * @return Path to the downloaded JNLP file
     */
    private Path launchBrowserAndDownloadJnlpFile() {
        final String methodName = "launchBrowserAndDownloadJnlpFile";
        // The download callback cannot assign a local variable, so the saved path is passed out
        // through this holder; if several downloads fire, the last one wins.
        AtomicReference<Path> formPath = new AtomicReference<>();
        PlaywrightDriver driver = new PlaywrightDriver(mExecutionContext, PlaywrightBrowserManager.BrowserEnum.CHROMIUM, true);
        try {
            // Register a callback for handling downloaded files
            driver.getEngine().onDownload(download -> {
                // Define the path for saving the downloaded file
                Path downloadPath = Paths.get(mExecutionContext.getTempDirectory(), download.suggestedFilename());
                // Save to the given path
                download.saveAs(downloadPath);
                LOG.logInfo(methodName, "Downloaded {0}", downloadPath);
                formPath.set(downloadPath);
            });

            LOG.logFiner(methodName, "Launching EBS Responsibility page in the browser.");
            OracleEBSDriver ebsUi = new OracleEBSDriver(driver);
            // Login has to succeed before the responsibility can be expanded; calling the function
            // is what makes EBS send the form JNLP that the callback saves.
            ebsUi.login(mEnvironment);
            ebsUi.expandResponsibilityAndCallFunction(mEnvironment, mResponsibilityName, mFunctionName);

            LOG.logFiner(methodName, "Opened the function form. Waiting 5 seconds to allow form jnlp to download.");
            // Wait for the EBS page to launch and the form jnlp file to download
            FlexCommonUtils.sleep(5000);
            driver.waitForLoad();
        } finally {
            // Closing in finally ends the browser even when login or navigation throws.
            driver.close();
        }

        LOG.logFiner(methodName, "Closed the browser");
        // Null means the download callback never fired before the browser closed.
        if (formPath.get() == null) {
            throw new RuntimeException(String.format("The form jnlp of function [%s] was not downloaded within 5 seconds.", mFunctionName));
        }
        return formPath.get();
    }

    /**
     * Transfers playback files to all forms servers and retrieves initial log file sizes
     * for monitoring execution progress.
     * 
     * @param playbackFileName The base playback file name
     * @param userPlaybackLogFileName Pattern for the playback log file name
     * @return Map of forms server IDs to their initial log file sizes
     */
    private Map<Long, Long> transferPlaybackFilesAndGetExistingLogFileSizes(String playbackFileName, String userPlaybackLogFileName) {
        Map<Long, Long> initialLogFileSizesByEndpoint = new HashMap<>();
        // Servers are handled one after another and the first failure stops the loop; servers
        // already deployed are still cleaned up, because cleanup in process() covers every id.
        for(Long formsServerId : mEnvironment.getFormsServers()) {
            try {
                Long initialLogFileSize = deployPlaybackFileToFormsServer(getEndpoint(formsServerId), playbackFileName, userPlaybackLogFileName);
                // For example, a server whose log already holds 2048 bytes maps to 2048, and a
                // server with no matching log maps to 0.
                initialLogFileSizesByEndpoint.put(formsServerId, initialLogFileSize);
            } catch (FlexCheckedException | IOException e) {
                // Only checked exceptions are wrapped here; the RuntimeException thrown for a
                // non-zero exit code in the deploy step passes through unchanged.
                throw new RuntimeException(String.format("Failed to deploy playback file to forms server endpoint [%s]", formsServerId), e);
            }
        }
        return initialLogFileSizesByEndpoint;
    }

    private RemoteExecutionPlan stagePlaybackFileForRemoteServers() {
        final String methodName = "stagePlaybackFileForRemoteServers";
        try {
            // The first forms server serves only as a reference for finding the local input
            // directory; validateInputs has already ensured the list is not empty.
            EndPoint referenceEndpoint = getEndpoint(mEnvironment.getFormsServers().get(0));
            RemoteExecutionPlan plan = new RemoteExecutionPlan(mExecutionContext, referenceEndpoint);
            File inputDirectory = new File(plan.getLocalContext().getInputDirectory());
            FlexFileUtils.ensureDirectory(inputDirectory);
            File targetFile = new File(inputDirectory, mPlaybackFile.getFileName());
            // The copy keeps the playback file's own name inside the plan's local input directory.
            FlexFileUtils.copyFile(mPlaybackFile.getFilePath().toFile(), targetFile);
            LOG.logInfo(methodName, "Staged playback file to {0}", targetFile.getAbsolutePath());
            return plan;
        } catch (Exception e) {
            // Any failure, from directory creation to the copy, is wrapped with the playback file
            // name.
            throw new RuntimeException("Failed to stage playback file " + mPlaybackFile.getFileName(), e);
        }
    }

    private Long deployPlaybackFileToFormsServer(EndPoint pEndpoint, String pPlaybackFileName, String pUserPlaybackLogFileName)
         throws FlexCheckedException, IOException {
        final String methodName = "deployPlaybackFileToFormsServer";
        LOG.logInfoEntering(methodName, pEndpoint.getName(), pPlaybackFileName);
        // Each endpoint gets its own plan, which provides the remote input and output directories
        // that go into the deploy commands.
        RemoteExecutionPlan plan = new RemoteExecutionPlan(mExecutionContext, pEndpoint);
        String remoteInputDir = plan.getRemoteContext().getInputDirectory();
        String remoteOutputDir = plan.getRemoteContext().getOutputDirectory();

        List<String> commands = mScriptBuilder.buildDeployCommands(pEndpoint, remoteInputDir, remoteOutputDir, pPlaybackFileName, pUserPlaybackLogFileName);
        LOG.logInfo(methodName, "Executing commands: {0}", String.join("\n", commands));

        // Clean the local output directory to clear logs remaining from previous runs of the step,
        // so that only playback logs from this execution are found after the transfer.
        try {
            FileUtils.cleanDirectory(new File(plan.getLocalContext().getOutputDirectory()));
        } catch (Exception e) {
            LOG.logWarning(methodName, e, "Ignoring error while cleaning remote output directory");
        }

        RemoteExecutionLifecycle lifecycle = RemoteExecutionLifecycleFactory.createRemoteExecutionLifecycle(plan);
        // The lifecycle runs the command list against the endpoint; a non-zero exit code aborts
        // with the collected logs in the message.
        RemoteExecutionResult result = lifecycle.executeLifecycle(commands);
        if (result.getExitCode() != 0) {
            throw new RuntimeException(String.format("Playback script file transfer failed with exit code %s. Logs:\n %s",
                    result.getExitCode(), String.join("\n", result.getLogs())));
        }

        // Locate the existing log file on the downloaded files and read its length
        // If it doesn't exist, the value will be 0
        List<File> logFiles = FlexFileUtils.getListOfFilesMatchingRegex(new File(plan.getLocalContext().getOutputDirectory()), pUserPlaybackLogFileName);
        // The log name is used as a regular expression over the local output directory, and only
        // the length of the first matching file is used.
        long initialLogFileSize = 0L;
        if (FlexCommonUtils.isNotEmpty(logFiles)) {
            initialLogFileSize = logFiles.get(0).length();
        }

        LOG.logInfoExiting(methodName, initialLogFileSize);
        return initialLogFileSize;
    }

    private void cleanupFormsJnlpProcess() {
        final String methodName = "cleanupFormsJnlpProcess";
        LOG.logFinerEntering(methodName);
        
        // Cleanup the temp process
        if(mJnlpLaunchProcess != null && mJnlpLaunchProcess.getProcess() != null && mJnlpLaunchProcess.getProcess().isAlive()){
            try {
                // Polls once per second and returns as soon as the process exits; that early
                // return also skips the exiting log line.
                for(int count = 0; count < MAX_PROCESS_WAIT_ATTEMPTS; count++){
                    FlexCommonUtils.sleep(PROCESS_WAIT_INTERVAL);
                    if(!mJnlpLaunchProcess.getProcess().isAlive()){
                        return;
                    }
                }
                if(mJnlpLaunchProcess.getProcess().isAlive()){
                    // The logged wait is (10 * 1000) / 1000 = 10 seconds.
                    LOG.logInfo(methodName, "External process for launching java form was still alive after waiting {0} seconds. Destroying process", (MAX_PROCESS_WAIT_ATTEMPTS * PROCESS_WAIT_INTERVAL)/1000);
                    mJnlpLaunchProcess.destroyProcess();
                }
            } catch (Exception e ){
                // Any exception is logged as a warning so process() can still clean up remote
                // files and release the lock.
                LOG.logWarning(methodName, "Failed to destroy external process for launching java form: {0}", e.getMessage());
            }
        }

        LOG.logFinerExiting(methodName);
    }

    private void cleanupPlaybackFilesOnFormsServers(List<Long> pFormsServerIds) {
        final String methodName = "cleanupPlaybackFilesOnFormsServers";
        LOG.logInfoEntering(methodName);
        // Cleanup the remote playback files on all forms servers
        String userPlaybackFileName = mScriptBuilder.getUserPlaybackFileName();
        String userPlaybackLogFileName = mScriptBuilder.getUserPlaybackLogFileName();
        for (Long formsServerId : pFormsServerIds) {
            try {
                cleanupPlaybackFilesOnFormsServer(getEndpoint(formsServerId), userPlaybackFileName, userPlaybackLogFileName);
            } catch (FlexCheckedException | IOException | RuntimeException e) {
                LOG.logWarning(methodName, "Failed to clean up playback files on forms server endpoint [{0}]: {1}", formsServerId, e.getMessage());
            }
        }
        LOG.logInfoExiting(methodName);
    }

    private void cleanupPlaybackFilesOnFormsServer(EndPoint pEndpoint, String pUserPlaybackFileName, String pUserPlaybackLogFileName)
         throws FlexCheckedException, IOException {
        final String methodName = "cleanupPlaybackFilesOnFormsServer";
        LOG.logInfoEntering(methodName, pEndpoint.getName());
        RemoteExecutionPlan plan = new RemoteExecutionPlan(mExecutionContext, pEndpoint);
        List<String> commands = mScriptBuilder.buildCleanupCommands(pEndpoint, pUserPlaybackFileName, pUserPlaybackLogFileName);
        
        RemoteExecutionLifecycle lifecycle = RemoteExecutionLifecycleFactory.createRemoteExecutionLifecycle(plan);
        RemoteExecutionResult result = lifecycle.executeLifecycle(commands);
        // A non-zero exit code becomes an exception naming the endpoint id, which the caller logs
        // instead of rethrowing.
        if (result.getExitCode() != 0) {
            throw new RuntimeException(String.format("Playback file cleanup failed with exit code %s on endpoint [%s]. Logs:\n %s",
                    result.getExitCode(), pEndpoint.getEndPointId(), String.join("\n", result.getLogs())));
        }
        LOG.logInfoExiting(methodName);
    }

    private EndPoint getEndpoint(Long pEndpointId) {
        // Looks up the id in the execution context's resolved endpoint map; an id missing from the
        // map yields null.
        return mExecutionContext.getResolvedEndpoints().get(pEndpointId);
    }

    private PlaybackUserSessionProfileManager createProfileManager() {
        // Reads the plan's Language replacement token; when it is missing or empty the code falls
        // back to US.
        String planLanguage = (String) mExecutionContext.getReplacementTokens().get("Language");
        if (FlexCommonUtils.isEmpty(planLanguage)) {
            planLanguage = "US";
        }

        // Resolves the numeric EBS user id before building the manager; this throws if the app
        // username matches zero rows or more than one row.
        long ebsUserId = lookupEbsUserId(mEnvironment.getAppUsername());
        // The session context combines the app username, the step's responsibility and the step's
        // module code.
        OracleApiSessionContext sessionContext = new OracleApiSessionContext(
                mEnvironment.getAppUsername(),
                mResponsibilityName,
                mStep.getModuleCode());
        return new PlaybackUserSessionProfileManager(
                mEnvironment,
                ebsUserId,
                planLanguage,
                sessionContext,
                mExecutionContext.getReplacementTokens());
    }

    private long lookupEbsUserId(String pEbsUserName) {
        // The user name is upper-cased and each single quote is doubled before it is placed in the
        // SQL literal; for example ab'c becomes AB''C.
        String sql = String.format("""
                        SELECT user_id
                        FROM   fnd_user
                        WHERE  user_name = '%s'
                        """,
                pEbsUserName.toUpperCase().replace("'", "''"));
        try {
            // Each result row's USER_ID column is converted with CoreUtils.toLong, giving one
            // entry per matching fnd_user row.
            List<Long> userIds = mEnvironment.fetchDataForSql(sql, row -> CoreUtils.toLong(row.get("USER_ID")));
            if (FlexCommonUtils.isEmpty(userIds)) {
                throw new RuntimeException("No EBS user found for name [" + pEbsUserName + "]");
            }
            if (userIds.size() > 1) {
                throw new RuntimeException("Multiple EBS users found for name [" + pEbsUserName + "]");
            }
            return userIds.get(0);
        } catch (EnvironmentConnectionException | EnvironmentFetchingException e) {
            // Connection and fetch failures are wrapped with the user name, so callers only deal
            // with unchecked exceptions.
            throw new RuntimeException("Failed to look up EBS user id for [" + pEbsUserName + "]", e);
        }
    }

    private void validateInputs() {
        // Checks run in a fixed order and the first missing setting throws, so only one problem is
        // reported per run.
        List<Long> formsServerIds = mEnvironment.getFormsServers();

        // Validate that the source environment can support playback execution
        if (FlexCommonUtils.isEmpty(formsServerIds)) {
            throw new RuntimeException("Oracle EBS Forms Server endpoint(s) must be configured for playback migration.");
        }

        if (FlexCommonUtils.isEmpty(mEnvironment.getEnvironmentScript())) {
            throw new RuntimeException("Environment script must be configured for playback migration.");
        }

        if (FlexCommonUtils.isEmpty(mEnvironment.getAppUrl())) {
            throw new RuntimeException("Oracle EBS Application URL must be configured for playback migration.");
        }

        if (FlexCommonUtils.isEmpty(mEnvironment.getAppUsername())) {
            throw new RuntimeException("Oracle EBS Application username must be configured for playback migration.");
        }

        if (FlexCommonUtils.isEmpty(mEnvironment.getAppPassword())) {
            throw new RuntimeException("Oracle EBS Application password must be configured for playback migration.");
        }

        if (FlexCommonUtils.isEmpty(mResponsibilityName)) {
            throw new RuntimeException("Responsibility Name must be configured for playback migration.");
        }

        if (FlexCommonUtils.isEmpty(mFunctionName)) {
            // The message names the step as module code and step name joined by a hyphen, for
            // example [XX-StepName].
            throw new RuntimeException(String.format("Function name for step [%s-%s] must be configured for playback migration.", mStep.getModuleCode(), mStep.getName()));
        }
    }
}
