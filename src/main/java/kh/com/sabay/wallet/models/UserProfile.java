/*
 * Holds a user's profile as public fields, mostly strings and verification flags, with getters and
 * setters that read and write them unchanged. Accessor names do not always follow field names:
 * getUserID reads user__id, getPhotoID reads photo_id, and the flag accessors use mixed case, such
 * as getEmail_Verify for email_verify. Searching by field name alone may therefore miss callers.
 * Boolean flags default to false and phone_verify_code to 0 when nothing sets them.
 */
package kh.com.sabay.wallet.models;

import java.util.List;

public class UserProfile {
    public String user__id;
    public String name;
    public String birthday;
    public String sex;
    public String phone;
    public String email;
    public String photo_id;
    public boolean phone_verify;
    public boolean verify_email_sent;
    public boolean email_verify;
    public boolean enable_sms_password_recovery;
    public boolean enable_email_password_recovery;
    /**
     * Stored as an int, so leading zeros in a code are not kept, and an unset code cannot be told
     * apart from a code of 0.
     */
    public int phone_verify_code;
    public String provider;
    /**
     * The setter stores the caller's list reference and the getter returns that same reference, so
     * later changes by any holder show up here.
     */
    public List<String> provider_list;

    public String getBirthday() {
        return birthday;
    }


    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }


    public String getEmail() {
        return email;
    }


    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @return true if the email address already verify
     */
    public boolean getEmail_Verify() {
        return email_verify;
    }

    /**
     * Set email is verified.
     */
    public void setEmail_Verify(boolean emailVerified) {
        this.email_verify = emailVerified;
    }


    public boolean getEnable_Email_Password_Recovery() {
        return enable_email_password_recovery;
    }


    public void setEnable_Email_Password_Recovery(boolean enableEmailPasswordRecovery) {
        this.enable_email_password_recovery = enableEmailPasswordRecovery;
    }


    public boolean getEnable_SMS_Password_Recovery() {
        return enable_sms_password_recovery;
    }


    public void setEnable_SMS_Password_Recovery(boolean enableSMSPasswordRecovery) {
        this.enable_sms_password_recovery = enableSMSPasswordRecovery;
    }


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public String getPhone() {
        return phone;
    }


    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * @return true if the phone number already verify
     */
    public boolean getPhone_Verify() {
        return phone_verify;
    }

    /**
     * Set phone number is verified.
     */
    public void setPhone_Verify(boolean phoneVerified) {
        this.phone_verify = phoneVerified;
    }

    /**
     * Returns 0 when no code has been set.
     */
    public int getPhone_Verify_Code() {
        return phone_verify_code;
    }

    /**
     * Set phone verify code
     *
     * @param phoneVerifyCode code to verify user's phone number
     */
    public void setPhone_Verify_Code(int phoneVerifyCode) {
        this.phone_verify_code = phoneVerifyCode;
    }

    /**
     * @return
     * user profile picture id.
     */
    public String getPhotoID() {
        return photo_id;
    }


    public void setPhotoID(String photoID) {
        this.photo_id = photoID;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public List<String> getProvider_list() {
        return provider_list;
    }

    public void setProvider_list(List<String> provider_list) {
        this.provider_list = provider_list;
    }

    public String getSex() {
        return sex;
    }


    public void setSex(String sex) {
        this.sex = sex;
    }


    /**
     * Reads the field user__id; the double underscore is part of the field name.
     */
    public String getUserID() {
        return user__id;
    }


    public void setUserID(String userID) {
        this.user__id = userID;
    }

    /**
     * @return true if verification email has been sent to user.
     */
    public boolean getVerify_Email_Sent() {
        return verify_email_sent;
    }

    /**
     * Set sending email is done.
     */
    public void setVerify_Email_Sent(boolean emailSent) {
        this.verify_email_sent = emailSent;
    }


}
