/*
 * Receives a friend list piecemeal: groups, start and end markers, one call per friend, or an
 * empty signal.
 */
package com.melmeza.im.callback;

import java.util.List;

public interface LoadFriendListCB extends ErrorCB{
	public void friendGroups(List<Integer> groupIds, List<String> groupNames);
	public void emptyFriend();
	public void loadFriendStart();
	public void loadingFriends(int userId, int groupId, short userStatus, String userDesc);
	public void loadFriendEnd();
}
