/*
 * Serializable user profile whose fields carry @FieldName with the underscored key when that key
 * differs from the Java name. Several fields are typed Object, so they can hold any value. Only
 * three getters expose data: email, first name and last name.
 */
package hu.miraria.guideathand.cards.model;

import java.io.Serializable;

import annotation.FieldName;

public class User implements Serializable {

    private static final long serialVersionUID = -5145458289708625209L;

    private long id;
    private String email;
    @FieldName("last_name")
    private String lastName;
    @FieldName("first_name")
    private String firstName;
    @FieldName("guest_id")
    private long guestId;
    /**
     * Declared as Object, so values of any type fit here, and code reading them must check the
     * type.
     */
    @FieldName("outer_id")
    private Object outerId;
    @FieldName("partner_id")
    private Object partnerId;
    /**
     * These flags are stored as long numbers rather than boolean.
     */
    @FieldName("is_developer")
    private long isDeveloper;
    @FieldName("is_active")
    private long isActive;
    @FieldName("manage_all_partners")
    private Object manageAllPartners;
    /**
     * Nested value object, serialized along with the user.
     */
    private Permissions permissions;
    @FieldName("external_ws_hash")
    private String externalWsHash;
    @FieldName("created_at")
    private String createdAt;
    @FieldName("updated_at")
    private String updatedAt;
    @FieldName("deleted_at")
    private Object deletedAt;
    @FieldName("created_by")
    private long createdBy;
    @FieldName("updated_by")
    private Object updatedBy;
    @FieldName("deleted_by")
    private Object deletedBy;
    @FieldName("last_login")
    private String lastLogin;
    private Object nfccode;
    @FieldName("password_md5")
    private String passwordMd5;
    @FieldName("prev_pass_md5")
    private Object prevPassMd5;
    private Object qrcode;

    /**
     * None of the remaining fields has an accessor in this class.
     */
    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
