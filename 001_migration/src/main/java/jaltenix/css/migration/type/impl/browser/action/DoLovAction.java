package jaltenix.css.migration.type.impl.browser.action;

import com.microsoft.playwright.Frame;

import jaltenix.css.core.metadata.migration.ActionDetail;
import jaltenix.css.migration.playwright.BrowserDriver;
import jaltenix.css.migration.playwright.BrowserSelectorUtils;
import jaltenix.css.migration.playwright.SelectorType;
import jaltenix.css.migration.type.ActionDetailContext;
import jaltenix.css.migration.type.impl.browser.BaseBrowserAction;
import jaltenix.css.migration.type.impl.browser.BrowserActionRunner;
import jaltenix.ff.common.core.logging.FlexLogger;

/**
 * Runs a LOV navigation: searches for the action detail value and then selects
 * the record in the table that matches it.
 * <p>
 * It orchestrates the LOV flow and delegates DOM operations to BrowserDriver,
 * with selector construction handled here via SelectorType.
 */
public class DoLovAction extends BaseBrowserAction
{

	private static final FlexLogger LOG = FlexLogger.getLogger( DoLovAction.class.getName() );

	private static final String LOV_VISIBLE_IFRAME_LOCATOR = "xpath=//iframe[contains(@id,'iframelovPopUp')]//ancestor::div[contains(@id,'popuplovPopUp') and @aria-hidden='false']//descendant::iframe[contains(@id,'iframelovPopUp')]";

	@Override
	public void run( BrowserDriver pDriver, ActionDetailContext pCtx, String pElement, String pActionDetailValue, BrowserActionRunner pRunner )
	{
		ActionDetail actionDetail = pCtx.actionDetail();

		// Grab the current CSSREC_NO variable
		String originalCssRecNo = pRunner.getGroovyVariable( "CSSREC_NO" ).toString();

		// Grab the ActionDetail values we need
		String actionDetailValue = pActionDetailValue != null ? pActionDetailValue : "";
		boolean useInPageLov = false;
		// Uses the CSSREC_NO captured before the LOV runs. The LOV search overwrites that
		// variable, and the finally block below puts the captured value back even if the LOV
		// fails.
		String onclick = resolveCssRecNo( evalLovMetadata( pCtx, actionDetail.getLovOnclickInc() ), originalCssRecNo );
		String lovUrlInc = evalLovMetadata( pCtx, actionDetail.getLovUrlInc() );
		String searchSelector = buildSelector( actionDetail.getLovSearchElementName().trim(), SelectorType.NAME );

		try
		{
			if( useInPageLov )
			{
				runInPageLov(pDriver, pCtx, actionDetail, pRunner, onclick, lovUrlInc, searchSelector, actionDetailValue);
			}
			else
			{
				runPopupLov(pDriver, pCtx, actionDetail, pRunner, onclick, lovUrlInc, searchSelector, actionDetailValue);
			}
			// Wait a sec
			pDriver.waitForTimeout( 1000 );
			pDriver.waitForLoad();
		}
		finally
		{
			// Restore the CSSREC_NO value
			pRunner.setGroovyVariable( "CSSREC_NO", originalCssRecNo );
		}
	}

	private void runInPageLov( BrowserDriver pDriver, ActionDetailContext pCtx, ActionDetail pDetail, BrowserActionRunner pRunner, String pOnclick, String pLovUrlInc, String pSearchSelector, String pActionDetailValue)
	{

		// =================================================================================
		// An in-page LOV, typically where they use collapse panels to keep all controls on the
		// same document.
		// =================================================================================
		String lovOpenSelector = buildLovOpenOnclickSelector( pOnclick );
		LOG.logFiner( "runInPageLov", "Opening LOV using selector [{0}]", new Object[] { lovOpenSelector } );
		pDriver.clickElement( buildSelector( lovOpenSelector, SelectorType.RAW ) );

		// Wait for the popup to open
		pDriver.waitForLoad();
		// This XPath matches the LOV iframe only inside a popup div with aria-hidden='false', so
		// it waits for the open one.
		pDriver.waitElementExists( buildSelector( LOV_VISIBLE_IFRAME_LOCATOR, SelectorType.RAW ) );

		// Find the frame with the LOV contained within it
		String existSel = buildSelector( pDetail.getLovElementIdExist().trim(), SelectorType.ID );
		// Waits up to 30000 ms for a frame whose URL contains pLovUrlInc and that holds the
		// configured exist element.
		Frame lovFrame = pDriver.waitForFrameContaining( existSel, pLovUrlInc, 30000 );

		// Search and select the row in the LOV
		this.runLovInFrame( pDriver, pCtx, pDetail, pRunner, lovFrame, pSearchSelector, pActionDetailValue);
	  
	}

