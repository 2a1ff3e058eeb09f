/*
 * Contact parsed from JSON whose group arrives as an id and is later linked to a
 * ContactGroupEntity object. Equality prefers server ids and falls back to the phone number.
 */
package com.melvalor.msg.entity;

import org.json.JSONObject;

/**
 * 通讯录中的一个联系人
 */
public class ContactEntity extends BusinessEntity
{
	/** 服务端编号，-1 表示不在服务端（本地通讯录或临时号码） */
	public int id = -1;
	
	public String title;
	
	public String phone;
	
	/** 服务端返回的分组id */
	public int groupId = -1;
	
	/** 所属分组，由ContactManager连接 */
	public ContactGroupEntity group = null;
	
	public String getTitle()
	{
		return title;
	}
	
	public static ContactEntity buildInstanceByJson(JSONObject jsonContact)
	{
		if(jsonContact == null)
			return null;
		
		ContactEntity entity = new ContactEntity();
		entity.id = jsonContact.optInt("id", -1);
		entity.title = jsonContact.optString("title");
		entity.phone = jsonContact.optString("phone");
		// A missing ctime reaches setCtime as null.
		entity.setCtime(jsonContact.optString("ctime", null));
		// group 可以是对象 {id,..} 也可以是整数
		JSONObject jsonGroup = jsonContact.optJSONObject("group");
		// E.g. {"group":{"id":3}} and {"group":3} both give groupId 3; if neither form is present,
		// the result is -1.
		entity.groupId = jsonGroup != null ? jsonGroup.optInt("id", -1) : jsonContact.optInt("group", -1);
		return entity;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof ContactEntity))
			return false;
		ContactEntity c = (ContactEntity)o;
		// Ids are compared only when both are positive, so a server contact and a local one with
		// id -1 are equal exactly when their phones match.
		if(id > 0 && c.id > 0)
			return id == c.id;
		return phone == null ? c.phone == null : phone.equals(c.phone);
	}
	
	@Override
	public int hashCode()
	{
		return phone == null ? 0 : phone.hashCode();
	}
	
	/** 列表显示和搜索都用它：名字加号码 */
	@Override
	public String toString()
	{
		return (title == null ? "" : title) + " " + (phone == null ? "" : phone);
	}
}
