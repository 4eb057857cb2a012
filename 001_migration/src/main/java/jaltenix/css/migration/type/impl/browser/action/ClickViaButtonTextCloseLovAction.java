/*
 * Clicks a button located by its text within the runner's current frame, then sets the runner's
 * current frame to null so the next action does not keep targeting that frame.
 */
package jaltenix.css.migration.type.impl.browser.action;

import com.microsoft.playwright.Frame;

import jaltenix.css.migration.playwright.BrowserDriver;
import jaltenix.css.migration.playwright.SelectorType;
import jaltenix.css.migration.type.ActionDetailContext;
import jaltenix.css.migration.type.impl.browser.BaseBrowserAction;
import jaltenix.css.migration.type.impl.browser.BrowserActionRunner;

public class ClickViaButtonTextCloseLovAction extends BaseBrowserAction
{
    @Override
    public void run( BrowserDriver pDriver, ActionDetailContext pCtx, String pElement, String pActionDetailValue, BrowserActionRunner pRunner )
    {
        requireElement( pElement );
        
        // =================================================================================
        // Do the LOV specific processing
        // =================================================================================        
        Frame frame = getCurrentFrame( pRunner );
        // The element value is matched as button text, not as an id or name.
        String selector = buildSelector( pElement, SelectorType.BUTTON_TEXT );
        pDriver.clickElement( frame, selector );
        // Cleared only after the click, because the click needs the frame read above.
        pRunner.setCurrentFrame( null );
    }

    @Override
    public String getActionKey()
    {
        return "CLICK_VIA_BUTTON_TEXT_CLOSE_LOV";
    }

}
