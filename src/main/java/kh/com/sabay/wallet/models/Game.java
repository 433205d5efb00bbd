/*
 * Holds a code, a service name and two lists of login ids and names as public fields with matching
 * getters and setters. toString returns only service_name, so anything that renders a Game through
 * toString shows that field, which stays null until it is set.
 */
package kh.com.sabay.wallet.models;

import java.util.List;

public class Game {

    public String code;
    public List<String> login_id;
    public List<String> login_name;
    public String service_name;

    public Game() {
        super();
    }

    /**
     * Sets only code; both lists and service_name stay null.
     */
    public Game(String code) {
        setCode(code);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * @return The login_id
     */
    public List<String> getLogin_id() {
        return login_id;
    }

    /**
     * @param login_id The login_id
     */
    public void setLogin_id(List<String> login_id) {
        this.login_id = login_id;
    }

    /**
     * @return The login_name
     */
    public List<String> getLogin_name() {
        return login_name;
    }

    /**
     * @param login_name The login_name
     */
    public void setLogin_name(List<String> login_name) {
        this.login_name = login_name;
    }

    /**
     * @return The service_name
     */
    public String getService_name() {
        return service_name;
    }

    /**
     * @param service_name The service_name
     */
    public void setService_name(String service_name) {
        this.service_name = service_name;
    }

    /**
     * Returns the field itself, so the result is null when no name was set.
     */
    @Override
    public String toString() {
        return service_name;
    }

}
