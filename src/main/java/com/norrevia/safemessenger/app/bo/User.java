/*
 * ORMLite row and Serializable value for a user; password, pushToken and facebookId have no
 * DatabaseField, so they are kept in serialized copies but never reach the table. compareTo orders
 * by name, or by username when name is null, ignoring case.
 */
package com.norrevia.safemessenger.app.bo;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "User")
public class User implements Serializable, Comparable {
	
	public static final String KEY = "User";

	@DatabaseField(columnName = "id", id = true)
	public String id;

	@DatabaseField(columnName = "username")
	public String username;

	public String password;
	
	public String pushToken;

	public String facebookId;
		
	@DatabaseField(columnName = "email")
	public String email;
	
	@DatabaseField(columnName = "confirmCode")
	public String confirmCode;
	
	@DatabaseField(columnName = "confirmed")
	public boolean confirmed;

	/**
	 * Stored under the column name "encryptedText", so database queries on this field must use
	 * that name.
	 */
	@DatabaseField(columnName = "encryptedText", dataType = DataType.BYTE_ARRAY)
	public byte[] publicKey;
	
	@DatabaseField(columnName = "name")
	public String name;
	
	@DatabaseField(columnName = "profilePicture", dataType = DataType.BYTE_ARRAY)
	public byte[] profilePicture; 

	@Override
	public String toString() {
		return "username: " + username;
	}

	@Override
	public int compareTo(Object another) {
		User anotherUser = (User)another;
		
		String oneName = username;
		String anotherName = anotherUser.username;
		
		if(name != null){
			oneName = name;
		}
		
		if(anotherUser.name != null){
			anotherName = anotherUser.name;
		}
		
		// For name "Ann" against a user with no name and username "bob", this compares "Ann" with
		// "bob" and returns a negative value.
		return oneName.compareToIgnoreCase(anotherName);
	}
}
