/*
 * Holds one log entry as public fields with accessors. The timestamp has two readers.
 * getRealTimestamp returns the stored string. getTimestamp passes it through
 * DateFormatter.formatRelativeDate and falls back to the raw string when that throws
 * ParseException.
 */
package kh.com.sabay.wallet.models;

import app.util.DateFormatter;

import java.text.ParseException;

public class LogHistory {

    public boolean isDummy = false;

    public boolean is_next_page;

    public String timestamp;
    public String login_name;
    public String ip;
    public String service;
    public String key;

    public boolean is_next_page() {
        return is_next_page;
    }

    public void set_is_next_page(boolean is_next_page) {
        this.is_next_page = is_next_page;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLogin_name() {
        return login_name;
    }

    public void setLogin_name(String login_name) {
        this.login_name = login_name;
    }

    public String getRealTimestamp() {
        return timestamp;
    }

    /**
     * Starts from the raw value so that a ParseException, after its stack trace is printed, still
     * yields the unformatted timestamp rather than nothing. Only ParseException is caught, so any
     * other exception from the formatter propagates to the caller.
     */
    public String getTimestamp() {
        String formattedDate = timestamp;
        try {
            formattedDate = DateFormatter.formatRelativeDate(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public boolean isDummy() {
        return isDummy;
    }

    public void setDummy(boolean isDummy) {
        this.isDummy = isDummy;
    }

}
