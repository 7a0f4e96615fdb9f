package app.browser;

import java.awt.Dialog;

/**
 * Bookmark dialog owned by another dialog.
 */
public final class SimpleBrowserDialog extends BookmarkInfoDialog {
    
    /**
     * Constructor.
     */
    public SimpleBrowserDialog(Dialog owner) {
    	// Both constructors only forward to BookmarkInfoDialog, and this class adds no behaviour
    	// of its own.
    	super(owner, true);
    }    
    
    /**
     * Constructor.
     */
    public SimpleBrowserDialog(Dialog owner, Folder folder) {
    	super(owner, folder);
    }    
}
