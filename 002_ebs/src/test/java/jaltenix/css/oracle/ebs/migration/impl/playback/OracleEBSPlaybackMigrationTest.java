/*
 * Runs OracleEBSPlaybackMigration on the sample run file. The migration writes a playback script
 * of form commands for the records, then plays it on a forms server reached over SSH; that server
 * is started once for the class with the endpoint's user name and password. setUp builds a new
 * environment, migration object and context from the run file for each test, with every folder
 * under the test's temporary root and the endpoint pointed at the SSH server's port. With no forms
 * servers configured, the run fails after writing the script, so tests can check the script alone.
 * A full playback also needs the web server, which migrateWithWebStandIn starts for each call.
 */
package jaltenix.css.oracle.ebs.migration.impl.playback;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import jaltenix.css.core.metadata.cache.MetadataCache;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.ModuleStep;
import jaltenix.css.oracle.ebs.EbsStandInSupport;
import jaltenix.css.oracle.ebs.environment.OracleEBSEnvironment;
import jaltenix.css.oracle.ebs.migration.OracleEBSMigrationBindingFactory;
import jaltenix.css.remote.endpoint.EndPoint;
import jaltenix.css.report.process.datafetching.DataRecord;
import jaltenix.stubs.ssh.FormsServerSshStandIn;
import jaltenix.stubs.web.EbsWebStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the sample run file {@code stubs/ebs/playback-run.json} (two items of Master Items, with
 * key and descriptive flexfields) on the stand-ins: the script written, and a whole playback on a
 * forms server reached over SSH.
 */
class OracleEBSPlaybackMigrationTest
{
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Made absolute and normalized, so paths built from it match the text of messages, as the Java
     * 8 home test compares.
     */
    private static final Path STUBS = Path.of("../../stubs").toAbsolutePath().normalize();
    private static JsonNode sRun;
    private static FormsServerSshStandIn sFormsServer;

    @TempDir
    Path mRoot;
    private OracleEBSEnvironment mEnvironment;
    private MigrationObject mMigrationObject;
    private MigrationExecutionContext mContext;

    @BeforeAll
    static void readRun() throws Exception
    {
        sRun = MAPPER.readTree(STUBS.resolve("ebs/playback-run.json").toFile());
        JsonNode endpoint = sRun.get("endpoints").get(0);
        // The SSH server accepts the first endpoint's credentials from the run file.
        sFormsServer = FormsServerSshStandIn.start(0, endpoint.get("username").asText(), endpoint.get("password").asText());
    }

    @AfterAll
    static void stopFormsServer() throws Exception
    {
        sFormsServer.close();
    }

    @BeforeEach
    void setUp() throws Exception
    {
        mEnvironment = MAPPER.convertValue(sRun.get("environment"), OracleEBSEnvironment.class);
        // This folder holds bin/javaws; noJava8HomeFailsTheLaunchAndCleansUp points the setting at
        // a folder without it.
        mEnvironment.setJava8HomeDirectory(STUBS.resolve("java8").toString());
        // The stand-in forms server of this test keeps APPLTMP in the test's folder.
        Path environmentScript = mRoot.resolve("forms-env.sh");
        // The written script sets FORMS_STANDIN_APPLTMP to a folder in the test root and then
        // sources the shared environment script; tests check that this folder ends up empty.
        Files.writeString(environmentScript, String.format("FORMS_STANDIN_APPLTMP='%s'%n. '%s'%n",
                                                           mRoot.resolve("appltmp"), STUBS.resolve("forms/forms-env.sh")));
        mEnvironment.setEnvironmentScript(environmentScript.toString());
        mMigrationObject = MAPPER.convertValue(sRun.get("migrationObject"), MigrationObject.class);
        mContext = new MigrationExecutionContext();
        mContext.setApplicationRootDirectory(mRoot.toString());
        mContext.setTempDirectory(mRoot.resolve("temp").toString());
        mContext.setOutputDirectory(mRoot.resolve("output").toString());
        // Converted into a HashMap, because tests add and remove tokens afterwards.
        mContext.setReplacementTokens(MAPPER.convertValue(sRun.get("replacementTokens"),
                                                          new TypeReference<HashMap<String, Serializable>>() { }));
        mContext.setEntityType(sRun.get("entityType").asText());
        mContext.setEntityName(sRun.get("entityName").asText());
        EndPoint endpoint = MAPPER.convertValue(sRun.get("endpoints").get(0), EndPoint.class);
        // The run file's port is replaced by the SSH server's, and each test gets its own working
        // directory on that server.
        endpoint.setPort(sFormsServer.getPort());
        endpoint.setWorkingDirectory(mRoot.resolve("forms-server-1").toString());
        mContext.setResolvedEndpoints(Map.of(endpoint.getEndPointId(), endpoint));
    }

