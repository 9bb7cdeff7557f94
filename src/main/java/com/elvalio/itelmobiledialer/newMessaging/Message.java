package com.elvalio.itelmobiledialer.newMessaging;

/**
 * One chat message as the engine carries it: user = own account, callID = the other party (an
 * account, or the group id for a group message), fromUser = sender, groupId/groupName/groupMembers
 * set for group messages only (empty otherwise).
 */
public class Message {
    private final String user;
    private final String callID;
    private final String fromUser;
    private final String msgContent;
    private final String groupId;
    private final String groupName;
    private final String groupMembers;
    private final long timeStamp;

    /**
     * Null content and group fields become "", so a group message can be told apart with isEmpty()
     * and no null checks. user, callID and fromUser are stored exactly as given and may be null.
     */
    public Message(String user, String callID, String fromUser, String msgContent, String groupId,
                   String groupName, String groupMembers, long timeStamp) {
        this.user = user;
        this.callID = callID;
        this.fromUser = fromUser;
        this.msgContent = msgContent == null ? "" : msgContent;
        this.groupId = groupId == null ? "" : groupId;
        this.groupName = groupName == null ? "" : groupName;
        this.groupMembers = groupMembers == null ? "" : groupMembers;
        this.timeStamp = timeStamp;
    }

    public String getUser() {
        return user;
    }

    public String getCallID() {
        return callID;
    }

    public String getFromUser() {
        return fromUser;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupMembers() {
        return groupMembers;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
