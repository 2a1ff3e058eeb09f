/*
 * Contact group parsed from JSON that owns a mutable list of its contacts; addContact links each
 * contact back to the group and its id. Groups are equal by id alone, and toContactGroupEntity
 * accepts either an entity or an Integer id, which it resolves through ContactManager's service
 * data.
 */
package com.melvalor.msg.entity;

import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.manager.ContactManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 通讯录分组
 */
public class ContactGroupEntity extends BusinessEntity
{
	public int id;
	
	public boolean isDefault = false;
	
	public boolean isSystype = false;
	
	private String title;
	
	private List<ContactEntity> contacts = new ArrayList<ContactEntity>();
	
	public String getTitle()
	{
		return title;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public List<ContactEntity> getAllContacts()
	{
		// Returns the live list, so contacts added to it directly do not get the back-links that
		// addContact sets.
		return contacts;
	}
	
	public void setAllContacts(List<ContactEntity> contacts)
	{
		// The list is adopted as given, without setting each contact's group or groupId.
		this.contacts = contacts;
	}
	
	public int getContactNum()
	{
		return contacts.size();
	}
	
	/** 仅供ContactManager使用 */
	public void addContact(ContactEntity contact)
	{
		contact.group = this;
		contact.groupId = id;
		contacts.add(contact);
	}
	
	public void removeContact(ContactEntity contact)
	{
		contacts.remove(contact);
	}
	
	public static ContactGroupEntity buildInstanceByJson(JSONObject jsonGroup)
	{
		if(jsonGroup == null)
			return null;
		
		ContactGroupEntity entity = new ContactGroupEntity();
		// A missing id becomes 0, and missing flags become false.
		entity.id = jsonGroup.optInt("id");
		entity.title = jsonGroup.optString("title");
		entity.isDefault = jsonGroup.optBoolean("is_default");
		entity.isSystype = jsonGroup.optBoolean("systype");
		return entity;
	}
	
	/**
	 * 实体原样返回；Integer 通过ContactManager查找；其它为null
	 */
	public static ContactGroupEntity toContactGroupEntity(Object data)
	{
		if(data instanceof ContactGroupEntity)
			return (ContactGroupEntity)data;
		if(data instanceof Integer)
		{
			// The Integer is unboxed for the lookup, and the payload of the service data is cast
			// to a group.
			UIFServiceData sData = ContactManager.getInstance().getGroupById((Integer)data);
			return (ContactGroupEntity)sData.getData();
		}
		return null;
	}
	
	@Override
	public boolean equals(Object o)
	{
		return (o instanceof ContactGroupEntity) && ((ContactGroupEntity)o).id == id;
	}
	
	@Override
	public int hashCode()
	{
		return id;
	}
	
	@Override
	public String toString()
	{
		return title;
	}
}
