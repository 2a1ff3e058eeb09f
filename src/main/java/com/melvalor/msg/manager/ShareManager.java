/*
 * Singleton that caches the user's shares from ServerService and merges unread-share events from
 * EventManager into that cache. init fetches all shares, unregistering itself as a listener first
 * and registering again only on success. clear empties the cache and unregisters. Each handleEvent
 * pulls the current unread events and merges them, and the merge is skipped when the batch matches
 * the last one handled. Sending, re-sending, history and single-share lookups go straight to the
 * server without touching the cache.
 */
package com.melvalor.msg.manager;

import com.melvalor.android.engine.entity.UIFBusinessEntityManager;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.entity.ContactEntity;
import com.melvalor.msg.entity.ShareEntity;
import com.melvalor.msg.entity.UnreadShareEvent;
import com.melvalor.msg.service.ServerService;

import java.util.ArrayList;
import java.util.List;

public class ShareManager extends UIFBusinessEntityManager implements EventListener {
    private static ShareManager manager = null;
    public List<ShareEntity> shares = null;
    ServerService service = null;
    /**
     * Copy of the last event batch handled, which ifSameAsOld uses to skip repeats. Null means
     * nothing has been handled since init or clear, so the next batch is always processed.
     */
    private List<UnreadShareEvent> oldEvents = null;

    private ShareManager() {
        service = ServerService.getInstance();
    }

    public static ShareManager getInstance() {
        if (manager == null) {
            manager = new ShareManager();
        }
        return manager;
    }

    @Override
    public synchronized UIFServiceData init() {
        EventManager.getInstance().removeEventListener(this);
        shares = new ArrayList<ShareEntity>();
        UIFServiceData serviceData = service.getAllShares();
        if (UIFErrorManager.isSuccess(serviceData)) {
            shares = (List<ShareEntity>) serviceData.getData();
            this.setInited(true);
            EventManager.getInstance().addEventListener(this);
        } else {
            this.setInited(false);
        }
        // Resetting oldEvents makes the first batch after init merge in full, even if it equals a
        // batch seen earlier.
        this.oldEvents = null;
        return serviceData;
    }


    @Override
    public synchronized void clear() {
        shares = new ArrayList<ShareEntity>();
        this.setInited(false);
        EventManager.getInstance().removeEventListener(this);
        this.oldEvents = null;
    }


    @Override
    public void handleEvent() {
        EventManager eventManager = EventManager.getInstance();
        List<UnreadShareEvent> events = eventManager.getUnreadShareEvents();
        this.handleShareEvent(events);
    }

    public synchronized UIFServiceData removeShare(ShareEntity share) {
        UIFServiceData serviceData = service.deleteShare(share.shareId);
        if (UIFErrorManager.isSuccess(serviceData)) {
            // The cache entry is removed only on success, and the removed share becomes the result
            // data.
            shares.remove(share);
            serviceData.setData(share);
        }
        return serviceData;
    }

    public synchronized UIFServiceData getShareInfo(int shareid) {
        UIFServiceData serviceData = service.getShare(shareid);
        return serviceData;
    }

    public synchronized UIFServiceData getShareById(int shareId) {
        for (int i = 0; i < shares.size(); i++) {
            ShareEntity share = shares.get(i);
            if (shareId == share.shareId) {
                return UIFErrorManager.createSuccessServiceData(share);
            }
        }
        // No match yields success without data. handleShareEvent calls this only after
        // isInCurShares has confirmed the id exists.
        return UIFErrorManager.createSuccessServiceData();
    }

    public synchronized UIFServiceData getShareHistory(int msgid) {
        UIFServiceData serviceData = service.getShareHistoryByMsg(msgid);
        return serviceData;
    }

    public synchronized UIFServiceData shareTo(int msgid, List<ContactEntity> kaokeids, boolean sms) {
        UIFServiceData serviceData = service.createShare(msgid, kaokeids, sms);
        return serviceData;
    }

    public synchronized UIFServiceData reShare(int shareid, List<ContactEntity> kaokeids, boolean sms) {
        UIFServiceData serviceData = service.createReShare(shareid, kaokeids, sms);
        return serviceData;
    }

    public synchronized UIFServiceData getAllShares() {
        return UIFErrorManager.createSuccessServiceData(this.shares);
    }

    public synchronized UIFServiceData getUnreadShares() {
        List<ShareEntity> result = new ArrayList<ShareEntity>();
        // Collects the cached shares whose isRead() is false into a new list that holds the same
        // entity objects.
        for (int i = 0; i < this.shares.size(); i++) {
            if (!this.shares.get(i).isRead()) result.add(this.shares.get(i));
        }
        return UIFErrorManager.createSuccessServiceData(result);
    }

    /**
     * Merges unread share events into the share list.
     *
     * @param events
     */
    private synchronized UIFServiceData handleShareEvent(List<UnreadShareEvent> events) {
        // For each event whose id is not already an unread share: if no cached share has that id,
        // an entity built from the event goes to the front of shares; otherwise the cached share's
        // content is set to null. Example: cached shares 5 (read) and 7 (unread) with events [7,
        // 9, 5] leave 7 alone, put 9 at index 0, and clear the content of 5.
        if (!ifSameAsOld(this.oldEvents, events)) {
            List<ShareEntity> unreads = (List<ShareEntity>) this.getUnreadShares().getData();
            boolean isin = false;
            for (int i = 0; i < events.size(); i++) {
                isin = false;
                for (int k = 0; k < unreads.size(); k++) {
                    if (events.get(i).id == unreads.get(k).shareId) {
                        isin = true;
                        // Moving k past the end ends the inner loop once a match is found.
                        k = unreads.size() + 2;
                    }
                }
                if (!isin) {
                    if (!isInCurShares(events.get(i))) {
                        ShareEntity shareEntity = ShareEntity.toShareEntity(events.get(i));
                        ShareManager.getInstance().shares.add(0, shareEntity);
                    } else {
                        ShareEntity shareEntity = (ShareEntity) ShareManager.getInstance().getShareById(events.get(i).id).getData();
                        shareEntity.setContent(null);
                    }
                }
            }
            // The batch is copied into oldEvents rather than keeping the caller's list, so later
            // changes to that list do not affect the next comparison.
            if (this.oldEvents == null) {
                this.oldEvents = new ArrayList<UnreadShareEvent>();
            } else {
                this.oldEvents.clear();
            }
            for (int i = 0; i < events.size(); i++) {
                this.oldEvents.add(events.get(i));
            }
        }
        return UIFErrorManager.createSuccessServiceData();
    }

    private boolean isInCurShares(UnreadShareEvent event) {
        boolean isin = false;
        for (int i = 0; i < this.shares.size(); i++) {
            if (event.id == this.shares.get(i).shareId) {
                isin = true;
                break;
            }
        }
        return isin;
    }

    /**
     * Returns true when the new events match the previously handled ones
     * (same count and the same ids in the same order).
     */
    private boolean ifSameAsOld(List<UnreadShareEvent> oldone, List<UnreadShareEvent> newone) {
        // Order matters: old ids [3, 4] and new ids [4, 3] count as different, and the loop keeps
        // running after a mismatch without changing the false result.
        boolean result = false;
        if (oldone == null) {
            result = false;
        } else if (oldone.size() != newone.size()) {
            result = false;
        } else {
            result = true;
            for (int i = 0; i < newone.size(); i++) {
                if (newone.get(i).id != oldone.get(i).id) {
                    result = false;
                }
            }
        }
        return result;
    }
}
