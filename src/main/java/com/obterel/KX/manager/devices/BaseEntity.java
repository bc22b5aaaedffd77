/*
 * Base holder of an id, a display name and a description. Every setter, the three-argument
 * constructor and copyFrom store names and descriptions trimmed, with null turned into an empty
 * string, while the id is stored as given. Only the no-argument constructor leaves all three null.
 * Getters tagged with the DeviceView view are serialized by Jackson, and the @JsonIgnore helpers
 * are left out of JSON output.
 */
package com.obterel.KX.manager.devices;

import util.StringUtil;
import database.DeviceView;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonView;

public class BaseEntity {
    private String entityId;
    private String displayName;
    private String description;

    public static final BaseEntity DUMMY_ENTITY = new BaseEntity("0000000000000000", "", "");

    public BaseEntity() {
        super();
    }

    public BaseEntity(String id, String name, String desc) {
        super();
        this.entityId = id;
        this.displayName = name == null ? "" : name.trim();
        this.description = desc == null ? "" : desc.trim();
    }

    public BaseEntity(BaseEntity entity) {
        super();
        this.copyFrom(entity);
    }

    /**
     * Reads the source fields directly, so a null entity throws NullPointerException; the id
     * reference is copied as is.
     */
    public void copyFrom(BaseEntity entity) {
        this.entityId = entity.entityId;
        this.displayName = entity.displayName == null ? "" : entity.displayName.trim();
        this.description = entity.description == null ? "" : entity.description.trim();
    }

    @JsonView(DeviceView.class)
    public String getId() {
        return entityId;
    }

    public void setId(String id) {
        this.entityId = id;
    }

    @JsonIgnore
    public byte[] getIdBytes() {
        return StringUtil.toBytes(this.getId());
    }

    @JsonView(DeviceView.class)
    public String getName() {
        return displayName;
    }

    public void setName(String name) {
        this.displayName = name == null ? "" : name.trim();
    }

    @JsonView(DeviceView.class)
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description.trim();
    }

    @JsonIgnore
    public boolean isBlankId() {
        // Only null and the empty string count as blank; an id made only of spaces does not.
        return this.entityId == null || this.entityId.equals("");
    }

    // appends the formatted id to the name, or uses the id alone when the name is blank
    @JsonIgnore
    public String getCombinedName() {
        if (!StringUtil.isBlank(this.getName())) {
            return this.getName() + StringUtil.formatId(this.getId());
        } else {
            return StringUtil.formatId(this.getId());
        }
    }

    @JsonIgnore
    public String getNameToBeLogged() {
        return StringUtil.formatForLog(this.getName(), this.getId());
    }
}
