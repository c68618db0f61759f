package com.zenvitia.procol.common.model;

/**
 * A user of a ProCol server.
 */
public class ProColUser {
    private String name;
    private String fullName;

    public ProColUser(String name, String fullName) {
        this.name = name;
        this.fullName = fullName;
    }

    public String getName() {
        return name;
    }

    /**
     * @return The text sent as USER_INFO: the user name and the full name.
     */
    public String getUserInfo() {
        // A null full name is shown as empty text rather than "null".
        return "User name: " + name + "\nFull name: " + (fullName == null ? "" : fullName);
    }
}