	private void runPopupLov( BrowserDriver pDriver, ActionDetailContext pCtx, ActionDetail pDetail, BrowserActionRunner pRunner, String pOnclick, String pLovUrlInc, String pSearchSelector, String pActionDetailValue)
	{
		// =================================================================================
		// A LOV defined to be opened up in a separate window.
		// =================================================================================
		String lovOpenSelector = buildLovOpenOnclickSelector( pOnclick );
		LOG.logFiner( "runPopupLov", "Opening LOV using selector [{0}]", new Object[] { lovOpenSelector } );

		// A small amount of time before we open a new window
		pDriver.waitForLoad();
		pDriver.waitForTimeout( 500 );

		// Open the new "popup" window:
		pDriver.openLovWindow( buildSelector( lovOpenSelector, SelectorType.RAW ) );

		// Pull up the new frame:
		Frame lovFrame = pDriver.waitForFrameContaining( pSearchSelector, pLovUrlInc, 30000 );

		// Search and select the row in the LOV
		this.runLovInFrame( pDriver, pCtx, pDetail, pRunner, lovFrame, pSearchSelector, pActionDetailValue );

		// Switch back to the original page on the current tab.
		pDriver.switchBackToPreviousPage();
	}

	private void runLovInFrame( BrowserDriver pDriver, ActionDetailContext pCtx, ActionDetail pDetail, BrowserActionRunner pRunner, Frame pLovFrame, String pSearchSelector, String pActionDetailValue)
	{

		// Note: we should be in the right frame context now: Type the text into the search input:
		pDriver.setElementValue( pLovFrame, pSearchSelector, pActionDetailValue, Boolean.TRUE.equals( pDetail.getSendAsKeystrokes() ) );

		// Click the "Go" button
		pDriver.clickElement( pLovFrame, buildSelector( "lovBtnGo", SelectorType.ID ) );
		// The pause and load wait let the search results render before matching rows are looked
		// up.
		pDriver.waitForTimeout( 1000 );
		pDriver.waitForLoad();

		String checkElementId = pDetail.getLovCheckValElementId().trim();
		String expectedValue = pActionDetailValue != null ? pActionDetailValue : "";

		// Find the index of the record that has the check value
		FindMatchingRecordViaElementIdAction findMatchingRecordAction = new FindMatchingRecordViaElementIdAction();
		findMatchingRecordAction.setFrame(pLovFrame);
		// This call leaves the index of the matching row in CSSREC_NO, which is read right after.
		// That is why run restores the original value.
		findMatchingRecordAction.run(pDriver, pCtx, checkElementId, expectedValue, pRunner);

		// Get the matched row index
		String matchedRowIndex = pRunner.getGroovyVariable("CSSREC_NO").toString();

		// Store the matched row index as this action's variable value
		setVariableValue( matchedRowIndex );

		// Select the row of the LOV
		String selectLovRow = "//*[contains(@onclick,\"_LovInputQSF('N1','"+matchedRowIndex+"')\")]";
		// The row is picked through its onclick handler. For example, index 2 matches onclick
		// containing _LovInputQSF('N1','2').
		pDriver.clickElement( pLovFrame, buildSelector( selectLovRow, SelectorType.RAW ) );	  
	}

	/**
	 * Build selector for the element that opens the LOV (site-specific xpath), e.g.
	 * //a[contains(@onclick,'SOME_FUNC(.../foo.aspx...)')]
	 */
	static String buildLovOpenOnclickSelector( String pOnclickSnippet )
	{
		// The snippet goes through xpathLiteral so that quotes inside the onclick text do not end
		// the XPath string early.
		return "//a[contains(@onclick," + BrowserSelectorUtils.xpathLiteral( pOnclickSnippet ) + ")]";
	}

	/**
	 * Evaluates a metadata LOV value via Groovy when it is a code-like expression
	 * (starts with a quote or COMMON). Plain literals/tokens are returned as-is
	 * (trimmed). Returns null when the raw value is null or the Groovy result is null.
	 */
	static String evalLovMetadata( ActionDetailContext pCtx, String pRaw )
	{
	  if( pRaw == null ) return null;
	  String trimmed = pRaw.trim();
	  if( trimmed.isEmpty() ) return trimmed;
	  // Only values starting with a quote or COMMON go to Groovy. Anything else, including blank
	  // input, is returned trimmed. A null raw value or a null Groovy result gives null.
	  if( !trimmed.startsWith( "\"" ) && !trimmed.startsWith( "COMMON" ) ) return trimmed;
	  Object result = pCtx.runGroovy().apply( trimmed );
	  return result == null ? null : result.toString().trim();
	}
	
	/**
	 * Resolves any eval'd CSSREC_NO tokens inside the LOV open onclick snippet using
	 * the captured row number.
	 */
	private static String resolveCssRecNo( String pValue, String pCssRecNo )
	{
		if( pValue == null ) return null;
		String resolved = pValue.replace( "${COMMON.var('CSSREC_NO')}", pCssRecNo );
		resolved = resolved.replace( "${COMMON.var(\"CSSREC_NO\")}", pCssRecNo );
		// The wrapped forms must be replaced before the bare token. Otherwise the wrapper is left
		// around the number: with row 3, "f(${COMMON.var('CSSREC_NO')})" becomes "f(3)", not
		// "f(${COMMON.var('3')})".
		return resolved.replace( "CSSREC_NO", pCssRecNo );
	}

	@Override
	public String getActionKey()
	{
		return "DO_LOV";
	}

}
