/*
 * Adds an id, names and a lazily fetched head image to UIFUser; buildInstanceByJson fills names
 * from JSON and sets id to -1 when it is absent.
 */
package com.melvalor.msg.entity;

import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.user.UIFUser;
import com.melvalor.msg.service.ServerService;

import org.json.JSONObject;

/**
 * 表示一个用户信息,继承了UIFUser基本属性
 */
public class UserEntity extends UIFUser
{
	public int m_id = -1;
	public String m_firstName = "";
	public String m_lastName = "";
	
	public boolean m_inKaoke = false;
	
	/** 头像图片Entity，获取这个对像的用法见 {@link HeadImgEntity} */
	public HeadImgEntity head = null;
	
	@Override
	public String toString(){
		return m_userName;
	}
	
	/** 获取小头像的url */
	public String getSmallIcon(){
		// The first call fetches the head on the calling thread. A failed fetch leaves an empty
		// HeadImgEntity, so the result is null and no retry happens, because head is no longer
		// null.
		if(head == null)
			initHead();
		
		return head.headUrl50;
	}
	
	private void initHead() {
		head = new HeadImgEntity();
		// The lookup uses m_userName, so it must be set before the first getSmallIcon call.
		UIFServiceData data = ServerService.getInstance().getYourHeadPhoto(this.m_userName);
		if(UIFErrorManager.isSuccess(data))
		{
			head = (HeadImgEntity) data.getData();
		}
	}

	public static UserEntity buildInstanceByJson(JSONObject jsonUser)
	{
		UserEntity user;
		
		if(jsonUser == null)
		{
			user = null;
		}
		else
		{
			user = new UserEntity();
			
			user.m_userName = jsonUser.optString("username");
			user.m_firstName = jsonUser.optString("first_name");
			user.m_lastName = jsonUser.optString("last_name");
			user.m_id = jsonUser.optInt("id", -1);
		}
			
		return user;
	}
	
	
}
