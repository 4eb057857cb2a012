package jaltenix.ff.common.core.externalprocess;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

/**
 * An operating system process started from a command line in a working directory. The process
 * gets only the environment added with {@link #addEnvironment}; its output and error go to
 * {@code <working dir>/<command file name>.log} (appended).
 */
public class ExternalProcess {

    private static final FlexLogger LOG = FlexLogger.getLogger(ExternalProcess.class.getName());

    private final File mWorkingDirectory;
    private final String mCommand;
    private final Map<String, String> mEnvironment = new LinkedHashMap<>();
    private Process mProcess;

    /**
     * @param pWorkingDirectory the directory the command runs in
     * @param pCommand          the command line, run by the system shell
     */
    public ExternalProcess(File pWorkingDirectory, String pCommand) {
        mWorkingDirectory = pWorkingDirectory;
        mCommand = pCommand;
    }

    /**
     * Adds an environment variable for the process.
     *
     * @param pName   the name
     * @param pValue  the value
     * @param pAppend true to join the value onto a value already added, with the path separator
     */
    public void addEnvironment(String pName, String pValue, boolean pAppend) {
        String existing = mEnvironment.get(pName);
        mEnvironment.put(pName, pAppend && FlexCommonUtils.isNotEmpty(existing)
                ? existing + File.pathSeparator + pValue : pValue);
    }

    /**
     * Starts the process.
     *
     * @return the started process
     * @throws IOException when the process cannot be started
     */
    public Process start() throws IOException {
        String methodName = "start";
        List<String> commandLine = FlexCommonUtils.isWindows()
                ? List.of("cmd.exe", "/c", mCommand) : List.of("/bin/sh", "-c", mCommand);
        ProcessBuilder builder = new ProcessBuilder(commandLine).directory(mWorkingDirectory).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(getLogFile()));
        builder.environment().clear();
        builder.environment().putAll(mEnvironment);
        LOG.logInfo(methodName, "Starting [{0}] in {1}, output in {2}", mCommand, mWorkingDirectory, getLogFile());
        mProcess = builder.start();
        return mProcess;
    }

    private File getLogFile() {
        String commandName = new File(mCommand.trim().split("\\s+")[0]).getName();
        return new File(mWorkingDirectory, commandName + ".log");
    }

    /**
     * @return the started process, or null before {@link #start()}
     */
    public Process getProcess() {
        return mProcess;
    }

    /**
     * Stops the process and the processes it started; forcibly when they are still alive after
     * five seconds.
     */
    public void destroyProcess() {
        if (mProcess == null) {
            return;
        }
        List<ProcessHandle> descendants = mProcess.descendants().toList();
        descendants.forEach(ProcessHandle::destroy);
        mProcess.destroy();
        try {
            if (!mProcess.waitFor(5, TimeUnit.SECONDS)) {
                mProcess.destroyForcibly();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        descendants.stream().filter(ProcessHandle::isAlive).forEach(ProcessHandle::destroyForcibly);
    }
}
