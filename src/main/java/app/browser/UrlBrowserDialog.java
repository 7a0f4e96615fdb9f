/*
 * Shows a browser pane inside a dialog owned by another dialog; the URL constructor passes its
 * string form, or null, down to one adding a localized title and a 600 by 400 size.
 */
package app.browser;

import app.lang.Lang;
import app.ui.BaseDialog;

import java.awt.Dialog;
import java.net.URL;

/**
 * BrowserDialog.
 */

public final class UrlBrowserDialog extends BaseDialog {	

	/** Browser pane. */	
	private BrowserWindow2 browser;
	
	/**
	 * Constructor.
	 */	
	private UrlBrowserDialog(Dialog owner, String title, 
							ItemFilter b, String url, 
							int width, int height, int closeOperation) {
		super(owner, title, closeOperation);
		this.browser = new BrowserWindow2(this, title, b, url, width, height);
	}	
	
	/**
	 * Constructor.
	 */	
	private UrlBrowserDialog(Dialog owner, String url, ItemFilter b) {
		this(owner, 
			 Lang.getDecodedString("ui.browser.title2"), 
			 b, url, 
			 600, 400, 1);
		// Lets the pane save downloads even when no bookmark container was given.
		browser.markLoadOnShow();
	}	
	
	/**
	 * Constructor.
	 */
	public UrlBrowserDialog(Dialog owner, URL url, ItemFilter network) {
		this(owner, url != null ? url.toString() : null, network);
	}
	
    /**
     * Close the browser window.
     */
    public boolean getCeObject() {
    	// Hides and disposes this dialog through the pane, which always returns true.
    	return browser.closeWindow();
    }  
}
