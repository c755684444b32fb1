/*
 * Stores an immutable pair of login and logout time strings, set once in the constructor and
 * returned unchanged.
 */
package eu.valnevan.bean;

public class LoginHistoryBean {

    private final String login_time;
    private final String logout_time;


    public LoginHistoryBean(String login_time, String logout_time) {

        this.login_time = login_time;
        this.logout_time = logout_time;

    }


    public String getLoginTime() {
        return login_time;
    }

    public String getLogoutTime() {
        return logout_time;
    }
}