    private void migrate()
    {
        MigrationStep step = MAPPER.convertValue(sRun.get("step"), MigrationStep.class);
        step.setModuleStep(new ModuleStep());
        step.getModuleStep().setBaseTopLevelStepObject(mMigrationObject);
        // Records are converted from the run file on each call, so one run does not see another
        // run's changes.
        List<DataRecord> records = MAPPER.convertValue(sRun.get("records"), new TypeReference<List<DataRecord>>() { });
        new OracleEBSPlaybackMigration(mEnvironment,
                                       new OracleEBSMigrationBindingFactory(new MetadataCache(), mContext)
                                               .createBinding(step, mMigrationObject, mEnvironment),
                                       mMigrationObject, mContext, List.of()).migrate(step, records);
    }

    private String failingMigrate()
    {
        // Returns only the message of the expected RuntimeException, for exact comparison.
        return assertThrows(RuntimeException.class, this::migrate).getMessage();
    }

    private String script() throws Exception
    {
        return Files.readString(mRoot.resolve("output/CM_PB_INV_ITEMS_U.fld"));
    }

    @Test
    void scriptOfTwoRecordsIsWrittenBeforeTheFormsServersAreChecked() throws Exception
    {
        // With no forms servers, the run stops with the message below after the script file has
        // been written.
        mEnvironment.setFormsServers(List.of());

        assertEquals("Oracle EBS Forms Server endpoint(s) must be configured for playback migration.", failingMigrate());

        // Record 2 has no item number (its segment columns give it), no high or extra value, no DFF, and
        // its empty description ends the action.
        assertEquals("""
                ORGANIZATION 'M2' 'Boston Manufacturing'
                FORM 'INV_ITEM_FORM'
                # ITEMS 20
                VALUE MTL_PARAMETERS ORGANIZATION_CODE 'M2'
                # ITEMS 10
                CREATE_RECORD
                # ITEMS 20
                FLEX "MSTK" "Item" 'AS100'
                # ITEMS 20
                FLEX "MSTK" "Suffix" 'A'
                # ITEMS 20
                FLEX "MSTK" "Item" HIGH 'AS199'
                # ITEMS 20
                FLEX "MSTK" "Suffix" HIGH 'Z'
                # ITEMS 20
                FLEX "MSTK" EXTRA 'Bolt''s 10 mm'
                # ITEMS 50
                FLEX "MTL_SYSTEM_ITEMS" "Context Value" 'Packaging Details'
                # ITEMS 50
                FLEX "MTL_SYSTEM_ITEMS" "Legacy Reference" 'LR-1'
                # ITEMS 50
                FLEX "MTL_SYSTEM_ITEMS" "Packing Site" 'Boston Manufacturing'
                # ITEMS 50
                FLEX "MTL_SYSTEM_ITEMS" "Package Type" 'Wooden Pallet'
                # ITEMS 60
                NEXT_FIELD
                # ITEMS 60
                VALUE MTL_SYSTEM_ITEMS DESCRIPTION 'Bolt''s head'
                # ITEMS 20
                VALUE MTL_PARAMETERS ORGANIZATION_CODE 'M2'
                # ITEMS 10
                CREATE_RECORD
                # ITEMS 20
                FLEX "MSTK" "Item" 'AS200'
                # ITEMS 20
                FLEX "MSTK" "Suffix" 'B'
                COMMIT_FORM
                END
                """, script());
    }

    @Test
    void oneReachableOrganizationNeedsNoOrganizationEntry() throws Exception
    {
        mEnvironment.setFormsServers(List.of());
        // With this responsibility one organization is reachable, so the script starts at FORM
        // with no ORGANIZATION line.
        mContext.getReplacementTokens().put("RESPONSIBILITY_NAME", "Purchasing Super User");

        // The failure is the missing forms servers; only the script written before it is checked.
        failingMigrate();

        String script = script();
        assertTrue(script.startsWith("FORM 'INV_ITEM_FORM'\n# ITEMS 10\nCREATE_RECORD\n"), script);
        assertFalse(script.contains("ORGANIZATION"), script);
    }

