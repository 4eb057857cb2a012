package jaltenix.css.migration.type.impl.browser.action;

import com.microsoft.playwright.Frame;

import jaltenix.css.migration.exception.MigrationBrowserException;
import jaltenix.css.migration.playwright.BrowserDriver;
import jaltenix.css.migration.playwright.SelectorType;
import jaltenix.css.migration.type.ActionDetailContext;
import jaltenix.css.migration.type.impl.browser.BaseBrowserAction;
import jaltenix.css.migration.type.impl.browser.BrowserActionRunner;
import jaltenix.ff.common.core.logging.FlexLogger;

/**
 * Finds the row of a result table whose cell {@code id=<element>:<row>} holds the expected value,
 * for rows 0, 1, ... while the cell exists. The row index goes into {@code CSSREC_NO} and the
 * action's variable value.
 */
public class FindMatchingRecordViaElementIdAction extends BaseBrowserAction
{
    private static final FlexLogger LOG = FlexLogger.getLogger( FindMatchingRecordViaElementIdAction.class.getName() );

    private Frame mFrame;

    /**
     * @param pFrame the frame to search in; when not set, the runner's current frame
     */
    public void setFrame( Frame pFrame )
    {
        mFrame = pFrame;
    }

    @Override
    public void run( BrowserDriver pDriver, ActionDetailContext pCtx, String pElement, String pActionDetailValue, BrowserActionRunner pRunner )
    {
        String methodName = "run";
        requireElement( pElement );
        Frame frame = mFrame != null ? mFrame : getCurrentFrame( pRunner );
        String expectedValue = pActionDetailValue != null ? pActionDetailValue.trim() : "";
        for( int row = 0; ; row++ )
        {
            String selector = buildSelector( pElement.trim() + ":" + row, SelectorType.ID );
            if( !pDriver.elementExists( frame, selector ) )
            {
                break;
            }
            String value = pDriver.getElementValue( frame, selector );
            if( value != null && value.trim().equals( expectedValue ) )
            {
                LOG.logFiner( methodName, "Value [{0}] found in row {1} of {2}", expectedValue, row, pElement );
                pRunner.setGroovyVariable( "CSSREC_NO", String.valueOf( row ) );
                setVariableValue( String.valueOf( row ) );
                return;
            }
        }
        throw new MigrationBrowserException( "No record with value [" + expectedValue + "] found in elements [" + pElement + ":<row>]" );
    }

    @Override
    public String getActionKey()
    {
        return "FIND_MATCHING_RECORD_VIA_ELEMENT_ID";
    }
}
