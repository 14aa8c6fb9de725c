/*
 * Gives callers one shared login-history store that hands every call to a UserHistoryProviderImp
 * made from the first Context it receives. getInstance builds that instance lazily and returns the
 * same one afterwards, and each interface method forwards to it unchanged.
 */
package com.acme.timebox.login.provider;

import android.content.Context;

import com.acme.timebox.login.modle.SimpleUserHistory;

import java.util.List;

public class UserHistoryManager implements UserHistoryProvider {
    private UserHistoryProvider provider;
    private static UserHistoryManager manager;

    /**
     * Only the first call's context is used; on later calls the argument is ignored and the
     * existing instance comes back.
     */
    public static UserHistoryManager getInstance(Context appContext) {
        if (manager == null) {
            manager = new UserHistoryManager(appContext);
        }
        return manager;
    }

    private UserHistoryManager(Context app) {
        provider = new UserHistoryProviderImp(app);
    }

    @Override
    public void insert(SimpleUserHistory user) {
        provider.insert(user);
    }

    @Override
    public void delete(String phone) {
        provider.delete(phone);
    }

    @Override
    public List<SimpleUserHistory> getUsers() {
        return provider.getUsers();
    }

    @Override
    public SimpleUserHistory findHistoryById(String phone) {
        return provider.findHistoryById(phone);
    }

    @Override
    public void upDate(SimpleUserHistory history) {
        provider.upDate(history);
    }

    @Override
    public void clear() {
        provider.clear();
    }
}
