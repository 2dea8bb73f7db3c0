package com.dalbemex.danke.reminder.contact;

import java.util.List;

/**
 * A phone-book contact with its phone numbers, as ContactHelper reads them.
 */
public class ContactEntity {
    private long id;
    private String name;
    private String sort_key;
    // 0 when the contact has no photo
    private int photo_id;
    private List<PhoneEntity> phones;

    public long getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSort_key() {
        return sort_key;
    }

    public void setSort_key(String sort_key) {
        this.sort_key = sort_key;
    }

    public int getPhoto_id() {
        return photo_id;
    }

    public void setPhoto_id(int photo_id) {
        this.photo_id = photo_id;
    }

    public List<PhoneEntity> getPhones() {
        return phones;
    }

    public void setPhones(List<PhoneEntity> phones) {
        this.phones = phones;
    }

    /**
     * One phone number of the contact (its data row id, the number and its Phone.TYPE).
     */
    public class PhoneEntity {
        private long id;
        private String number;
        private int type;

        public long getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}
