/*
 * Holds one calendar event: start and end as Date, and title, description, reminder and place as
 * strings. The constructor fixes the type to TYPE_CALENDAR, and the setters fill the rest. The
 * values are only stored; nothing here checks them against each other.
 */
package de.solnebex.appear2media.content;

import java.util.Date;

/**
 * Content of type CalendarPrint: an event to add to the calendar.
 */
public class CalendarContent extends Content {

	/**
	 * A fixed serial id keeps serialized instances readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 4107519624580364115L;

	private Date eventStart;
	private Date eventEnd;
	private String eventTitle;
	private String eventDescr;
	private String eventReminder;
	private String eventPlace;

	public CalendarContent() {
		super(TYPE_CALENDAR);
	}

	public Date getEventStart() {
		return eventStart;
	}

	public void setEventStart(Date eventStart) {
		this.eventStart = eventStart;
	}

	public Date getEventEnd() {
		return eventEnd;
	}

	public void setEventEnd(Date eventEnd) {
		this.eventEnd = eventEnd;
	}

	public String getEventTitle() {
		return eventTitle;
	}

	public void setEventTitle(String eventTitle) {
		this.eventTitle = eventTitle;
	}

	public String getEventDescr() {
		return eventDescr;
	}

	public void setEventDescr(String eventDescr) {
		this.eventDescr = eventDescr;
	}

	public String getEventReminder() {
		return eventReminder;
	}

	public void setEventReminder(String eventReminder) {
		this.eventReminder = eventReminder;
	}

	public String getEventPlace() {
		return eventPlace;
	}

	public void setEventPlace(String eventPlace) {
		this.eventPlace = eventPlace;
	}

}
