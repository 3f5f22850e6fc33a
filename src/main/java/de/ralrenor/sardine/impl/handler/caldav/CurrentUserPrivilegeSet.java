/*
 * Holds a resource's current-user-privilege-set as Boolean flags, filled by reflection from a
 * parsed Prop. The constructor maps each Boolean field to its privilege name, and applyPrivileges
 * sets the flag to true for every matching privilege key it finds. Flags never become false, so
 * null means the privilege was not reported.
 */
package de.ralrenor.sardine.impl.handler.caldav;

import de.ralrenor.sardine.impl.handler.caldav.parse.Prop;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CurrentUserPrivilegeSet {

    /**
     * Each flag stays null until applyPrivileges sees the matching privilege; the field name with
     * underscores turned into dashes is the privilege element name.
     */
    private Boolean read;

    private Boolean write;

    private Boolean write_properties;

    private Boolean write_content;

    private Boolean unlock;

    private Boolean read_acl;

    private Boolean read_current_user_privilege_set;

    private Boolean write_acl;

    private Boolean bind;

    private Boolean unbind;

    private Boolean all;

    /**
     * Privilege name to field, e.g. write-content to write_content; only Boolean fields are
     * entered, so this map itself is left out.
     */
    private Map<String, Field> fieldsByName = new HashMap<String, Field>();

    public CurrentUserPrivilegeSet() {
        // Privilege names use dashes where the field names use underscores.
        for (Field f : CurrentUserPrivilegeSet.class.getDeclaredFields()) {
            // Lets field.set in applyPrivileges write these private fields.
            f.setAccessible(true);
            if (f.getType().equals(Boolean.class)) {
                fieldsByName.put(f.getName().replace("_", "-"), f);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void applyPrivileges(final Prop prop) {
        // Expected shape: a List whose Map elements have privilege names as keys; any other shape
        // leaves every flag unchanged. E.g. keys read and write-content set read and write_content
        // to true, while unknown keys are ignored.
        final Object privilege = prop.getObject("current-user-privilege-set", "privilege");
        if (privilege != null && privilege instanceof List) {
            for (final Object elem : (List<Object>) privilege) {
                if (elem instanceof Map) {
                    Map<Object, Object> privilegeMap = (Map<Object, Object>) elem;
                    for (final Object key : privilegeMap.keySet()) {
                        final Field field = fieldsByName.get(key);
                        if (field != null) {
                            // A failed reflective write is swallowed, leaving that flag null.
                            try {
                                field.set(this, true);
                            } catch (Exception e) {
                                // IGNORED
                            }
                        }
                    }
                }
            }
        }
    }

    public Boolean getRead() {
        return read;
    }

    public Boolean getWrite() {
        return write;
    }

    public Boolean getWriteContent() {
        return write_content;
    }

    public Boolean getBind() {
        return bind;
    }

    public Boolean getUnbind() {
        return unbind;
    }

    public Boolean getAll() {
        return all;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CurrentUserPrivilegeSet");
        sb.append("{read=").append(read);
        sb.append(", write=").append(write);
        sb.append(", write_properties=").append(write_properties);
        sb.append(", write_content=").append(write_content);
        sb.append(", unlock=").append(unlock);
        sb.append(", read_acl=").append(read_acl);
        sb.append(", read_current_user_privilege_set=").append(read_current_user_privilege_set);
        sb.append(", write_acl=").append(write_acl);
        sb.append(", bind=").append(bind);
        sb.append(", unbind=").append(unbind);
        sb.append(", all=").append(all);
        sb.append('}');
        return sb.toString();
    }
}
