package com.zenvitia.procol.client.model;

/**
 * The user of the client, and whether the server has let them in.
 */
public class ProColClientUser {
    private String name;
    /**
     * Stays false until AUTHENTICATION_OK arrives; each new user object starts unauthenticated.
     */
    private boolean authenticated = false;

    /**
     * @param name The user name, null before one is given.
     */
    public ProColClientUser(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }
}
