/*
 * Singleton that keeps the user's message groups and messages in memory, fills them from
 * ServerService, and sends create, move, rename and delete operations to the server before
 * mirroring them in the cache. init must load groups before messages, because each message is
 * attached to its group through getGroupById, falling back to the default group. Online changes
 * reach the cache only after the server reports success. A second pair of private loaders builds
 * the same structures from the local MyMsg table, and removeMsg writes to that table when
 * Utility.ISOFFLINE is set.
 */
package com.melvalor.msg.manager;

import android.database.Cursor;

import com.melvalor.android.engine.entity.UIFBusinessEntityManager;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.entity.MsgCommentEntity;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.entity.MsgGroupEntity;
import com.melvalor.msg.entity.ShareEntity;
import com.melvalor.msg.service.ServerService;
import com.melvalor.msg.system.MsgSystemManager;
import com.melvalor.msg.util.DataBaseUtility;
import com.melvalor.msg.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MsgManager extends UIFBusinessEntityManager {
    private static MsgManager manager = null;

    /**
     * The group flagged isDefault by the last load. It receives messages whose groupId matches no
     * group, and saveShareAsMsg uses it when no target is given. clear leaves it set.
     */
    public MsgGroupEntity defaultGroup = null;
    protected List<MsgGroupEntity> msgGroups = null;
    /**
     * Flat list of all messages. It holds the same MsgEntity objects as the per-group lists, and
     * new messages are inserted at index 0.
     */
    protected List<MsgEntity> msgs = null;
    ServerService service = null;

    private MsgManager() {
        if(service == null)service = ServerService.getInstance();
    }

    public static MsgManager getInstance() {
        if (manager == null) {
            manager = new MsgManager();
        }
        return manager;
    }

    @Override
    public UIFServiceData init() {
        UIFServiceData serviceData = initMsgGroups();
        if (UIFErrorManager.isSuccess(serviceData)) {
            // initMsgs runs only when the groups loaded, since it resolves each message's group
            // from msgGroups. The result returned is from whichever call ran last.
            serviceData = initMsgs();
        }
        if (UIFErrorManager.isSuccess(serviceData)) {
            this.setInited(true);
        } else {
            this.setInited(false);
        }
        return serviceData;
    }

    @Override
    public void clear() {
        this.setInited(false);
        // Empty lists rather than null keep getAllGroups and getAllMsgs returning usable lists and
        // getMsgById iterable after clear.
        msgGroups = new ArrayList<MsgGroupEntity>();
        msgs = new ArrayList<MsgEntity>();
    }

    private synchronized UIFServiceData initMsgGroups() {
        // The list is reset first, so a failed fetch leaves an empty group list. If several groups
        // are flagged default, the last one in server order wins.
        msgGroups = new ArrayList<MsgGroupEntity>();
        UIFServiceData serviceData = service.getAllMsgGroups();
        if (UIFErrorManager.isSuccess(serviceData)) {
            MsgGroupEntity group;
            msgGroups = (List<MsgGroupEntity>) serviceData.getData();
            for (int i = 0; i < msgGroups.size(); i++) {
                group = msgGroups.get(i);
                if (group.isDefault) {
                    this.defaultGroup = group;
                }
            }
        }
        return serviceData;
    }

    private synchronized UIFServiceData initMsgs() {
        UIFServiceData serviceData = service.getAllMsgs();
        if (UIFErrorManager.isSuccess(serviceData)) {
            msgs = (List<MsgEntity>) serviceData.getData();
            MsgGroupEntity targetGroup;
            MsgEntity msg = null;
            for (int i = 0; i < msgs.size(); i++) {
                msg = msgs.get(i);
                // When no group matches, getGroupById returns a success result built without data,
                // and the null check sends the message to getDefaultGroup(). That fallback needs
                // at least one loaded group.
                targetGroup = (MsgGroupEntity) this.getGroupById(msg.groupId).getData();
                if (targetGroup == null) {
                    targetGroup = this.getDefaultGroup();
                }
                targetGroup.addMsg(msg);
            }
        }
        return serviceData;
    }


    /**
     * Local-database variant of initMsgGroups. It reads distinct group columns from MyMsg for the
     * current user. The flag columns are text, so Boolean.valueOf maps only "true", in any letter
     * case, to true.
     */
    private synchronized void initMsgGroupsNew() {
        msgGroups = new ArrayList<MsgGroupEntity>();
        String sql = "select distinct c_groupid,c_group,c_group_isdefault,c_group_systype from MyMsg where c_username=?";
        String[] args = new String[]{String.valueOf(MsgSystemManager.getInstance().getUser().m_userName)};
        Cursor cur = DataBaseUtility.getInstance(MsgSystemManager.getInstance().getApplicationByName(MsgSystemManager.APPNAME_MAIN).getActivity()).getWritableDatabase().rawQuery(sql, args);
        MsgGroupEntity group = null;
        while (cur.moveToNext()) {
            group = new MsgGroupEntity();
            group.id = cur.getInt(0);
            group.setTitle(cur.getString(1));
            group.isDefault = Boolean.valueOf(cur.getString(2));
            group.isSystype = Boolean.valueOf(cur.getString(3));
            if (group.isDefault) {
                this.defaultGroup = group;
            }
            msgGroups.add(group);
        }
        cur.close();
    }

    /**
     * Local-database variant of initMsgs. Rows arrive newest first by c_utime, and each message is
     * both filed into its group and appended to msgs. initMsgGroupsNew must run first for the
     * group lookup to find anything.
     */
    private synchronized void initMsgsNew() {
        msgs = new ArrayList<MsgEntity>();
        String sql = "select c_id,c_utime,c_ctime,c_title,c_content,c_groupid,c_enablecomment from MyMsg where c_username=?"
                + " order by c_utime desc";
        String[] args = new String[]{String.valueOf(MsgSystemManager.getInstance().getUser().m_userName)};
        Cursor cur = DataBaseUtility.getInstance(MsgSystemManager.getInstance().getApplicationByName(MsgSystemManager.APPNAME_MAIN).getActivity()).getWritableDatabase().rawQuery(sql, args);
        MsgGroupEntity targetGroup;
        MsgEntity msg = null;
        while (cur.moveToNext()) {
            msg = new MsgEntity();
            msg.id = cur.getInt(0);
            msg.setUtime(cur.getString(1));
            msg.setCtime(cur.getString(2));
            msg.title = cur.getString(3);
            msg.setContent(cur.getString(4));
            msg.groupId = cur.getInt(5);
            msg.enable_comment = Boolean.valueOf(cur.getString(6));
            targetGroup = (MsgGroupEntity) this.getGroupById(msg.groupId).getData();
            if (targetGroup == null) {
                targetGroup = this.getDefaultGroup();
            }
            targetGroup.addMsg(msg);
            msgs.add(msg);
        }
        cur.close();
    }


    public synchronized UIFServiceData getAllGroups() {
        return UIFErrorManager.createSuccessServiceData(msgGroups);
    }

    public synchronized UIFServiceData getAllMsgs() {
        return UIFErrorManager.createSuccessServiceData(msgs);
    }

    public synchronized UIFServiceData getGroupById(int groupId) {
        MsgGroupEntity group = null;
        if (msgGroups != null) {
            for (int i = 0; i < msgGroups.size(); i++) {
                group = msgGroups.get(i);
                if (group.id == groupId) {
                    return UIFErrorManager.createSuccessServiceData(group);
                }
            }
        }
        return UIFErrorManager.createSuccessServiceData();
    }

    public synchronized UIFServiceData getMsgAllComments(MsgEntity msg) {
        UIFServiceData serviceData = ServerService.getInstance().getAllMsgComments(msg.id);
        return serviceData;
    }

    /**
     * Searches each group's own message list rather than the flat msgs list, so a message is found
     * only while it is attached to a group, and no match yields success without data. Unlike
     * getGroupById there is no null check on msgGroups, so init or clear must have run first.
     */
    public synchronized UIFServiceData getMsgById(int id) {
        MsgGroupEntity group = null;
        MsgEntity msg = null;
        for (int i = 0; i < msgGroups.size(); i++) {
            group = msgGroups.get(i);
            msg = group.getMsgById(id);
            if (msg != null) {
                return UIFErrorManager.createSuccessServiceData(msg);
            }
        }
        return UIFErrorManager.createSuccessServiceData();
    }

    public synchronized UIFServiceData newMsg(MsgGroupEntity group, String title, String content, String thumbnailId) {
        UIFServiceData serviceData = service.createMsg(group.id, title, content, thumbnailId);
        MsgEntity msg;
        if (UIFErrorManager.isSuccess(serviceData)) {
            msg = (MsgEntity) serviceData.getData();
            // addNewMsg files the message in its group, where the loaders use addMsg. The flat
            // list gets it at the front.
            group.addNewMsg(msg);
            msgs.add(0, msg);
        }
        return serviceData;
    }

    public synchronized UIFServiceData newGroup(String title) {
        UIFServiceData serviceData = service.createMsgGroup(title);
        MsgGroupEntity group;
        if (UIFErrorManager.isSuccess(serviceData)) {
            group = (MsgGroupEntity) serviceData.getData();
            // Inserted at index 1, after the first group, so msgGroups must already hold at least
            // one entry or add throws IndexOutOfBoundsException. Example: [Default, Work] plus
            // "Trip" becomes [Default, Trip, Work].
            msgGroups.add(1, group);
        }
        return serviceData;
    }

    public synchronized UIFServiceData newMsgComment(MsgEntity msg, String content) {
        return service.createMsgComment(msg.id, content);
    }

    public synchronized UIFServiceData removeMsg(MsgEntity msg) {
        UIFServiceData serviceData;
        // The offline path makes no server call. It marks the MyMsg row with c_isdelete set to
        // 'true' and stamps c_utime in yyyy-MM-dd HH:mm:ss form, then updates the cache and builds
        // a success result itself.
        if (Utility.ISOFFLINE) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date currentDate = new Date();
            String itime = sdf.format(currentDate);
            String sql = "update MyMsg set c_utime='" + itime + "',c_isdelete='true'" + " where c_id=" + msg.id;
            DataBaseUtility.getInstance(MsgSystemManager.getInstance().getApplicationByName(MsgSystemManager.APPNAME_MAIN).getActivity()).getWritableDatabase().execSQL(sql);
            msg.group.removeMsg(msg);
            msgs.remove(msg);
            serviceData = new UIFServiceData(UIFErrorManager.CODE_SUCCESS, "删除收藏成功", msg);
        } else {
            serviceData = service.deleteMsg(msg.id);
            // Online, the cache changes only on success, and the removed entity becomes the result
            // data for the caller.
            if (UIFErrorManager.isSuccess(serviceData)) {
                msg.group.removeMsg(msg);
                serviceData.setData(msg);
                msgs.remove(msg);
            }
        }
        return serviceData;
    }

    public synchronized UIFServiceData removeGroup(MsgGroupEntity group) {
        UIFServiceData serviceData = service.deleteMsgGroup(group.id);
        if (UIFErrorManager.isSuccess(serviceData)) {
            serviceData.setData(group);
            // Drops the group's messages from the flat list one at a time, then drops the group
            // itself. The group object keeps its own message list.
            List<MsgEntity> gmsgs = group.getAllMsgs();
            for (int i = 0; i < gmsgs.size(); i++) {
                msgs.remove(gmsgs.get(i));
            }
            msgGroups.remove(group);
        }
        return serviceData;
    }

    public synchronized UIFServiceData removeMsgComment(MsgCommentEntity comment) {
        UIFServiceData serviceData = service.deleteComment(comment.id);
        // The comment is attached as data whatever the result code, so callers must check success
        // themselves.
        serviceData.setData(comment);
        return serviceData;
    }

    public synchronized UIFServiceData updateGroupName(MsgGroupEntity group, String newName) {
        UIFServiceData serviceData = service.updateMsgGroup(group.id, newName);
        if (UIFErrorManager.isSuccess(serviceData)) {
            group.setTitle(newName);
            serviceData.setData(group);
        }
        return serviceData;
    }

    public synchronized UIFServiceData moveMsgToGroup(MsgEntity msg, MsgGroupEntity targetGroup) {
        // This call uses the updateMsgGroup overload taking two ints (message id, target group
        // id), not the rename overload that takes a String. Only the per-group lists change, and
        // msg.group must point at the message's current group.
        UIFServiceData serviceData = service.updateMsgGroup(msg.id, targetGroup.id);
        if (UIFErrorManager.isSuccess(serviceData)) {
            msg.group.removeMsg(msg);
            targetGroup.addNewMsg(msg);
        }
        return serviceData;
    }

    /**
     * Saves a share as a message in the given group (or the default group).
     */
    public synchronized UIFServiceData saveShareAsMsg(ShareEntity share, String title, MsgGroupEntity targetGroup) {
        // Uses the defaultGroup field directly, not getDefaultGroup(), so the first-group fallback
        // does not apply here.
        if (targetGroup == null) targetGroup = this.defaultGroup;
        UIFServiceData serviceData = service.turnShareToMsg(share.shareId, title, targetGroup.id);
        if (UIFErrorManager.isSuccess(serviceData)) {
            MsgEntity newMsg = (MsgEntity) serviceData.getData();
            targetGroup.addNewMsg(newMsg);
            msgs.add(0, newMsg);
        }
        return serviceData;
    }


    /**
     * Returns the default group, falling back to the first group.
     */
    public MsgGroupEntity getDefaultGroup() {
        if (defaultGroup == null) {
            if (msgGroups == null || msgGroups.isEmpty()) {
                return null;
            } else {
                return msgGroups.get(0);
            }
        }
        return defaultGroup;
    }
}
