/*
 * Process-wide singleton that caches contact groups and a flat list of all contacts fetched
 * through ServerService. init loads groups and then contacts, linking each contact into its group.
 * Each mutation calls the server first and updates the cache only on success. Most mutations then
 * replace the result data with the affected cached entity. All public methods synchronize on the
 * instance, so cache reads and updates do not interleave.
 */
package com.melvalor.msg.manager;

import com.melvalor.android.engine.entity.UIFBusinessEntityManager;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.entity.ContactEntity;
import com.melvalor.msg.entity.ContactGroupEntity;
import com.melvalor.msg.service.ServerService;

import java.util.ArrayList;
import java.util.List;

/**
 * Caches contact groups and contacts. Server mutations change the cache only when the server
 * reports success; the cached lists stay the same instances, since screens keep them.
 */
public class ContactManager extends UIFBusinessEntityManager {
    /**
     * Created lazily on the first getInstance call.
     */
    private static ContactManager manager = null;

    /**
     * Both lists are only cleared and refilled, never reassigned.
     */
    protected List<ContactGroupEntity> contactGroups = new ArrayList<ContactGroupEntity>();
    protected List<ContactEntity> contacts = new ArrayList<ContactEntity>();
    /**
     * Taken once in the constructor and used for every server call.
     */
    ServerService service = null;

    private ContactManager() {
        service = ServerService.getInstance();
    }

    public static ContactManager getInstance() {
        if (manager == null) {
            manager = new ContactManager();
        }
        return manager;
    }

    @Override
    public synchronized UIFServiceData init() {
        // Groups first: each contact is placed into its group by id.
        UIFServiceData serviceData = service.getAllContactGroups();
        if (UIFErrorManager.isSuccess(serviceData)) {
            contactGroups.clear();
            contactGroups.addAll((List<ContactGroupEntity>) serviceData.getData());
            serviceData = initContacts();
        }
        // inited is true only when both steps succeed. If groups load but contacts fail,
        // contactGroups already holds the new groups while contacts keeps its earlier entries.
        this.setInited(UIFErrorManager.isSuccess(serviceData));
        return serviceData;
    }

    private UIFServiceData initContacts() {
        UIFServiceData serviceData = service.getAllContats();
        if (UIFErrorManager.isSuccess(serviceData)) {
            contacts.clear();
            // Every group's own contact list is emptied first, so a reload does not add contacts
            // to a group twice.
            for (ContactGroupEntity group : contactGroups) {
                group.getAllContacts().clear();
            }
            for (ContactEntity contact : (List<ContactEntity>) serviceData.getData()) {
                // A contact whose groupId matches no group goes to the default group. Example:
                // groupId 7 with groups 1 and 2, where 2 is flagged default, places the contact in
                // group 2. With no groups at all it ends up only in the flat list.
                ContactGroupEntity group = findGroup(contact.groupId);
                if (group == null) group = getDefaultGroup();
                if (group != null) group.addContact(contact);
                // Every contact enters the flat list, whether or not a group was found.
                contacts.add(contact);
            }
        }
        return serviceData;
    }

    @Override
    public synchronized void clear() {
        // Marks the cache as not initialized and empties both lists; only init fills them again.
        this.setInited(false);
        contactGroups.clear();
        contacts.clear();
    }

    public synchronized UIFServiceData getAllGroups() {
        return UIFErrorManager.createSuccessServiceData(contactGroups);
    }

    public synchronized UIFServiceData getAllContacts() {
        return UIFErrorManager.createSuccessServiceData(contacts);
    }

    private ContactGroupEntity findGroup(int groupId) {
        for (ContactGroupEntity group : contactGroups) {
            if (group.id == groupId) return group;
        }
        return null;
    }

    public synchronized UIFServiceData getGroupById(int groupId) {
        // An unknown id still yields a success result, with null data, so callers have to check
        // the data itself.
        return UIFErrorManager.createSuccessServiceData(findGroup(groupId));
    }

