package com.common.gmacs.core;

import android.text.TextUtils;

import com.common.gmacs.parse.Pair;
import com.dortefen.wchat.api.Client;
import com.dortefen.wchat.api.ContactApi;
import com.dortefen.wchat.api.bean.UserBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups of the logged-in user.
 */
public class GroupManager {

    public interface CreateGroupCb {
        void done(int errorCode, String errorMessage, String groupId, int groupSource);
    }

    /** A group needs a name; it gets an id and its creator's source, and its members and types go with it. */
    public static void createGroup(final String name, final String logoUrl, final int targetEndType, final int modeType,
                                   final String notice, final String customInfo, List<Pair> members,
                                   final CreateGroupCb callback) {
        final ContactApi api = Client.getContactApi();
        final List<UserBean> users = new ArrayList<>();
        for (int i = 0; members != null && i < members.size(); i++) {
            users.add(new UserBean(members.get(i).userId, members.get(i).userSource));
        }
        ClientManager.post(new Runnable() {
            @Override
            public void run() {
                if (api == null) {
                    callback.done(Gmacs.Error.ERROR_NOT_LOGGED_IN.getErrorCode(), Gmacs.Error.ERROR_NOT_LOGGED_IN.getErrorMessage(), null, 0);
                } else if (TextUtils.isEmpty(name)) {
                    callback.done(Gmacs.Error.ERROR_INVALID_PARAM.getErrorCode(), Gmacs.Error.ERROR_INVALID_PARAM.getErrorMessage(), null, 0);
                } else {
                    callback.done(0, "", api.createGroup(name, logoUrl, targetEndType, modeType, notice, customInfo, users), api.getUserSource());
                }
            }
        });
    }
}
