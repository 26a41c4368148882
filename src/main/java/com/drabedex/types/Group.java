package com.drabedex.types;

import java.util.ArrayList;

/**
 * A list of model objects, with the optional type that a grouped reply names.
 */
public class Group<T> extends ArrayList<T> implements DrabedexType {

    private static final long serialVersionUID = 1L;

    private String mType;

    public Group() {
    }

    public void setType(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }
}
