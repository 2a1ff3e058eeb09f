/*
 * Process-wide singleton that caches channel data fetched from ServerService and forwards
 * publication requests to it. init loads a ChannelAppEntity holding the app master and the channel
 * groups, and records the outcome through setInited. The getters read that cached entity, while
 * content lists, creation and deletion go to the server on every call. deletePub also removes the
 * deleted publication from the cached channel's list, so later reads of the cache agree with the
 * server. Most methods are synchronized on the instance, so cache reads and updates do not
 * interleave.
 */
package com.melvalor.msg.manager;

import com.melvalor.android.engine.entity.UIFBusinessEntityManager;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.entity.ChannelAppEntity;
import com.melvalor.msg.entity.ChannelEntity;
import com.melvalor.msg.entity.PublicationEntity;
import com.melvalor.msg.entity.UserEntity;
import com.melvalor.msg.service.ServerService;

import java.util.List;

public class ChannelManager extends UIFBusinessEntityManager {
    private static ChannelManager mInstance = null;
    private ChannelAppEntity app;
    ServerService service = null;

    private ChannelManager() {
        if (service == null) {
            service = ServerService.getInstance();
        }
    }

    /**
     * Creates the shared instance lazily on first use and returns that same object on every later
     * call.
     */
    public static ChannelManager getInstance() {
        if (mInstance == null) {
            mInstance = new ChannelManager();
        }
        return mInstance;
    }

    @Override
    public UIFServiceData init() {
        UIFServiceData serviceData = this.initChannelGroup();
        if (UIFErrorManager.isSuccess(serviceData)) {
            this.setInited(true);
        } else {
            this.setInited(false);
        }
        return serviceData;
    }

    private synchronized UIFServiceData initChannelGroup() {
        // The cache is reset to an empty entity first. If the server call fails, getAppMaster and
        // getAllChannelGroup read this empty entity rather than the previous data.
        app = new ChannelAppEntity();
        UIFServiceData serviceData = service.getChannelData();
        if (UIFErrorManager.isSuccess(serviceData)) {
            this.app = (ChannelAppEntity)serviceData.getData();
        }
        return serviceData;
    }
    
    public synchronized UserEntity getAppMaster(){
    	return app.master;
    }

    public synchronized UIFServiceData getAllChannelGroup() {
        return UIFErrorManager.createSuccessServiceData(app.channelGroups);
    }

    public synchronized UIFServiceData getNewChannelContentList(int channelid) {
        // Uses the literal "0" where getMoreChannelContentList passes the caller's itime. Both
        // methods return the server result unchanged.
        return service.getPubs(channelid, "0");
    }

    public synchronized UIFServiceData getMoreChannelContentList(int channelid, String itime){
        return service.getPubs(channelid, itime);
    }

    /**
     * The server delete is keyed by pubId, while the local pruning finds the channel by leafid and
     * the entry by id. Only the first matching channel and the first matching publication are
     * removed, and on failure the cache is left untouched.
     */
    public synchronized UIFServiceData deletePub(PublicationEntity pub){
        UIFServiceData serviceData = service.deletePub(String.valueOf(pub.pubId));
        if(UIFErrorManager.isSuccess(serviceData)){
        	for(int i = 0;i < this.app.channelGroups.size();i++){
        		for(int j = 0;j < this.app.channelGroups.get(i).channels.size();j++){
        			if(pub.leafid == this.app.channelGroups.get(i).channels.get(j).id){
        				List<PublicationEntity> list = this.app.channelGroups.get(i).channels.get(j).pubs;
        				for(int m = 0;m<list.size();m++){
        					if(pub.id == list.get(m).id){
        						list.remove(m);
        						break;
        					}
        				}
        				break;
        			}
        		}
        	}	
        	 return serviceData;
        }else{
    	       return serviceData;
        }
    }

    public synchronized UIFServiceData getChannelContentList(){
        return null;
    }

    public synchronized UIFServiceData createPub(int articleId, ChannelEntity channel){
        UIFServiceData serviceData = service.createPub(articleId, channel);
        UIFErrorManager.isSuccess(serviceData);
        return serviceData;
    }


    @Override
    public void clear() {
        this.setInited(false);
        // Replacing the entity rather than setting it to null lets getAppMaster and
        // getAllChannelGroup still dereference app after clear.
        this.app = new ChannelAppEntity();
    }
}
