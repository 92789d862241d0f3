/*
 * ORMLite row for a request between two users, keyed by a string id and naming each side by user
 * id and email; the accepted, rejected and confirmed flags all start false.
 */
package com.norrevia.safemessenger.app.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "FriendRequest")
public class FriendRequest {

	@DatabaseField(columnName = "id", id = true)
	public String id;
	@DatabaseField(columnName = "fromUserID")
	public String fromUserID;
	@DatabaseField(columnName = "toUserID")
	public String toUserID;
	@DatabaseField(columnName = "fromEmail")
	public String fromEmail;
	@DatabaseField(columnName = "toEmail")
	public String toEmail;
	@DatabaseField(columnName = "accepted")
	public boolean accepted = false;
	@DatabaseField(columnName = "rejected")
	public boolean rejected = false;
	@DatabaseField(columnName = "confirmed")
	public boolean confirmed = false;
}