    /** Migrates with the EBS web stand-in, whose JNLP files name the environment script of the test. */
    private void migrateWithWebStandIn() throws Exception
    {
        // The server is given this test's environment script for its JNLP files, and
        // try-with-resources closes it whether the playback ends or fails.
        try (EbsWebStandIn web = EbsWebStandIn.start(0, EbsStandInSupport.URL, mEnvironment.getEnvironmentScript()))
        {
            mEnvironment.setAppUrl(web.getBaseUrl());
            migrate();
        }
    }

    @Test
    void playbackRunsOnTheFormsServerAndLeavesItsLog() throws Exception
    {
        long callSeq = EbsStandInSupport.lastCallSeq();
        migrateWithWebStandIn();

        // Web Start keeps its certificate checks.
        assertFalse(Files.readString(mRoot.resolve("temp/launchJnlpForm.sh")).contains("-Xtrustall"));
        // The first log line is the ORGANIZATION command, played as step 1. The last three lines
        // are step 20 COMMIT_FORM, step 21 END and the completion line, so the log has 22 lines.
        List<String> log = Files.readAllLines(mRoot.resolve("output/OPERATIONS_playback.log"));
        assertEquals("PLAYED 1: ORGANIZATION 'M2' 'Boston Manufacturing'", log.get(0));
        assertEquals(List.of("PLAYED 20: COMMIT_FORM", "PLAYED 21: END", "PLAYBACK COMPLETE"), log.subList(19, log.size()));
        // Files placed under APPLTMP for the playback are removed afterwards.
        assertEquals(List.of(), List.of(mRoot.resolve("appltmp").toFile().list()));
        // ICX_LANGUAGE of the user is set for the playback, then set back (the user had no value),
        // each through the BOOLEAN function fnd_profile.save.
        assertEquals(List.of("fnd_profile.save(x_name=ICX_LANGUAGE, x_value=AMERICAN, x_level_name=USER, x_level_value=1001, RETURN=TRUE)",
                             "fnd_profile.save(x_name=ICX_LANGUAGE, x_value=null, x_level_name=USER, x_level_value=1001, RETURN=TRUE)"),
                     EbsStandInSupport.callsSince(callSeq).stream().filter(pCall -> pCall.startsWith("fnd_profile")).toList());
    }

    @Test
    void failedLoginClosesTheBrowser() throws Exception
    {
        // The pids of existing child processes are recorded, so the assertion below reports, by
        // command line, only processes the failed run left behind.
        List<Long> processesBefore = ProcessHandle.current().descendants().map(ProcessHandle::pid).toList();
        mEnvironment.setAppPassword("wrong");

        assertThrows(RuntimeException.class, this::migrateWithWebStandIn);

        assertEquals(List.of(), ProcessHandle.current().descendants().filter(pProcess -> !processesBefore.contains(pProcess.pid()))
                .map(pProcess -> pProcess.info().commandLine().orElse("?")).toList());
    }

    @Test
    void noJava8HomeFailsTheLaunchAndCleansUp() throws Exception
    {
        // The forms folder has no bin/javaws, so the launch fails with the message below.
        mEnvironment.setJava8HomeDirectory(STUBS.resolve("forms").toString());

        RuntimeException e = assertThrows(RuntimeException.class, this::migrateWithWebStandIn);

        assertEquals("Java 8 home directory [" + STUBS.resolve("forms") + "] holds no bin/javaws.", e.getMessage());
        // APPLTMP is still left empty after the failed launch.
        assertEquals(List.of(), List.of(mRoot.resolve("appltmp").toFile().list()));
    }

    @Test
    void missingSettingsFailBeforeThePlayback()
    {
        // Each failure below comes with its own message, while the changes made before it stay in
        // place.
        mMigrationObject.getAdditionalPropertyValuesMap().remove("internalFunctionName");
        assertEquals("Function name for step [INV-Master Items] must be configured for playback migration.", failingMigrate());

        // Not an inventory organization: the organization check, which needs the responsibility, is not made.
        mContext.setEntityType("Item");
        mContext.getReplacementTokens().remove("RESPONSIBILITY_NAME");
        assertEquals("Responsibility Name must be configured for playback migration.", failingMigrate());

        mEnvironment.setEnvironmentScript(null);
        assertEquals("Environment script must be configured for playback migration.", failingMigrate());
        // The endpoint's working directory under the test root is not created when a setting is
        // missing.
        assertFalse(new File(mRoot.toFile(), "forms-server-1").exists());
    }
}
