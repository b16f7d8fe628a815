package de.solnebex.appear2media.content;

/**
 * Content of type SharePrint: a message and a URL to share, offered in a dialog with the given
 * title.
 */
public class ShareContent extends Content {

	private static final long serialVersionUID = -5265436815838911424L;

	private String dialogTitle;
	/**
	 * The message and the url are joined with one space when shared; either may be null.
	 */
	private String message;
	private String url;

	public ShareContent() {
		super(TYPE_SHARE);
	}

	public String getDialogTitle() {
		return dialogTitle;
	}

	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
