/*
 * Pairs a user with that user's messages and orders conversations newest first by the createdAt of
 * the last message in each list.
 */
package com.norrevia.safemessenger.app.bo;

import java.util.List;

public class Conversation implements Comparable {

	public User fromUser;

	public List<Message> messages;

	public Conversation(List<Message> messages, User fromUser) {
		this.messages = messages;
		this.fromUser = fromUser;
	}

	@Override
	public int compareTo(Object another) {
		long thisDate = 0;
		long anotherDate = 0;
		if (messages != null && messages.size() != 0) {
			thisDate = messages.get(messages.size() - 1).createdAt;
		}
		Conversation anotherConversation = (Conversation)another;
		if (anotherConversation.messages != null && anotherConversation.messages.size() != 0) {
			anotherDate = anotherConversation.messages.get(anotherConversation.messages.size() - 1).createdAt;
		}
		// A null or empty list counts as time 0; for last times 2000 and 1000 this returns -1, so
		// the newer conversation sorts first.
		return thisDate < anotherDate ? 1 : (thisDate == anotherDate ? 0 : -1);
	}
}
