/*
 * Holds the key names of a payment record's fields as public constants, each equal to its own
 * name, so code that reads or writes payment data shares one spelling of each key.
 */
package vn.caldaza.service;

public class PaymentService {
	//payment info
	public static final String state = "state";
	public static final String status = "status";
	public static final String message = "message";
	public static final String is_sandbox = "is_sandbox";
	public static final String time = "time";
	public static final String order_product = "order_product"; 
	public static final String platform_price = "platform_price"; 	
	public static final String game_price = "game_price";
	public static final String order_id = "order_id";
	public static final String details = "details";
	public static final String game_role_id = "game_role_id";
	public static final String user_id = "user_id";
	public static final String game_area_id = "game_area_id";
	
	
}
