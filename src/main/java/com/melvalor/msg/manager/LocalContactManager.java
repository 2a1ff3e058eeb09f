/*
 * Reads the phone's contacts from the Android contacts provider once and caches them as an array
 * of ContactEntity with normalized numbers. getContacts loads the array on first use and returns
 * the same array until init or clear resets it. getContactByPhone normalizes the query the same
 * way and scans that array. init also reloads at once when the main application already has an
 * activity to serve as the Context.
 */
package com.melvalor.msg.manager;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.melvalor.android.engine.application.UIFApplication;
import com.melvalor.msg.entity.ContactEntity;
import com.melvalor.msg.system.MsgSystemManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 手机通讯录。读出的联系人 id 为 -1、group 为 null；结果缓存，每次返回同一个数组。
 */
public class LocalContactManager
{
	private static LocalContactManager manager = null;
	
	private ContactEntity[] contacts = null;
	
	private LocalContactManager()
	{
	}
	
	public static LocalContactManager getInstance()
	{
		if(manager == null)
		{
			manager = new LocalContactManager();
		}
		return manager;
	}
	
	/** 激活时重新读取（没有Activity时留到第一次getContacts） */
	public synchronized void init()
	{
		contacts = null;
		UIFApplication app = MsgSystemManager.getInstance().getApplicationByName(MsgSystemManager.APPNAME_MAIN);
		if(app != null && app.getActivity() != null)
			getContacts(app.getActivity());
	}
	
	public synchronized void clear()
	{
		contacts = null;
	}
	
	public synchronized ContactEntity[] getContacts(Context context)
	{
		if(contacts == null)
			contacts = load(context);
		return contacts;
	}
	
	/** 按（规范化后的）号码查找，没有则为null */
	public synchronized ContactEntity getContactByPhone(String phone, Context context)
	{
		// Both sides pass through normalize, so a query of "+86 123-45" matches a stored "12345".
		String p = normalize(phone);
		for(ContactEntity contact : getContacts(context))
		{
			if(contact.phone.equals(p))
				return contact;
		}
		return null;
	}
	
	private static ContactEntity[] load(Context context)
	{
		List<ContactEntity> list = new ArrayList<ContactEntity>();
		Cursor cur = null;
		try
		{
			// Fetches only display name and number, sorted by display name. A contact with several
			// numbers yields several rows.
			cur = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
					null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			while(cur != null && cur.moveToNext())
			{
				ContactEntity contact = new ContactEntity();
				contact.phone = normalize(cur.getString(1));
				// A missing display name falls back to the normalized number.
				contact.title = cur.getString(0) == null ? contact.phone : cur.getString(0);
				// Rows with an empty number are skipped, and duplicates are dropped through
				// list.contains, which uses ContactEntity's equals.
				if(contact.phone.length() > 0 && !list.contains(contact))
					list.add(contact);
			}
		}
		catch(Exception e)
		{
			// 无权限或无通讯录时为空
			e.printStackTrace();
		}
		finally
		{
			if(cur != null)
				cur.close();
		}
		// After an exception, the rows collected before it are still returned, so the result may
		// be partial or empty.
		return list.toArray(new ContactEntity[list.size()]);
	}
	
	/** 去掉空格、横线、括号和 +86 / 0086 前缀 */
	private static String normalize(String phone)
	{
		if(phone == null)
			return "";
		// Example: "+86 (10) 123-4" loses spaces, dashes and parentheses to become "+86101234",
		// and then its prefix to give "101234". Only one prefix is removed.
		String p = phone.replaceAll("[\\s\\-()]", "");
		if(p.startsWith("+86"))
			p = p.substring(3);
		else if(p.startsWith("0086"))
			p = p.substring(4);
		return p;
	}
}
