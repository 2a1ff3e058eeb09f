/*
 * Holds one channel read from JSON by buildChannelEntityInstanceByJson; the group back-reference,
 * groupId and pubs are left for other code to fill.
 */
package com.melvalor.msg.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChannelEntity extends BusinessEntity
{
	public int id;
	
	public String title;
	
	public String descr;
	
	public boolean isReadOnly = true;
	
	/** -1是无效值 */
	public int groupId = -1;
	
	/**
	 * not included in json
	 */
	public ChannelGroupEntity group;
	
	public List<PublicationEntity> pubs = new ArrayList<PublicationEntity>();
		
	public static ChannelEntity buildChannelEntityInstanceByJson(JSONObject jsonChannelEntity)
	{
		ChannelEntity entity;
		
		if(jsonChannelEntity == null)
		{
			entity = null;
		}
		else
		{
			entity = new ChannelEntity();
			entity.id = jsonChannelEntity.optInt("id");
			entity.title = jsonChannelEntity.optString("title");
			// With the null fallback, descr stays null when absent, while a missing "title"
			// becomes an empty string and a missing "id" becomes 0.
			entity.descr = jsonChannelEntity.optString("descr", null);
			// optBoolean gives false when "readonly" is absent, which overrides the field's true
			// default.
			entity.isReadOnly = jsonChannelEntity.optBoolean("readonly");
		}
		
		return entity;
	}
}
