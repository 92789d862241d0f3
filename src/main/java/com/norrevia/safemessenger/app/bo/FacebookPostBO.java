/*
 * Plain holder for a post's name, caption, link, description and picture text.
 */
package com.norrevia.safemessenger.app.bo;

public class FacebookPostBO {
	public String name;
    public String caption;
    public String link;
    public String description;
    public String picture;
}
