/*
 * Parses a channel group from JSON, building each entry of its "leafs" array with ChannelEntity's
 * builder. Every parsed channel's group field is pointed back at this group, so each channel can
 * reach its parent.
 */
package com.melvalor.msg.entity;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelGroupEntity extends BusinessEntity
{
	public int id;
	
	public String title;
	
	public String descr;
	
	public List<ChannelEntity> channels = new ArrayList<ChannelEntity>();
	
	public static ChannelGroupEntity buildChannelGroupInstanceByJson(JSONObject jsonChannelGroup)
	{
		ChannelGroupEntity entity;
		
		if(jsonChannelGroup == null)
		{
			entity = null;
		}
		else
		{
			entity = new ChannelGroupEntity();
			entity.title = jsonChannelGroup.optString("title");
			entity.descr = jsonChannelGroup.optString("descr", null);
			Log.i("ChannelGroup", entity.title);
			
			try
			{
				// A missing "leafs" array, or an element that is not an object, raises a
				// JSONException that is only printed; channels added before it stay in the list.
				JSONArray channels = jsonChannelGroup.getJSONArray("leafs");
				for(int i=0; i<channels.length(); i++)
				{
					JSONObject channel = channels.getJSONObject(i);
					ChannelEntity entChannel = ChannelEntity.buildChannelEntityInstanceByJson(channel);
					// Setting the back-reference here is the only place group is filled, because
					// ChannelEntity's builder leaves it null.
					entChannel.group = entity;
					entity.channels.add(entChannel);
					Log.i("channel", entChannel.title);
				}
			}
			catch(JSONException ex)
			{
				ex.printStackTrace();
			}
		}
		
		return entity;
	}
}
