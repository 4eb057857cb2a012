package jaltenix.css.migration.type.impl.browser;

import com.microsoft.playwright.Frame;

import jaltenix.css.migration.exception.MigrationBrowserException;
import jaltenix.css.migration.playwright.BrowserDriver;
import jaltenix.css.migration.playwright.BrowserSelectorUtils;
import jaltenix.css.migration.playwright.SelectorType;
import jaltenix.css.migration.type.ActionDetailContext;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

/**
 * A browser action of a browser step type, found by its action key. An action may leave a value
 * (its variable value) that the step copies into a Groovy variable.
 */
public abstract class BaseBrowserAction
{
    private String mVariableValue;

    /**
     * Runs the action.
     *
     * @param pDriver            the browser driver
     * @param pCtx               the action detail's context
     * @param pElement           the element the action works on (the resolved value syntax)
     * @param pActionDetailValue the resolved value of the action detail, or null
     * @param pRunner            the step type running the action
     */
    public abstract void run( BrowserDriver pDriver, ActionDetailContext pCtx, String pElement, String pActionDetailValue, BrowserActionRunner pRunner );

    /**
     * @return the key that names the action in the metadata
     */
    public abstract String getActionKey();

    /**
     * @param pElement the element of the action
     * @throws MigrationBrowserException when it is null or blank
     */
    protected void requireElement( String pElement )
    {
        if( FlexCommonUtils.isEmpty( pElement ) )
        {
            throw new MigrationBrowserException( "Action " + getActionKey() + " requires an element" );
        }
    }

    /**
     * @return the runner's current frame, or null for the page itself
     */
    protected Frame getCurrentFrame( BrowserActionRunner pRunner )
    {
        return pRunner.getCurrentFrame();
    }

    /**
     * Builds a Playwright selector: ID gives {@code id=value}, NAME an XPath on the name attribute,
     * BUTTON_TEXT an XPath on a button's normalized text, RAW the value itself.
     *
     * @param pValue the id, name, text or raw selector
     * @param pType  the kind of value
     * @return the selector
     */
    protected String buildSelector( String pValue, SelectorType pType )
    {
        return switch( pType )
        {
            case ID -> "id=" + pValue;
            case NAME -> "xpath=//*[@name=" + BrowserSelectorUtils.xpathLiteral( pValue ) + "]";
            case BUTTON_TEXT -> "xpath=//button[normalize-space(.)=" + BrowserSelectorUtils.xpathLiteral( pValue ) + "]";
            case RAW -> pValue;
        };
    }

    /**
     * @param pVariableValue the value the action leaves
     */
    public void setVariableValue( String pVariableValue )
    {
        mVariableValue = pVariableValue;
    }

    /**
     * @return the value the action left, or null
     */
    public String getVariableValue()
    {
        return mVariableValue;
    }
}
