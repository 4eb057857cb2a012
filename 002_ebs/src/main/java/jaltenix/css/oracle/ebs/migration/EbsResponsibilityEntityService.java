package jaltenix.css.oracle.ebs.migration;

import jaltenix.css.core.util.CoreUtils;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Tells whether entering a responsibility asks for an entity, such as an inventory organization:
 * it does when the responsibility can use more than one.
 */
public class EbsResponsibilityEntityService {

  private static final FlexLogger LOG = FlexLogger.getLogger(EbsResponsibilityEntityService.class.getName());

  /**
   * Inventory organizations a responsibility (the bind value) can use: those granted through
   * org_access, and inventory organizations without any org_access row, which every
   * responsibility can use.
   */
  private static final String INVENTORY_ORGANIZATION_COUNT_SQL = """
      SELECT count(*) organization_count
      FROM  (SELECT mp.organization_id
             FROM   hr_all_organization_units hou
             ,      mtl_parameters mp
             ,      org_access oa
             ,      fnd_responsibility_vl fr
             WHERE  fr.responsibility_name = ?
             AND    nvl(fr.end_date, sysdate + 1) >= trunc(sysdate)
             AND    oa.resp_application_id = fr.application_id
             AND    oa.responsibility_id = fr.responsibility_id
             AND    mp.organization_id = oa.organization_id
             AND    hou.organization_id = mp.organization_id
             UNION
             SELECT mp.organization_id
             FROM   mtl_parameters mp
             ,      hr_organization_information hoi
             ,      hr_all_organization_units hou
             WHERE  nvl(hou.date_to, sysdate + 1) > trunc(sysdate)
             AND    hoi.organization_id = hou.organization_id
             AND    hoi.org_information_context = 'CLASS'
             AND    hoi.org_information1 = 'INV'
             AND    hoi.org_information2 = 'Y'
             AND    mp.organization_id = hou.organization_id
             AND    NOT EXISTS (SELECT 'y' FROM org_access WHERE organization_id = hou.organization_id))
      """.replaceAll("\\s+", " ").trim();

  private final Function<String, Object> mGroovy;

  /**
   * @param pGroovy evaluates a Groovy expression in the step's binding
   */
  public EbsResponsibilityEntityService(Function<String, Object> pGroovy) {
    mGroovy = pGroovy;
  }

  /**
   * @return true when the responsibility of the Groovy variable RESPONSIBILITY_NAME can use more
   * than one entity of the type
   */
  public boolean isEntitySelectionRequired(EbsResponsibilityEntityType pEntityType) {
    String methodName = "isEntitySelectionRequired";
    long count = switch (pEntityType) {
      case InventoryOrganization -> countRows(INVENTORY_ORGANIZATION_COUNT_SQL);
    };
    LOG.logFine(methodName, "{0} count {1}", pEntityType, count);
    return count > 1;
  }

  private long countRows(String pSql) {
    List<?> rows = (List<?>) mGroovy.apply(String.format("COMMON.cmExecuteSQL(\"%s\", RESPONSIBILITY_NAME)", pSql));
    Map<?, ?> firstRow = (Map<?, ?>) rows.get(0);
    return CoreUtils.toLong(firstRow.values().iterator().next());
  }
}
