/*
 * Holds one process-wide cache of three unread-event lists plus a list of listeners.
 * achieveAllEvents asks ServerService for all events and, on success, swaps in the lists found at
 * positions 0, 1 and 2 of the returned data. The getters, the count and removeEvent read or
 * replace those lists under the instance lock. Notifying listeners is a separate step:
 * informListener calls every registered handleEvent on the calling thread. init and clear drop
 * only the events, never the listeners.
 */
package com.melvalor.msg.manager;

import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.entity.UnreadMsgCommentEvent;
import com.melvalor.msg.entity.UnreadShareEvent;
import com.melvalor.msg.entity.UnreadSharedCommentEvent;
import com.melvalor.msg.service.ServerService;

import java.util.ArrayList;
import java.util.List;

/**
 * Caches the three unread-event lists fetched from the server. The lists are written on
 * SystemService's Timer thread and read on the UI thread, hence synchronized.
 */
public class EventManager
{
	private static EventManager manager = null;
	
	private List<UnreadShareEvent> shareEvents = new ArrayList<UnreadShareEvent>();
	private List<UnreadMsgCommentEvent> msgCommentEvents = new ArrayList<UnreadMsgCommentEvent>();
	private List<UnreadSharedCommentEvent> sharedCommentEvents = new ArrayList<UnreadSharedCommentEvent>();
	/**
	 * Holds no duplicates, because addEventListener skips a listener already present by equals.
	 */
	private List<EventListener> listeners = new ArrayList<EventListener>();
	
	ServerService service = null;
	
	private EventManager()
	{
		service = ServerService.getInstance();
	}
	
	public static EventManager getInstance()
	{
		if(manager == null)
		{
			manager = new EventManager();
		}
		return manager;
	}
	
	/** Resets the events; listeners are kept, since activities register before activation. */
	public synchronized void init()
	{
		clear();
	}
	
	public synchronized void clear()
	{
		// New lists replace the old ones instead of clearing them, so a list already returned by a
		// getter keeps its contents.
		shareEvents = new ArrayList<UnreadShareEvent>();
		msgCommentEvents = new ArrayList<UnreadMsgCommentEvent>();
		sharedCommentEvents = new ArrayList<UnreadSharedCommentEvent>();
	}
	
	/**
	 * Fetches all events. Listeners are not told here: SystemService broadcasts and the
	 * activity's receiver calls informListener on the UI thread.
	 */
	public UIFServiceData achieveAllEvents()
	{
		// The network call runs outside the lock, so getters and the count are not blocked while
		// it waits.
		UIFServiceData serviceData = service.getAllEvents();
		if(UIFErrorManager.isSuccess(serviceData))
		{
			// The data must be a list whose first three entries are the share, message-comment and
			// shared-comment lists, in that order. On failure the cached lists stay unchanged and
			// the failing service data is still returned.
			List data = (List)serviceData.getData();
			synchronized(this)
			{
				shareEvents = (List<UnreadShareEvent>)data.get(0);
				msgCommentEvents = (List<UnreadMsgCommentEvent>)data.get(1);
				sharedCommentEvents = (List<UnreadSharedCommentEvent>)data.get(2);
			}
		}
		return serviceData;
	}
	
	public synchronized int getEventNumber()
	{
		// For example, 2 shares, 0 message comments and 3 shared comments give 5.
		return shareEvents.size() + msgCommentEvents.size() + sharedCommentEvents.size();
	}
	
	public synchronized List<UnreadShareEvent> getUnreadShareEvents()
	{
		return shareEvents;
	}
	
	public synchronized List<UnreadMsgCommentEvent> getUnreadMsgCommentEvent()
	{
		return msgCommentEvents;
	}
	
	public synchronized List<UnreadSharedCommentEvent> getUnreadSharedCommentEvent()
	{
		return sharedCommentEvents;
	}
	
	/** Local only; the server stops reporting it once the comments are read. */
	public synchronized void removeEvent(UnreadMsgCommentEvent event)
	{
		// Copies before removing, so a list a caller already got from getUnreadMsgCommentEvent is
		// not modified. Removal goes by equals and does nothing if the event is absent.
		List<UnreadMsgCommentEvent> events = new ArrayList<UnreadMsgCommentEvent>(msgCommentEvents);
		events.remove(event);
		msgCommentEvents = events;
	}
	
	public synchronized void addEventListener(EventListener listener)
	{
		if(!listeners.contains(listener))
			listeners.add(listener);
	}
	
	public synchronized void removeEventListener(EventListener listener)
	{
		listeners.remove(listener);
	}
	
	/** Iterates over a copy, since handlers may add or remove listeners. */
	public void informListener()
	{
		List<EventListener> copy;
		synchronized(this)
		{
			// Handlers run after the lock is released, so they can call synchronized methods here.
			// A listener removed during the loop may still be called in this round.
			copy = new ArrayList<EventListener>(listeners);
		}
		for(EventListener listener : copy)
		{
			listener.handleEvent();
		}
	}
}
