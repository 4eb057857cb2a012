package jaltenix.css.migration.type;

import java.util.List;
import java.util.function.Function;

import jaltenix.css.core.metadata.migration.ActionDetail;
import jaltenix.css.core.metadata.migration.LevelAction;
import jaltenix.css.core.metadata.migration.MigrationLevel;
import jaltenix.css.report.process.datafetching.DataRecord;

/**
 * Everything an action detail is processed with.
 *
 * @param actionDetail        the detail
 * @param dataRecord          the record being processed
 * @param allDataRecords      all records of the level
 * @param matchCriteriaResult TRUE once a check of the action passed, else null
 * @param action              the level action that holds the detail
 * @param level               the level being processed
 * @param parentRecords       the records of the parent levels, top first
 * @param runGroovy           evaluates a Groovy expression with the step's binding
 */
public record ActionDetailContext(ActionDetail actionDetail, DataRecord dataRecord, List<DataRecord> allDataRecords,
                                  Boolean matchCriteriaResult, LevelAction action, MigrationLevel level,
                                  List<DataRecord> parentRecords, Function<String, Object> runGroovy) {
}
