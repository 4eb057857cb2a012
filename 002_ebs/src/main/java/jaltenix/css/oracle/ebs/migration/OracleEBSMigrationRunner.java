/*
 * Reads a JSON run file and rebuilds from it the EBS environment, step, migration object,
 * execution context, endpoints and records. It then creates the named step type by reflection and
 * runs its migrate on the records. execute returns the outcome as an exit code without ending the
 * JVM, and main passes that code to System.exit.
 */
package jaltenix.css.oracle.ebs.migration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.metadata.cache.MetadataCache;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.ModuleStep;
import jaltenix.css.migration.groovy.MigrationGroovyBinding;
import jaltenix.css.migration.type.MigrationStepType;
import jaltenix.css.oracle.ebs.environment.OracleEBSEnvironment;
import jaltenix.css.remote.endpoint.EndPoint;
import jaltenix.css.report.process.datafetching.DataRecord;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: runs one migration step described by a JSON run file.
 * <p>
 * Usage: {@code OracleEBSMigrationRunner <run.json>}. The file names the step type class, the
 * application root directory, the EBS environment, the endpoints, the step, the migration object,
 * the replacement tokens, the entity and the records. Exits with 0, or with 1 and the error on
 * stderr.
 */
public final class OracleEBSMigrationRunner {

  private OracleEBSMigrationRunner() {
  }

  public static void main(String[] pArgs) {
    System.exit(execute(pArgs));
  }

  /**
   * Runs the step of the run file named by the first argument.
   *
   * @return the exit code: 0 on success, 1 on failure (the error is printed on stderr)
   */
  public static int execute(String... pArgs) {
    // Exactly one argument, the run file, is accepted; any other count prints the usage and fails
    // with 1.
    if (pArgs.length != 1) {
      System.err.println("Usage: OracleEBSMigrationRunner <run.json>");
      return 1;
    }
    try {
      MigrationExecutionContext context = run(new File(pArgs[0]));
      System.out.println("Migration step completed. Output in " + context.getOutputDirectory());
      return 0;
    } catch (Exception e) {
      System.err.println("Migration failed: " + e);
      e.printStackTrace();
      return 1;
    }
  }

  private static MigrationExecutionContext run(File pRunFile) throws Exception {
    // Unknown JSON properties are ignored, so the run file may carry keys that the mapped classes
    // lack.
    ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    JsonNode run = mapper.readTree(pRunFile);

    OracleEBSEnvironment environment = mapper.treeToValue(run.path("environment"), OracleEBSEnvironment.class);
    MigrationObject migrationObject = mapper.treeToValue(run.path("migrationObject"), MigrationObject.class);
    MigrationStep step = mapper.treeToValue(run.path("step"), MigrationStep.class);
    // The step is linked to the migration object through a new ModuleStep that holds it as the
    // base top-level object.
    ModuleStep moduleStep = new ModuleStep();
    moduleStep.setBaseTopLevelStepObject(migrationObject);
    step.setModuleStep(moduleStep);

    // A missing applicationRootDirectory defaults to the current directory. The temp directory is
    // created beneath it, while the output path root/output/<step name> is only set here and
    // becomes output/null when the step has no name.
    Path root = Path.of(run.path("applicationRootDirectory").asText(".")).toAbsolutePath();
    MigrationExecutionContext context = new MigrationExecutionContext();
    context.setApplicationRootDirectory(root.toString());
    context.setTempDirectory(Files.createDirectories(root.resolve("temp")).toString());
    context.setOutputDirectory(root.resolve("output").resolve(String.valueOf(step.getName())).toString());
    // textValue gives null when the key is absent or its value is not a JSON string.
    context.setEntityType(run.path("entityType").textValue());
    context.setEntityName(run.path("entityName").textValue());
    if (run.has("replacementTokens")) {
      context.setReplacementTokens(mapper.convertValue(run.get("replacementTokens"),
          new TypeReference<LinkedHashMap<String, Serializable>>() { }));
    }
    // Endpoints are keyed by id in file order; when an id repeats, the later endpoint replaces the
    // earlier one.
    Map<Long, EndPoint> endpoints = new LinkedHashMap<>();
    for (JsonNode endpointNode : run.path("endpoints")) {
      EndPoint endpoint = mapper.treeToValue(endpointNode, EndPoint.class);
      endpoints.put(endpoint.getEndPointId(), endpoint);
    }
    context.setResolvedEndpoints(endpoints);
    List<DataRecord> records = new ArrayList<>();
    for (JsonNode recordNode : run.path("records")) {
      records.add(mapper.treeToValue(recordNode, DataRecord.class));
    }

    MigrationGroovyBinding binding = new OracleEBSMigrationBindingFactory(new MetadataCache(), context)
        .createBinding(step, migrationObject, environment);
    // The step type class needs a public constructor that takes exactly CSSEnvironment,
    // MigrationGroovyBinding, MigrationObject, MigrationExecutionContext and List, and it is given
    // an empty list.
    MigrationStepType stepType = (MigrationStepType) Class.forName(run.path("stepType").asText())
        .getConstructor(CSSEnvironment.class, MigrationGroovyBinding.class, MigrationObject.class,
            MigrationExecutionContext.class, List.class)
        .newInstance(environment, binding, migrationObject, context, List.of());
    stepType.migrate(step, records);
    // The context is returned so that execute can report its output directory.
    return context;
  }
}
