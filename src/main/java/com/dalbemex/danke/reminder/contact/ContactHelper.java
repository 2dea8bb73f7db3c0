/*
 * Loads the device's phone-number rows through the content resolver and folds them into one
 * ContactEntity per contact. It also looks up a single contact's display name by id. getInstance
 * must run before either query method, because it stores the application context and resolver in
 * the static fields those methods use. The contact list is built by walking the cursor once. A map
 * from contact id to entity and a set of seen id-number pairs decide whether each row starts a new
 * contact, adds a number, or is dropped.
 */
package com.dalbemex.danke.reminder.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.dalbemex.danke.reminder.contact.ContactEntity.PhoneEntity;
import com.dalbemex.danke.reminder.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactHelper {
    private static ContactHelper instance;
    private static Context mContext;
    private static ContentResolver resolver;

    private ContactHelper(Context context) {
    }

    /**
     * The application context and resolver are captured only on the first call, and contexts
     * passed later are ignored. The constructor does not use its argument.
     */
    public static ContactHelper getInstance(Context context) {
        if (mContext == null) {
            mContext = context.getApplicationContext();
            resolver = mContext.getContentResolver();
        }
        if (instance == null) {
            instance = new ContactHelper(context);
        }
        return instance;
    }

    /**
     * 初始化通讯录,查询所有联系人的姓名以及电话号码
     */
    public ArrayList<ContactEntity> initContacts() {
        ArrayList<ContactEntity> contactList = new ArrayList<ContactEntity>();
        Cursor cursor = null;
// 该查询的结果为联系人表和电话表生成的临时表,联系人表中的联系人ID在这张临时表中对应的字段名为 CONTACT_ID
        String[] load_phone_projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "sort_key"
                , ContactsContract.CommonDataKinds.Phone.PHOTO_ID, ContactsContract.CommonDataKinds.Phone._ID
                , ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER};
// 联系人姓名在这张临日时表中对应的字段名为 DISPLAY_NAME
        try {

            cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, load_phone_projection, null,
                    null, "sort_key COLLATE  LOCALIZED asc");
            // The map finds an already-seen contact by id, while contactList alone keeps the
            // output order.
            Map<Integer, ContactEntity> contactMap = new HashMap<Integer, ContactEntity>();
            // These indexes follow the order of the projection array, where index 0 holds
            // CONTACT_ID, so the projection and these values must change together.
            int phone_name_idx = 0;
            int name_name_idx = 1;
            int sort_key_idx = 2;
            int photoId_idx = 3;
            int infoId_idx = 4;
            int type_idx = 5;
            int number_idx = 6;
            // This set holds numbers keyed by contact id. An extra number already seen under the
            // same contact is skipped, but the first row of a new contact is always added.
            Set<String> phoneSet = new HashSet<String>();
            while (cursor.moveToNext()) {
                // Grouping relies on contactMap, not on the rows of one contact arriving next to
                // each other.
                int contactId = cursor.getInt(phone_name_idx);
                if (contactMap.containsKey(contactId)) {
                    // 一个联系人如过有过个号码则情况下面的代码
                    ContactEntity contactEntity = contactMap.get(contactId);
                    List<ContactEntity.PhoneEntity> phones = contactEntity.getPhones();
                    String phoneNumber = cursor.getString(number_idx);
                    // The key joins id and number, e.g. "12:555". A second "12:555" row is
                    // skipped, while the same number under contact 13 gives "13:555" and is kept.
                    if (!phoneSet.contains(contactId + ":" + phoneNumber)) {
                        PhoneEntity phoneEntity = contactEntity.new PhoneEntity();
                        phoneEntity.setId(cursor.getInt(infoId_idx));
                        phoneEntity.setType(cursor.getInt(type_idx));
                        phoneEntity.setNumber(phoneNumber);
                        phones.add(phoneEntity);
                        phoneSet.add(contactId + ":" + phoneNumber);
                    }
                } else {
                    // The first row of a contact fixes its name, sort key and photo id; later rows
                    // only contribute numbers.
                    ContactEntity contactEntity = new ContactEntity();
                    contactEntity.setId(contactId);
                    contactEntity.setName(cursor.getString(name_name_idx));

                    contactEntity.setSort_key(cursor.getString(sort_key_idx));
                    contactEntity.setPhoto_id(cursor.getInt(photoId_idx));

                    List<PhoneEntity> phones = new ArrayList<PhoneEntity>();
                    String phoneNumber = cursor.getString(number_idx);
                    PhoneEntity phoneEntity = contactEntity.new PhoneEntity();
                    phoneEntity.setId(cursor.getInt(infoId_idx));
                    phoneEntity.setType(cursor.getInt(type_idx));
                    phoneEntity.setNumber(phoneNumber);
                    phones.add(phoneEntity);
                    phoneSet.add(contactId + ":" + phoneNumber);

                    contactEntity.setPhones(phones);
                    contactList.add(contactEntity);
                    contactMap.put(contactId, contactEntity);
                }

            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            DBUtil.close(cursor);
        }
        return contactList;
    }

    /**
     * 作用:根据联系人Id拿到联系人名称
     *
     * @return 联系人名称,不存在该id返回null
     */
    public String getContactNameByContactId(long contactId) {
        StringBuilder selection = new StringBuilder();
        selection.append(ContactsContract.Contacts._ID).append("=?");

        String contactName = null;
        String[] selectionArgs = {contactId + ""};
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts.DISPLAY_NAME}, selection.toString(), selectionArgs, null);

            if (c.moveToNext()) {
                contactName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            DBUtil.close(c);
        }
        return contactName;
    }

}
