/*
 * Holds a user's profile read from JSON, where missing text fields stay null rather than empty.
 * Its getters turn null, empty or the text "null" into an empty string for display.
 */
package com.melvalor.msg.entity;

import org.json.JSONObject;

/**
 * 表示用户详细资料
 */
public class UserProfileEntity   
{
	public String firstName;
	public String lastName;
	public String mood;
	public String city;
	public String company;
	public String email;
	public String prov;
	/** 头像Entity */
	public HeadImgEntity head = new HeadImgEntity();
	public int headId;
	public String birthday;
	public boolean sex;
	
	public String getMood()
	{
		if(mood == null || mood.equals("null") ||mood.equals(""))
			return "";
		else
			return mood;
	}
	
	public String getBirth()
	{
		if(birthday == null || birthday.equals("null")||birthday.equals(""))
			return "";
		else
			return birthday;
	}
	/**
	 * Joins province and city with one space after the province. For example, prov "A" and city
	 * "B" give "A B", prov alone gives "A " with a trailing space, city alone gives "B", and
	 * neither gives "".
	 */
	public String getAddress()
	{
		String province = "";
		if(prov == null || prov.equals("null")||prov.equals(""))
		{
			
		}
		else
		{
			province = province + prov + " ";
		}
		if(city == null || city.equals("null")||city.equals(""))
		{
			
		}
		else
		{
			province  = province +city;
		}
		return province;
	}
	
	public String getProv()
	{
		if(prov == null || prov.equals("null")|| prov.equals(""))
		{
			return "";
		}
		return prov;
	}
	
	public String getCity()
	{
		if(city == null || city.equals("null") || city.equals(""))
		{
			return "";
		}
		return city; 
	}
	
	public String getLastName()
	{
		if(lastName == null || lastName.equals("null")||lastName.equals(""))
		{
			return "";
		}
		return lastName;
	}
	
	public static UserProfileEntity buildProfileEntityInstanceByJson(JSONObject jsonProfile)
	{
		UserProfileEntity profile;
		
		if(jsonProfile == null)
		{
			profile = null;
		}
		else
		{
			profile = new UserProfileEntity();
			
			// The null fallback keeps absent fields null, which the getters then show as empty
			// strings.
			profile.city = jsonProfile.optString("city",null);
			profile.firstName = jsonProfile.optString("first_name",null);
			profile.lastName = jsonProfile.optString("last_name",null);
			profile.mood = jsonProfile.optString("mood",null);
			// A missing "gender" gives false.
			profile.sex = jsonProfile.optBoolean("gender",false);
			profile.company = jsonProfile.optString("company",null);
			profile.birthday = jsonProfile.optString("birthday",null);
			profile.prov = jsonProfile.optString("prov",null);
			profile.email = jsonProfile.optString("email",null);
			// The head URLs are written into the HeadImgEntity created with the profile, so head
			// is never null even when "head" is absent; its URLs are then null.
			JSONObject jsonHead = jsonProfile.optJSONObject("head");
			if(jsonHead != null)
			{
				profile.head.id = jsonHead.optInt("id");
				profile.head.headUrl320 = jsonHead.optString("head320");
				profile.head.headUrl50 = jsonHead.optString("head50");
				profile.head.headUrl100 = jsonHead.optString("head100");
			}
			
		}
			
		return profile;
	}
}
