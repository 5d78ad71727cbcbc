/*
 * Looks up and stores Contacts_bean rows through an ORMLite Dao taken from the shared
 * DatabaseHelper. One instance is kept for the process: the first getContactsDao call builds it
 * with its context and memberName, which also fixes the database file the helper opens, and later
 * calls return it regardless of their arguments.
 */
package com.talvidex.nonghe.chat.db;

import android.content.Context;
import android.text.TextUtils;

import com.talvidex.nonghe.chat.bean.db.Contacts_bean;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class ContactsDao {
    public static ContactsDao instance;
    private Context context;
    private DatabaseHelper helper;
    private Dao<Contacts_bean, Integer> contactsDaoOpe;

    public ContactsDao(Context context, String memberName) {
        this.context = context;
        helper = DatabaseHelper.getDBHelper(context, memberName);
        try {
            contactsDaoOpe = helper.getDao(Contacts_bean.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    public static synchronized ContactsDao getContactsDao(Context context, String memberName) {
        if (instance == null) {
            synchronized (Contacts_bean.class) {
                if (instance == null) {
                    instance = new ContactsDao(context, memberName);
                }
            }
        }
        return instance;
    }

    public void addContect(Contacts_bean contacts_bean) {
        try {
            // createOrUpdate writes by the bean's id, so an existing row with the same id is
            // replaced instead of a second one being added; SQL errors are only printed.
            contactsDaoOpe.createOrUpdate(contacts_bean);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first row whose id matches, or null when id is null or empty, nothing matches,
     * or the query throws.
     */
    public Contacts_bean getContactById(String id) {

        try {
            if (!TextUtils.isEmpty(id)) {
                List<Contacts_bean> contacts_beanList = contactsDaoOpe.queryBuilder().orderBy("id", false).limit(1)
                        .where()
                        .eq("id", id)
                        .query();
                // limit(1) leaves at most one element, so the loop returns on its first pass or
                // falls through on an empty list.
                for (int i = 0; i < contacts_beanList.size(); i++) {
                    return contacts_beanList.get(i);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

}
