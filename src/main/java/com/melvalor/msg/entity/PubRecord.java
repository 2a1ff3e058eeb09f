/*
 * Records one publication to a channel: the builder reads id, limb and both formatted times, and
 * copies the "leaf" object's id and title into a ChannelEntity created with the record.
 */
package com.melvalor.msg.entity;

import com.melvalor.msg.util.Utility;

import org.json.JSONObject;

public class PubRecord  extends BusinessEntity
{
	public int id;
	
	public String utime;
	
	public String limb;
	
	public ChannelEntity channel = new ChannelEntity();

	public void setUtime(String utime)
	{
		this.utime =  Utility.getFormedTimeStyle(utime);
	}
	
	public String getUtimeShow()
	{
		return getShowValue(utime);
	}
	
	public static PubRecord buildRecordInstanceByJson(JSONObject jsonRecord)
	{
		PubRecord record;
		
		if(jsonRecord == null)
		{
			record = null;
		}
		else
		{
			record = new PubRecord();
			record.id = jsonRecord.optInt("id");
			record.limb = jsonRecord.optString("limb");
			record.setUtime(jsonRecord.optString("utime"));
			record.setCtime(jsonRecord.optString("ctime"));
			// Without "leaf", channel stays a default ChannelEntity with id 0, title null and
			// isReadOnly true.
			JSONObject channel = jsonRecord.optJSONObject("leaf");
			if(channel != null)
			{
				record.channel.id = channel.optInt("id");
				record.channel.title = channel.optString("title");
			}
		}
		
		return record;
	}
}
