/*
 * Holds the key names of user fields as constants equal to their own names.
 */
package vn.caldaza.service;

public class UserService {
	public static final String account_id = "account_id";
	public static final String role = "role";
	public static final String name = "name";
	public static final String username = "username";
}
