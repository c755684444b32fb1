/*
 * Keeps one login message in a static field, so every instance reads and writes the same value.
 */
package eu.valnevan.bean;

class LoginBean {

    private static String loginMsg = "";

    public void setLoginMsg(String loginMsg) {
        LoginBean.loginMsg = loginMsg;
    }

    public String getLoginMsg() {
        return loginMsg;
    }

}
