/*
 * Message group parsed from JSON that holds an ordered list of MsgEntity items. Both add methods
 * copy the group's id, title and flags onto each message through link, and getMsgById scans that
 * list. Groups compare by id, and toGroupEntity resolves an Integer id through MsgManager.
 */
package com.melvalor.msg.entity;

import com.melvalor.msg.manager.MsgManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 收藏分组
 */
public class MsgGroupEntity extends BusinessEntity
{
	public int id;
	
	public boolean isDefault = false;
	
	public boolean isSystype = false;
	
	private String title;
	
	private List<MsgEntity> msgs = new ArrayList<MsgEntity>();
	
	public String getTitle()
	{
		return title;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public List<MsgEntity> getAllMsgs()
	{
		return msgs;
	}
	
	/** 追加到末尾 */
	public void addMsg(MsgEntity msg)
	{
		link(msg);
		msgs.add(msg);
	}
	
	/** 新收藏放在最前 */
	public void addNewMsg(MsgEntity msg)
	{
		link(msg);
		msgs.add(0, msg);
	}
	
	private void link(MsgEntity msg)
	{
		// The copied fields are a snapshot: later title changes made through setTitle do not reach
		// messages that are already linked.
		msg.group = this;
		msg.groupId = id;
		msg.groupName = title;
		msg.groupIsDefault = isDefault;
		msg.groupIsSystype = isSystype;
	}
	
	public void removeMsg(MsgEntity msg)
	{
		msgs.remove(msg);
	}
	
	public MsgEntity getMsgById(int id)
	{
		// Linear scan that returns the first message with this id, or null when none matches.
		for(MsgEntity msg : msgs)
		{
			if(msg.id == id)
				return msg;
		}
		return null;
	}
	
	public static MsgGroupEntity buildInstanceByJson(JSONObject jsonGroup)
	{
		if(jsonGroup == null)
			return null;
		
		MsgGroupEntity entity = new MsgGroupEntity();
		// Missing fields default to 0, an empty title and false flags.
		entity.id = jsonGroup.optInt("id");
		entity.title = jsonGroup.optString("title");
		entity.isDefault = jsonGroup.optBoolean("is_default");
		entity.isSystype = jsonGroup.optBoolean("systype");
		return entity;
	}
	
	/**
	 * 实体原样返回；Integer 通过MsgManager查找；其它为null
	 */
	public static MsgGroupEntity toGroupEntity(Object data)
	{
		if(data instanceof MsgGroupEntity)
			return (MsgGroupEntity)data;
		if(data instanceof Integer)
			return (MsgGroupEntity)MsgManager.getInstance().getGroupById((Integer)data).getData();
		return null;
	}
	
	@Override
	public boolean equals(Object o)
	{
		return (o instanceof MsgGroupEntity) && ((MsgGroupEntity)o).id == id;
	}
	
	@Override
	public int hashCode()
	{
		return id;
	}
	
	/** MyMsg.c_group 保存的就是它，读回时当作标题 */
	@Override
	public String toString()
	{
		return title;
	}
}