    /**
     * Returns the default group, falling back to the first group; null without groups.
     */
    public synchronized ContactGroupEntity getDefaultGroup() {
        for (ContactGroupEntity group : contactGroups) {
            if (group.isDefault) return group;
        }
        // Example: groups A and B with neither flagged gives A.
        return contactGroups.isEmpty() ? null : contactGroups.get(0);
    }

    /**
     * Returns null, not an empty success, when no contact has the phone: callers test the
     * result itself against null.
     */
    public synchronized UIFServiceData getContactByPhone(String phone) {
        if (phone == null) return null;
        for (ContactEntity contact : contacts) {
            if (phone.equals(contact.phone)) {
                return UIFErrorManager.createSuccessServiceData(contact);
            }
        }
        return null;
    }

    public synchronized UIFServiceData newGroup(String title) {
        UIFServiceData serviceData = service.createContactGroup(title);
        if (UIFErrorManager.isSuccess(serviceData)) {
            // The server returns the created group, which is appended to the cache.
            contactGroups.add((ContactGroupEntity) serviceData.getData());
        }
        return serviceData;
    }

    public synchronized UIFServiceData updateGroupName(ContactGroupEntity group, String newName) {
        UIFServiceData serviceData = service.updateContactGroup(group.id, newName);
        if (UIFErrorManager.isSuccess(serviceData)) {
            // The cached group object is renamed in place and replaces the server's data in the
            // result.
            group.setTitle(newName);
            serviceData.setData(group);
        }
        return serviceData;
    }

    public synchronized UIFServiceData removeGroup(ContactGroupEntity group) {
        UIFServiceData serviceData = service.deleteContactGroup(group.id);
        if (UIFErrorManager.isSuccess(serviceData)) {
            // The group's contacts also leave the flat list.
            contacts.removeAll(group.getAllContacts());
            contactGroups.remove(group);
            serviceData.setData(group);
        }
        return serviceData;
    }

    public synchronized UIFServiceData newContact(String title, String phone, ContactGroupEntity group) {
        // group is dereferenced for its id, so it must not be null; the contact the server returns
        // goes into both the group and the flat list.
        UIFServiceData serviceData = service.createContact(group.id, title, phone);
        if (UIFErrorManager.isSuccess(serviceData)) {
            ContactEntity contact = (ContactEntity) serviceData.getData();
            group.addContact(contact);
            contacts.add(contact);
        }
        return serviceData;
    }

    /**
     * Uploads a batch into one group. The server answers without data, so the contacts are
     * reloaded afterwards.
     */
    public synchronized UIFServiceData newContacts(List<ContactEntity> list, ContactGroupEntity group) {
        for (ContactEntity contact : list) {
            // Each uploaded contact gets the target group set first; the list objects themselves
            // are not cached, because the reload below replaces the contacts.
            contact.group = group;
        }
        UIFServiceData serviceData = service.uploadContacts(list);
        if (UIFErrorManager.isSuccess(serviceData)) {
            UIFServiceData reload = initContacts();
            // A failed reload is returned instead of the upload's success, so the caller sees a
            // failure even though the upload went through.
            if (!UIFErrorManager.isSuccess(reload)) return reload;
        }
        return serviceData;
    }

    public synchronized UIFServiceData updateContact(ContactEntity contact, String title, String phone, ContactGroupEntity group) {
        UIFServiceData serviceData = service.updateContact(contact.id, title, phone, group.id);
        if (UIFErrorManager.isSuccess(serviceData)) {
            contact.title = title;
            contact.phone = phone;
            // A change of group is detected with equals; the contact leaves its old group, if it
            // had one, and joins the new one.
            if (!group.equals(contact.group)) {
                if (contact.group != null) contact.group.removeContact(contact);
                group.addContact(contact);
            }
            serviceData.setData(contact);
        }
        return serviceData;
    }

    public synchronized UIFServiceData removeContact(ContactEntity contact) {
        UIFServiceData serviceData = service.deleteContact(contact.id);
        if (UIFErrorManager.isSuccess(serviceData)) {
            // The contact leaves its group's list and the flat list; both removals rely on the
            // list's equals matching.
            if (contact.group != null) contact.group.removeContact(contact);
            contacts.remove(contact);
            serviceData.setData(contact);
        }
        return serviceData;
    }
}
