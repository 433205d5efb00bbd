/*
 * Plain holder of four public fields with no behaviour, filled and read directly by callers.
 */
package kh.com.sabay.wallet.models;

import java.util.ArrayList;

public class ForgetPassword {
    public String part_phone;
    public String userid;
    public String sms_code;
    public ArrayList<String> list;
}
