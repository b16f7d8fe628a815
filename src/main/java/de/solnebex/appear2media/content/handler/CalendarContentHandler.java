/*
 * Turns calendar content into a yes/no dialog and, on yes, opens the platform calendar editor
 * prefilled with the event. handleContent checks the content type and class, handleCalendarContent
 * builds and shows the dialog, and createAddEventDialog fills the message template and wires both
 * buttons. Either answer is reported back to the page through its JavaScript callback, when a web
 * view and a callback name exist.
 */
package de.solnebex.appear2media.content.handler;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;

import de.appear2media.turnon.R;
import de.solnebex.appear2media.content.CalendarContent;
import de.solnebex.appear2media.content.Content;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Handles content of the type "CalendarPrint"
 *
 */
public class CalendarContentHandler extends BaseContentHandler {
	// Log tag
	protected static final String LOG_TAG = "CONTENT_HANDLER_CALENDAR";
	
	// Key to identify this class
	protected static final String KEY = "CONTENT_HANDLER_CALENDAR";
	
	// JS callback for dialog answer yes
    protected static final String JS_CALLBACK_DIALOG_YES = "DIALOG_YES";
    
    // JS callback for dialog answer no
    protected static final String JS_CALLBACK_DIALOG_NO = "DIALOG_NO";
	
	/**
	 * (non-Javadoc)
	 * @see BaseContentHandler#BaseContentHandler(String, Activity, WebView)
	 */
	public CalendarContentHandler(Activity activity, WebView webView) {
		super(KEY, activity, webView);
	}

	/**
	 * (non-Javadoc)
	 * @see BaseContentHandler#handleContent(Content, boolean)
	 */
	@Override
	public boolean handleContent(Content content, boolean forceOpenExtern) {
		// Stays false for any other content, so the manager can try its other handlers or the
		// fallback.
		boolean handled = false;
		
		// Both the type string and the runtime class must match; calendar-typed content of another
		// class is left unhandled instead of failing at the cast.
		if(Content.TYPE_CALENDAR.equals(content.getType()) &&
		   content instanceof CalendarContent) {
			handled = handleCalendarContent((CalendarContent)content);
		}

		return handled;
	}
	
	/**
	 * Handles the Calendar content
	 */
	public boolean handleCalendarContent(final CalendarContent content) {
		// Returns true as soon as the dialog is shown; the user's answer arrives later through the
		// button listeners, not through this return value.
		final Dialog dialog = createAddEventDialog(getActivity(), content);
		dialog.show();
		
		return true;
	}
	
	
    /**
     * Static and shared by every handler; dd.MM.yyyy renders day, month and four-digit year joined
     * by dots, and HH:mm a 24-hour time.
     */
    protected static final SimpleDateFormat OUTPUT_DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    protected static final SimpleDateFormat OUTPUT_TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());
    
	/**
     * Creates the add calendar event dialog from the given calendar content.
     * @return The add calendar event dialog from the given calendar content.
     */
    protected Dialog createAddEventDialog(final Context context, final CalendarContent calendarContent) {
		// Converted to Calendar objects now and made final so the yes listener can capture them
		// and read their epoch milliseconds later.
		final Calendar beginTime = Calendar.getInstance();
		beginTime.setTime(calendarContent.getEventStart());
		
    	final Calendar endTime = Calendar.getInstance();
    	endTime.setTime(calendarContent.getEventEnd());
    	
    	// Each bracketed placeholder in the localized string is replaced literally; placeholders
    	// missing from the string are skipped, while a null field value makes String.replace
    	// throw.
    	String dialogMessage = context.getResources().getString(R.string.event_popup_message);
    	dialogMessage = dialogMessage.replace("[event_title]", calendarContent.getEventTitle());
    	dialogMessage = dialogMessage.replace("[event_desc]", calendarContent.getEventDescr());
    	// [event_start] does not match inside [event_start_time] because of its closing bracket,
    	// so replacing it first leaves the time placeholder intact.
    	dialogMessage = dialogMessage.replace("[event_start]", OUTPUT_DATE_FORMAT.format(calendarContent.getEventStart()));
    	dialogMessage = dialogMessage.replace("[event_start_time]", OUTPUT_TIME_FORMAT.format(calendarContent.getEventStart()));
    	dialogMessage = dialogMessage.replace("[event_end]", OUTPUT_DATE_FORMAT.format(calendarContent.getEventEnd()));
    	dialogMessage = dialogMessage.replace("[event_end_time]", OUTPUT_TIME_FORMAT.format(calendarContent.getEventEnd()));
    	dialogMessage = dialogMessage.replace("[event_reminder]", calendarContent.getEventReminder());
    	dialogMessage = dialogMessage.replace("[event_place]", calendarContent.getEventPlace());
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(calendarContent.getEventTitle());
		builder.setMessage(dialogMessage);
		
		builder.setPositiveButton(R.string.event_popup_btn_yes, new DialogInterface.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	        public void onClick(DialogInterface dialog, int id) {
				Intent intent;
				
	            // Both branches build the same ACTION_EDIT intent with the event MIME type and the
	            // same extras, with times in milliseconds, so the version check does not change
	            // the result.
	            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	            	intent = new Intent(Intent.ACTION_EDIT);
	    			intent.setType("vnd.android.cursor.item/event");
	    			intent.putExtra("title", calendarContent.getEventTitle());
	    			intent.putExtra("description", calendarContent.getEventDescr());
	    			intent.putExtra("beginTime", beginTime.getTimeInMillis());
	    			intent.putExtra("endTime", endTime.getTimeInMillis());
	    			intent.putExtra("eventLocation", calendarContent.getEventPlace());
	            } else {
	            	intent = new Intent(Intent.ACTION_EDIT);
	            	intent.setType("vnd.android.cursor.item/event");
	    			intent.putExtra("title", calendarContent.getEventTitle());
	    			intent.putExtra("description", calendarContent.getEventDescr());
	    			intent.putExtra("beginTime", beginTime.getTimeInMillis());
	    			intent.putExtra("endTime", endTime.getTimeInMillis());
	    			intent.putExtra("eventLocation", calendarContent.getEventPlace());
	            }
	            
	            // The calendar editor is started before the callback runs, so the page hears yes
	            // whether or not the user later saves the event.
	            context.startActivity(intent);
	            
	            // call javacsript function with yes
				if(getWebView() != null && 
				   calendarContent.getCallback() != null) {
					// Calls the page function by name with a quoted constant; a callback named
					// onEvent becomes javascript:onEvent('DIALOG_YES').
					getWebView().loadUrl("javascript:" + calendarContent.getCallback() + "('" + JS_CALLBACK_DIALOG_YES + "')");
		        }
	        }
	    });
	    
		// The no button only notifies the page; nothing is started.
		builder.setNegativeButton(R.string.event_popup_btn_no, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	// call javascript function with no
	        	if(getWebView() != null && 
	        	   calendarContent.getCallback() != null) {
	        		getWebView().loadUrl("javascript:" + calendarContent.getCallback() + "('" + JS_CALLBACK_DIALOG_NO + "')");
		        }
	        }
	    });
		
		// Returned unshown; handleCalendarContent shows it.
		return builder.create();
    }
}
