/*
 * Contract for the login-history store, whose entries are found, removed and replaced by phone
 * number.
 */
package com.acme.timebox.login.provider;

import com.acme.timebox.login.modle.SimpleUserHistory;

import java.util.List;

public interface UserHistoryProvider {
    void insert(SimpleUserHistory user);
    void delete(String phone);
    List<SimpleUserHistory> getUsers();

    SimpleUserHistory findHistoryById(String phone);

    void upDate(SimpleUserHistory history);

    void clear();

}
