/*
 * Serializable holder for two private boolean flags, login and webshop, with no accessors.
 */
package hu.miraria.guideathand.cards.model;

import java.io.Serializable;

public class Permissions implements Serializable {

    private static final long serialVersionUID = -5306183098496855801L;

    private boolean login;
    private boolean webshop;
}
