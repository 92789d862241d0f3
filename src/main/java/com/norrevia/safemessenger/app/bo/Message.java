/*
 * ORMLite row for one message, keyed by a string id, holding the encrypted text, encrypted session
 * key and signature as byte arrays. getMessage passes these, with the reader's credentials and the
 * sender's public key, to RSAManager to get the plain text, and compareTo orders messages oldest
 * first by createdAt.
 */
package com.norrevia.safemessenger.app.bo;

import com.norrevia.safemessenger.app.bl.RSAManager;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

@DatabaseTable(tableName = "Message")
public class Message implements Comparable {

	@DatabaseField(columnName = "id", id = true)
	public String id;
	@DatabaseField(columnName = "fromUserID")
	public String fromUserID;
	@DatabaseField(columnName = "toUserID")
	public String toUserID;
	@DatabaseField(columnName = "read")
	public boolean read = false;
	@DatabaseField(columnName = "createdAt")
	public long createdAt;
	@DatabaseField(columnName = "encryptedText", dataType = DataType.BYTE_ARRAY)
	public byte[] encryptedText;
	@DatabaseField(columnName = "encryptedSessionKey", dataType = DataType.BYTE_ARRAY)
	public byte[] encryptedSessionKey;
	@DatabaseField(columnName = "signature", dataType = DataType.BYTE_ARRAY)
	public byte[] signature;
	/**
	 * Has no DatabaseField annotation, so it is never stored and is false on every message read
	 * from the table.
	 */
	public boolean shouldDelete = false;

	/**
	 * Nothing is caught here, so any exception from RSAManager reaches the caller.
	 */
	public final String getMessage(String username, String password, PublicKey fromUserPublicKey)
			throws IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException,
			InvalidAlgorithmParameterException, NoSuchPaddingException, BadPaddingException, SignatureException,
			NoSuchProviderException, IllegalBlockSizeException {

		return RSAManager.getInstance().getDecryptedMessage(username, password, encryptedText,
				encryptedSessionKey, signature, fromUserPublicKey);
	}

	@Override
	public int compareTo(Object another) {
		Message anotherMessage = (Message)another;
		// Long.compare gives the sign without subtracting, so times far apart cannot overflow; a
		// non-Message argument throws ClassCastException.
		return Long.compare(this.createdAt, anotherMessage.createdAt);
	}

}
