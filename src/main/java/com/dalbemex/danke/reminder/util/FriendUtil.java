/*
 * Friend actions are queued as tasks on AssistantService's push manager, keyed by the other
 * client's server id. deleteFriend also removes the matching local friend record.
 */
package com.dalbemex.danke.reminder.util;

import android.content.Context;

import com.dalbemex.danke.reminder.common.db.AttendeeService;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.json.DaJsonServiceImpl;
import com.dalbemex.danke.reminder.json.IDaJsonService;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.dankeassistant.server.json.vo.ClientVO;

public class FriendUtil {

    public static void sendFriendRequest(Context context, Long opposite, String comment) {
        AssistantService.getPushManager(context).addFriendRequestTask(opposite, comment);
    }

    public static void acceptFriendRequest(Context context, Long opposite) {
        AssistantService.getPushManager(context).addFriendAcceptTask(opposite);
    }

    public static void rejectFriendRequest(Context context, Long opposite, String comment) {
        AssistantService.getPushManager(context).addFriendRejectTask(opposite, comment);
    }

    public static void deleteFriend(final Context context, final Long opposite) {
        AssistantService.getPushManager(context).addFriendDeleteTask(opposite);
        // Only positive ids touch local data. On a new thread, the client is fetched from the
        // server, its local Friend is found by server id, and it is deleted through
        // FriendDBService together with AttendeeService. If the server returns no client or no
        // local friend exists, nothing is removed, but the push task is queued either way.
        if (opposite > 0) {
            new Thread() {
                @Override
                public void run() {
                    IDaJsonService jsonService = new DaJsonServiceImpl();
                    FriendDBService friendDBService = new FriendDBService(context);
                    AttendeeService attendeeService = new AttendeeService(context);
                    ClientVO clientVO = jsonService.getClientById(opposite);
                    if (clientVO != null) {
                        Friend friend = friendDBService.getFriendByServerId(clientVO.getId());
                        if (friend != null) {
                            friendDBService.deleteFriend(friend, attendeeService);
                        }
                    }
                }
            }.start();
        }
    }

}
