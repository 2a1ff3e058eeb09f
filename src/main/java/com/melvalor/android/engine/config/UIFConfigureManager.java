/*
 * Stores key-value settings in a private SharedPreferences file, opened lazily with the system
 * manager's context. Writes go into a staging map, where a sentinel marks removals, and reads
 * check that map first. commit turns staged entries into editor calls and then empties the map.
 * Objects are cached in a second map so repeated reads return the same instance. Both maps are
 * only touched under the manager's lock.
 */
package com.melvalor.android.engine.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.melvalor.android.engine.application.UIFSystemManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 配置管理器：保存在私有的SharedPreferences中。构造时还没有Context，首次使用时才打开。
 * put的值先暂存，commit时写入；get优先返回暂存的值。对象以序列化后的Base64字符串保存。
 */
public class UIFConfigureManager
{
	private static final String PREFERENCES_NAME = "uif_configure";
	/**
	 * Stands in for a staged null, so get reports null without falling back to the stored value
	 * and commit turns it into a remove.
	 */
	private static final Object NULL_VALUE = new Object();

	private UIFSystemManager m_systemManager = null;
	private SharedPreferences m_preferences = null;
	/** 尚未提交的值 */
	private Map<String, Object> m_staged = new HashMap<String, Object>();
	/** 已读出的对象，避免重复反序列化 */
	private Map<String, Object> m_objects = new HashMap<String, Object>();

	public UIFConfigureManager(UIFSystemManager in_SystemManager)
	{
		m_systemManager = in_SystemManager;
	}

	protected synchronized SharedPreferences getPreferences()
	{
		// With no activity available, null is returned and nothing is cached, so a later call
		// tries again.
		if (m_preferences == null)
		{
			Context context = m_systemManager.getContext();
			if (context == null)
			{
				return null;
			}
			m_preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		}
		return m_preferences;
	}

	private synchronized Object get(String in_Key)
	{
		if (m_staged.containsKey(in_Key))
		{
			Object v = m_staged.get(in_Key);
			return v == NULL_VALUE ? null : v;
		}
		SharedPreferences sp = getPreferences();
		// getAll reads the whole stored map on each call; without preferences, every key reads as
		// absent.
		return (sp == null) ? null : sp.getAll().get(in_Key);
	}

	private synchronized void put(String in_Key, Object in_Value)
	{
		m_staged.put(in_Key, in_Value == null ? NULL_VALUE : in_Value);
	}

	public String getStringAttribute(String in_Key)
	{
		Object v = get(in_Key);
		return (v instanceof String) ? (String) v : null;
	}

	public void putStringAttribute(String in_Key, String in_Value)
	{
		put(in_Key, in_Value);
	}

	public boolean getBooleanAttribute(String in_Key)
	{
		Object v = get(in_Key);
		// A missing key or a value of another type gives false; a key stored as the string true
		// also gives false.
		return (v instanceof Boolean) && ((Boolean) v).booleanValue();
	}

	public void putBooleanAttribute(String in_Key, boolean in_Value)
	{
		put(in_Key, Boolean.valueOf(in_Value));
	}

	public int getIntAttribute(String in_Key)
	{
		Object v = get(in_Key);
		// Missing or non-integer values give 0.
		return (v instanceof Integer) ? ((Integer) v).intValue() : 0;
	}

	public void putIntAttribute(String in_Key, int in_Value)
	{
		put(in_Key, Integer.valueOf(in_Value));
	}

	/** 获取对象，永不返回null：不存在或无法读出时新建一个in_Class的实例 */
	public synchronized Object getObjectAttribute(String in_Key, Class in_Class)
	{
		Object out = null;
		Object v = get(in_Key);
		// A staged non-string object is returned as is; any string is treated as Base64 serialized
		// data.
		if (v != null && !(v instanceof String))
		{
			out = v;
		}
		else
		{
			// The cache is checked before decoding, so an object read once comes back as the same
			// instance until putObjectAttribute drops it.
			out = m_objects.get(in_Key);
			if (out == null && v != null)
			{
				try
				{
					// Any decode or class failure leaves out null, which leads to a fresh instance
					// below rather than an exception.
					ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode((String) v, Base64.DEFAULT)));
					out = in.readObject();
					in.close();
				}
				catch (Exception e)
				{
					out = null;
				}
			}
		}
		// A value of the wrong class is also replaced by a new instance, which needs an accessible
		// no-argument constructor; otherwise IllegalStateException is thrown.
		if (out == null || (in_Class != null && !in_Class.isInstance(out)))
		{
			try
			{
				out = in_Class.newInstance();
			}
			catch (Exception e)
			{
				throw new IllegalStateException("Cannot create " + in_Class, e);
			}
		}
		// The result, even a new default instance, is cached but not staged, so changes to it are
		// stored only if put again and committed.
		m_objects.put(in_Key, out);
		return out;
	}

	public synchronized void putObjectAttribute(String in_Key, Object in_Value)
	{
		// The cached instance is dropped so the next get returns the staged value rather than the
		// old object.
		m_objects.remove(in_Key);
		put(in_Key, in_Value);
	}

	/** 把暂存的值写入SharedPreferences */
	public synchronized void commit()
	{
		SharedPreferences sp = getPreferences();
		// Without a context, the staged values stay staged for a later commit.
		if (sp == null)
		{
			return;
		}
		SharedPreferences.Editor editor = sp.edit();
		for (Map.Entry<String, Object> e : m_staged.entrySet())
		{
			Object v = e.getValue();
			if (v == NULL_VALUE)
			{
				editor.remove(e.getKey());
			}
			else if (v instanceof String)
			{
				editor.putString(e.getKey(), (String) v);
			}
			else if (v instanceof Boolean)
			{
				editor.putBoolean(e.getKey(), ((Boolean) v).booleanValue());
			}
			else if (v instanceof Integer)
			{
				editor.putInt(e.getKey(), ((Integer) v).intValue());
			}
			else if (v instanceof Serializable)
			{
				try
				{
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					ObjectOutputStream out = new ObjectOutputStream(bytes);
					out.writeObject(v);
					out.close();
					editor.putString(e.getKey(), Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
					// The written instance stays cached, so the next get returns it instead of
					// decoding a copy.
					m_objects.put(e.getKey(), v);
				}
				catch (Exception ex)
				{
					android.util.Log.e("UIFConfigureManager", "Cannot store " + e.getKey(), ex);
				}
			}
			else
			{
				// 不可序列化的对象只保存在内存中
				m_objects.put(e.getKey(), v);
				android.util.Log.e("UIFConfigureManager", "Not serializable: " + e.getKey());
			}
		}
		// commit writes synchronously; afterwards every staged entry is cleared, including any
		// that could not be serialized.
		editor.commit();
		m_staged.clear();
	}
}
