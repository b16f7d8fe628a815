/*
 * Holds the recipient, cc, bcc, subject and body of a mail, each a single string or null. The
 * constructor fixes the type to TYPE_EMAIL. MailContentHandler turns these fields into a mailto
 * intent.
 */
package de.solnebex.appear2media.content;

/**
 * Content of type EmailPrint: a mail to write.
 */
public class MailContent extends Content {

	private static final long serialVersionUID = 2946154403207815176L;

	private String mailto;
	private String cc;
	private String bcc;
	private String subject;
	private String body;

	public MailContent() {
		super(TYPE_EMAIL);
	}

	public String getMailto() {
		return mailto;
	}

	public void setMailto(String mailto) {
		this.mailto = mailto;
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public String getBcc() {
		return bcc;
	}

	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

}
