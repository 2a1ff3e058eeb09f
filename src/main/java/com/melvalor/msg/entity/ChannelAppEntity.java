/*
 * Turns a channel-app JSON object into a ChannelAppEntity. Its groups come from the "limbs" array,
 * each built by ChannelGroupEntity's builder, and its master's user name and names come from the
 * "master" object.
 */
package com.melvalor.msg.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelAppEntity extends BusinessEntity
{
	public String title;
	
	/**
	 * Person in charge of channel app
	 */
	public UserEntity master = new UserEntity();
	
	public List<ChannelGroupEntity> channelGroups = new ArrayList<ChannelGroupEntity>();
	
	public static ChannelAppEntity buildChannelAppEntityInstanceByJson(JSONObject jsonChannelApp)
	{
		ChannelAppEntity entity;
		
		if(jsonChannelApp == null)
		{
			entity = null;
		}
		else
		{
			entity = new ChannelAppEntity();
			entity.title = jsonChannelApp.optString("title");
			
			try
			{
				// A missing or non-array "limbs", or a non-object element, throws a JSONException
				// that is only printed. Groups parsed before the failure stay in the list, and
				// "master" is still read afterwards.
				JSONArray channelGroups = jsonChannelApp.getJSONArray("limbs");
				for(int i=0; i<channelGroups.length(); i++)
				{
					JSONObject channelGroup = channelGroups.getJSONObject(i);
					ChannelGroupEntity entGroup = ChannelGroupEntity.buildChannelGroupInstanceByJson(channelGroup);
					entity.channelGroups.add(entGroup);
				}
			}
			catch(JSONException ex)
			{
				ex.printStackTrace();
			}
			
			JSONObject jsonMaster = jsonChannelApp.optJSONObject("master");
			if(jsonMaster != null)
			{
				entity.master.m_userName = jsonMaster.optString("username");
				entity.master.m_firstName = jsonMaster.optString("first_name");
				entity.master.m_lastName = jsonMaster.optString("last_name");
			}
		}
		
		return entity;
	}
}
